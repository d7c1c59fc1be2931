/*
 * Concrete key view with two setups: the service constructor styles a centered bold 16sp label, a
 * 1 dp stroke, square corners and the given colors, while the context constructor keeps only the
 * base defaults for the caller to style.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/** Key used by the control rows and the numpad; the context constructor leaves styling to the caller. */
public class KeyButton extends BaseKeyView {
  public KeyButton(DialpadInputMethodService keyboard, int keyColor, int pressColor) {
    super(keyboard);
    setGravity(Gravity.CENTER);
    setTextSize(16);
    setTypeface(Typeface.create("sans", Typeface.BOLD));
    setIncludeFontPadding(false);
    setPadding(2, 1, 2, 1);
    strokeWidth = Math.round(1 * getResources().getDisplayMetrics().density);
    background.setCornerRadius(0f);
    refreshColors();
    setColors(keyColor, pressColor);
  }

  public KeyButton(Context context) {
    super(context);
  }
}
