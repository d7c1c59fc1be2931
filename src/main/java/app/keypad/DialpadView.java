/*
 * Builds the input view as a vertical stack: a SYMBOLS and DELETE row, a three-column, four-row
 * numpad and a QWERTY layout of equal body height, then a mode and SPACE row. updateMode shows
 * exactly one of numpad and QWERTY body and relabels the numpad for NUMBERS or the arrow and edit
 * layer. Heights come from density and orientation, fixing the total at two control rows plus the
 * body. Most clicks reach the service through ActionClickListener, with numpad keys sending stable
 * indices rather than shown digits.
 */
package app.keypad;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/** Fixed-height keypad or QWERTY host. */
public final class DialpadView extends LinearLayout {
  public final KeyboardLayout qwertyPad;
  public final KeyButton symbolsKey, modeKey, spaceKey;
  public final KeyPad deleteKey;
  public final GridLayout numpad;
  /**
   * Indexed by stable key number, not grid position: grid cell 10, bottom middle, holds keys[0].
   */
  public final KeyButton[] keys = new KeyButton[12];
  public final int keyColor, panelColor;
  /**
   * Whether the QWERTY symbol rows show; only changes the symbols key's label, and only in QWERTY
   * mode.
   */
  public boolean symbolsShown;
  public KeyboardMode mode;

  public DialpadView(DialpadInputMethodService context,
               DialpadInputMethodService service, KeyboardMode initial) {
    super(context);
    mode = initial;

    int uiMode = getResources().getConfiguration().uiMode
                 & Configuration.UI_MODE_NIGHT_MASK;
    boolean dark = uiMode == Configuration.UI_MODE_NIGHT_YES;
    // Key and panel colors invert in night mode.
    keyColor = dark ? Color.rgb(205, 205, 205) : Color.rgb(45, 45, 45);
    panelColor = dark ? Color.rgb(42, 42, 42) : Color.rgb(210, 210, 210);
    boolean landscape = getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
    int keyHeight = Math.round((landscape ? 48 : 72) * getResources().getDisplayMetrics().density);
    int controlHeight = Math.round((landscape ? 44 : 56) * getResources().getDisplayMetrics().density);
    if (controlHeight <= 0) throw new IllegalArgumentException("Control height must be positive");
    // Ceiling of two thirds: a 112 px control height gives (224 + 2) / 3 = 75.
    int controlButtonHeight = (controlHeight * 2 + 2) / 3;
    int gap = Math.round(2 * getResources().getDisplayMetrics().density);
    // Passes four key rows' worth of height; at density 2 in portrait, (4 + 4 + 144) * 4 = 608
    // with control 112 gives rows of 164, 164 and 163.
    int[] rowHeights = KeypadLayout.splitRows((gap * 2 + keyHeight) * 4, controlHeight);
    // The body holds the three QWERTY rows plus the 5 px margin.
    int total = controlButtonHeight + 5;
    for (int i = 0; i < 3; i++)
      total += rowHeights[i];
    // Equals the three rows plus 5, here 496, which is the keyboard height minus controlHeight.
    int bodyHeight = total - controlButtonHeight;
    // Eight gaps because each of the four numpad rows carries a top and a bottom margin.
    if (bodyHeight - 8 * gap < 4) throw new IllegalArgumentException("Numpad height is too small");
    // In the example 496 - 32 = 464 gives four 116 px rows; with margins each takes 124, filling
    // 496 exactly.
    int base = (bodyHeight - 8 * gap) / 4, extra = (bodyHeight - 8 * gap) % 4;
    int[] numpadRowHeights = new int[4];
    for (int i = 0; i < numpadRowHeights.length; i++)
      numpadRowHeights[i] = base + (i < extra ? 1 : 0);

    setOrientation(VERTICAL);
    // Splitting is enabled on every nested layout too, so a second finger can land on a different
    // key; a non-splitting parent would send it to the first finger's child.
    setMotionEventSplittingEnabled(true);
    setPadding(0, 0, 0, 0);
    setBackgroundColor(panelColor);

    LinearLayout top = new LinearLayout(context);
    top.setOrientation(HORIZONTAL);
    top.setBaselineAligned(false);
    top.setMotionEventSplittingEnabled(true);
    symbolsKey = new KeyButton(context, keyColor, panelColor);
    symbolsKey.setGravity(Gravity.CENTER);
    symbolsKey.setOnClickListener(new ActionClickListener(service, 0));
    top.addView(symbolsKey, new LayoutParams(0, controlButtonHeight, 1f));

    // DELETE repeats while held.
    deleteKey = new KeyPad(context, keyColor, panelColor);
    deleteKey.setOnClickListener(new ClickDispatcher(new DeleteRunnable(service), 2));
    deleteKey.repeatable = true;
    deleteKey.setText("DELETE");
    deleteKey.setTextSize(17);
    deleteKey.setContentDescription("Backspace. Hold to repeat.");
    top.addView(deleteKey, new LayoutParams(0, controlButtonHeight, 2f));
    addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, controlButtonHeight));

    LinearLayout bottom = new LinearLayout(context);
    bottom.setOrientation(HORIZONTAL);
    bottom.setBaselineAligned(false);
    bottom.setMotionEventSplittingEnabled(true);
    modeKey = new KeyButton(context, keyColor, panelColor);
    modeKey.setOnClickListener(new ActionClickListener(service, 1));
    bottom.addView(modeKey, new LayoutParams(0, controlButtonHeight, 1f));
    spaceKey = new KeyButton(context, keyColor, panelColor);
    spaceKey.setText("SPACE");
    spaceKey.setTextSize(14);
    spaceKey.setContentDescription("Space. Hold to repeat.");
    spaceKey.setOnClickListener(new ActionClickListener(service, 2));
    // Space repeats, but action 2 always sends a single space, so each tick types one more.
    spaceKey.repeatable = true;
    bottom.addView(spaceKey, new LayoutParams(0, controlButtonHeight, 2f));

    numpad = new GridLayout(context);
    numpad.setMotionEventSplittingEnabled(true);
    numpad.setColumnCount(3);
    numpad.setRowCount(4);
    // Key index at each grid position, row by row.
    int[] keyPositions = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11};
    for (int position = 0; position < 12; position++) {
      // The bottom grid row holds stable keys 10, 0 and 11, left to right.
      int stable = keyPositions[position];
      KeyButton key = new KeyButton(context);
      key.setGravity(Gravity.CENTER);
      key.setTextSize(16);
      // Text shrinks from 16 to 10 sp in 1 sp steps to fit.
      key.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
      key.setTypeface(Typeface.create("sans", Typeface.NORMAL));
      key.setIncludeFontPadding(false);
      key.setPadding(2, 3, 2, 3);
      key.strokeWidth = Math.round(1 * key.getResources().getDisplayMetrics().density);
      // Numpad keys get 3 dp rounded corners, while the control keys stay square.
      key.background.setCornerRadius(Math.round(3 * key.getResources().getDisplayMetrics().density));
      key.refreshColors();
      // At rest the fill matches the panel and only the keyColor text and stroke show; pressing
      // inverts them.
      key.setColors(keyColor, panelColor);
      // onPadTap receives this stable index, not the shown digit: the top-left key shows 7 in
      // NUMBERS mode but sends 1.
      key.setTag(stable);
      key.setOnClickListener(new ActionClickListener(service, 3));
      int row = position / 3;
      GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
          GridLayout.spec(row, GridLayout.FILL),
          GridLayout.spec(position % 3, 1f));
      // Width comes from the column weight.
      cell.width = 0;
      cell.height = numpadRowHeights[row];
      cell.setMargins(gap, gap, gap, gap);
      numpad.addView(key, cell);
      keys[stable] = key;
    }
    addView(numpad, new LayoutParams(LayoutParams.MATCH_PARENT, bodyHeight));

    qwertyPad = new KeyboardLayout(context, service, new PadHolder(this), new PadHolder(this),
        bodyHeight);
    // Takes the same body height as the numpad; updateMode keeps exactly one of the two visible.
    addView(qwertyPad, new LayoutParams(LayoutParams.MATCH_PARENT, bodyHeight));
    addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, controlButtonHeight));
    updateMode();
  }

  /** Clears pointer ownership before a same-service view rebuild. */
  public final void resetPresses() {
    // Each cancelPress also advances that key's token, so repeats that are already posted stop.
    symbolsKey.cancelPress();
    modeKey.cancelPress();
    spaceKey.cancelPress();
    deleteKey.cancelPress();
    for (KeyButton key : keys) if (key != null) key.cancelPress();
    if (qwertyPad != null) qwertyPad.releaseAll();
  }

  /**
   * Must run after mode or symbolsShown changes, since neither field updates the view by itself.
   */
  public final void updateMode() {
    updateSymbolsLabel();
    boolean qwerty = mode == KeyboardMode.QWERTY;
    if (qwerty) {
      numpad.setVisibility(GONE);
      qwertyPad.setVisibility(VISIBLE);
      modeKey.setTextSize(15);
      modeKey.setText("NUMPAD");
      modeKey.setContentDescription("Open direct number entry.");
    } else {
      qwertyPad.setVisibility(GONE);
      numpad.setVisibility(VISIBLE);
      modeKey.setTextSize(15);
      modeKey.setText("QWERTY");
      modeKey.setContentDescription("Open the full QWERTY keyboard.");
      // Any non-QWERTY mode other than NUMBERS gets the arrow and edit layer.
      if (mode == KeyboardMode.NUMBERS) {
        for (int stable = 0; stable < keys.length; stable++) {
          // Only the * key, stable 10, does not repeat; clearing repeat also cancels a live press
          // so it cannot keep firing.
          keys[stable].repeatable = stable != 10;
          if (!keys[stable].repeatable) keys[stable].cancelPress();
        }
        for (int stable = 1; stable <= 9; stable++) {
          // digitOrder maps stable index to shown digit: 1 gives 7, 5 gives 5 and 9 gives 3.
          int digit = KeypadLayout.digitOrder[stable];
          setKeyLabel(stable, String.valueOf(digit), "", String.valueOf(digit));
        }
        setKeyLabel(10, "*", "NUMLOCK", "Open arrow and edit controls.");
        setKeyLabel(0, "0", "", "Zero.");
        setKeyLabel(11, "#", "", "Pound sign.");
      } else {
        for (int stable = 0; stable < keys.length; stable++) {
          // SELECT ALL (5), * (10) and ESC (11) fire once per press, while navigation, TAB and
          // paging repeat.
          keys[stable].repeatable = stable != 5 && stable != 10 && stable != 11;
          if (!keys[stable].repeatable) keys[stable].cancelPress();
        }
        setKeyLabel(1, "HOME", "",
                                "Move to the beginning.");
        setKeyLabel(2, "UP", "", "Move up.");
        setKeyLabel(3, "PG UP", "", "Page up.");
        setKeyLabel(4, "LEFT", "", "Move left.");
        setKeyLabel(5, "SELECT", "ALL", "Select all text.");
        setKeyLabel(6, "RIGHT", "", "Move right.");
        setKeyLabel(7, "END", "", "Move to the end.");
        setKeyLabel(8, "DOWN", "", "Move down.");
        setKeyLabel(9, "PG DOWN", "", "Page down.");
        setKeyLabel(10, "*", "NUMLOCK", "Return to direct number entry.");
        setKeyLabel(0, "TAB", "", "Tab.");
        setKeyLabel(11, "ESC", "", "Escape.");
      }
    }
  }

  /**
   * Example: * and NUMLOCK give a nine-character label; the bold 1.45x span covers index 0, and
   * the 0.78x span covers indices 2 to 8 after the newline.
   */
  public final void setKeyLabel(int stable, String primary, String secondary,
                           String description) {
    KeyButton key = keys[stable];
    // An empty secondary yields a single-line label with no second span.
    boolean show = !secondary.isEmpty();
    CharSequence label = show ? primary + "\n" + secondary : primary;
    SpannableString styled = new SpannableString(label);
    styled.setSpan(new RelativeSizeSpan(1.45f), 0, primary.length(),
                   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    styled.setSpan(new StyleSpan(Typeface.BOLD), 0, primary.length(),
                   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (show)
      styled.setSpan(new RelativeSizeSpan(.78f), primary.length() + 1,
                     label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    key.setMaxLines(show ? 2 : 1);
    key.setText(styled);
    key.setContentDescription(description);
  }

  public final void updateSymbolsLabel() {
    // Numeric layers always show SYMBOLS; ABC appears only while the QWERTY symbols show.
    boolean symbolsActive = mode == KeyboardMode.QWERTY && symbolsShown;
    symbolsKey.setTextSize(15);
    symbolsKey.setText(symbolsActive ? "ABC" : "SYMBOLS");
    symbolsKey.setContentDescription(
        symbolsActive ? "Return to lowercase letters." : "Open symbols.");
  }

}
