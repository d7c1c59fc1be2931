/*
 * Static numpad tables plus a splitter that divides the height left under the control row into
 * three rows.
 */
package app.keypad;

public abstract class KeypadLayout {
  /** Digit shown at each numpad position, calculator order (7 8 9 on top). */
  public static final int[] digitOrder = {0, 7, 8, 9, 4, 5, 6, 1, 2, 3};
  /** Key index table. */
  public static final int[] keyOrder = {10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 11};

  /** Splits the height left after the control row and a 5 px margin into three rows. */
  public static int[] splitRows(int keyboardHeight, int controlHeight) {
    if (keyboardHeight <= controlHeight + 5)
      throw new IllegalArgumentException("Keyboard height is too small");
    int available = keyboardHeight - controlHeight - 5;
    // Remainder pixels go to the top rows: 608 total and 112 control leave 491, split into 164,
    // 164 and 163.
    int base = available / 3, extra = available % 3;
    int[] heights = new int[3];
    for (int i = 0; i < heights.length; i++)
      heights[i] = base + (i < extra ? 1 : 0);
    return heights;
  }
}
