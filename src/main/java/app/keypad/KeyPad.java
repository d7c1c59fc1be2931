/*
 * A keypad cell that adds nothing to KeyButton and passes all three constructor arguments straight
 * through.
 */
package app.keypad;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/**
 * Keypad cell.
 */
public final class KeyPad extends KeyButton {
    public KeyPad(DialpadInputMethodService service, int keyColor, int pressColor) {
        super(service, keyColor, pressColor);
    }
}
