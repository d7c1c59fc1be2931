/*
 * Immutable pairing of a key view with an integer code.
 */
package app.keypad;

/**
 * A key paired with a code.
 */
public final class KeyCode {
  public final BaseKeyView key;
  public final int code;

  public KeyCode(BaseKeyView key, int code) {
    this.key = key;
    this.code = code;
  }
}
