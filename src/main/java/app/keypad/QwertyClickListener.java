/*
 * Routes QWERTY clicks by fixed action: 0 cycles the shift mode and relabels, 1 and unknown codes
 * go to onKeyTap, 2 and 4 send enter, and 3 types the key's text.
 */
package app.keypad;

import android.view.View;

/** Click listener for the QWERTY keys, chosen by action. */
public final class QwertyClickListener implements View.OnClickListener {
  public final int action;
  public final KeyboardLayout pad;

  public QwertyClickListener(KeyboardLayout pad, int action) { this.action = action; this.pad = pad; }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0 -> {
        // Cycles the one-based shift mode 1 -> 2 -> 3 -> 1.
        pad.shiftState = switch (ShiftModeIndex.toIndex(pad.shiftState)) {
          case 0 -> 2;
          case 1 -> 3;
          case 2 -> 1;
          default -> throw new IllegalArgumentException("Unknown shift mode");
        };
        pad.refreshLabels();
      }
      case 1 -> pad.onKeyTap((BaseKeyView) view);
      case 2 -> pad.service.onQwertyEnter();
      case 3 -> {
          BaseKeyView key = (BaseKeyView) view;
          // Prefers the press-down snapshot moved into performOverride, so repeats type the
          // pressed label; a click without one reads the current label.
          KeyOverride tap = key.performOverride;
          pad.service.onQwertyText(tap != null ? tap.text : key.getText().toString());
      }
      case 4 -> pad.service.onQwertyEnter();
      default -> pad.onKeyTap((BaseKeyView) view);
    }
  }
}
