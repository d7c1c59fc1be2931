/*
 * Converts one-based shift modes to zero-based indices, so 3 gives 2.
 */
package app.keypad;

/** Maps a one-based shift mode to its zero-based index. */
public abstract class ShiftModeIndex {
  public static int toIndex(int mode) {
    if (mode == 0)
      throw new NullPointerException();
    return mode - 1;
  }
}
