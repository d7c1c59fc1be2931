/*
 * Immutable pairing of a key view with a label string.
 */
package app.keypad;

/**
 * A key paired with a label.
 */
public final class KeyLabel {
  public final BaseKeyView key;
  public final String label;

  public KeyLabel(BaseKeyView key, String label) {
    this.key = key;
    this.label = label;
  }
}
