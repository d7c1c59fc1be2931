/*
 * Routes control and numpad clicks to the service by fixed action: 0 symbols, 1 mode, 2 a literal
 * space, and anything else a pad tap.
 */
package app.keypad;

import android.view.View;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/** Click listener for the control keys and numpad keys, chosen by action. */
public final class ActionClickListener implements View.OnClickListener {
  public final int action;

  public final DialpadInputMethodService service;

  public ActionClickListener(DialpadInputMethodService service, int action) { this.action = action; this.service = service; }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0 -> service.onSymbolsTap();
      case 1 -> service.onModeTap();
      case 2 -> service.onQwertyText(" ");
      // Needs an Integer tag; DialpadView tags each numpad key with its stable index.
      default -> service.onPadTap((Integer) view.getTag());
    }
  }
}
