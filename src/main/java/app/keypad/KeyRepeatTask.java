/*
 * Re-clicks a held key every 65 ms while the press it was created for is still active, passing the
 * press-down text as a repeat override.
 */
package app.keypad;

import android.view.MotionEvent;

/** Repeater for eligible keys. */
public final class KeyRepeatTask implements Runnable {
  public final BaseKeyView key;
  public final long token;

  public KeyRepeatTask(BaseKeyView key, long token) {
    this.key = key;
    this.token = token;
  }

  @Override
  public void run() {
    PressToken state = key.pressState;
    if (key.repeatable && key.isPressActive(token)) {
      KeyOverride previous = key.activeOverride;
      key.activeOverride = new KeyOverride(key.pressedText, true);
      try {
        key.performClick();
      } finally {
        key.activeOverride = previous;
      }
      if (key.repeatable && key.isPressActive(token)) {
        key.handler.postDelayed(this, 65L);
      } else if (state.pointerId != MotionEvent.INVALID_POINTER_ID && state.token == token) {
        key.cancelPress();
      }
    } else if (state.pointerId != MotionEvent.INVALID_POINTER_ID && state.token == token) {
      key.cancelPress();
    }
  }
}
