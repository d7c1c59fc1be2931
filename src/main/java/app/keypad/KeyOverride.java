/*
 * Immutable text and repeat flag, moved into performOverride by BaseKeyView.performClick for
 * listeners to read.
 */
package app.keypad;

/**
 * Text snapshot handed to a click, flagged when it comes from a repeat.
 */
public final class KeyOverride {
  public final String text;
  public final boolean isRepeat;

  public KeyOverride(String text, boolean isRepeat) {
    this.text = text;
    this.isRepeat = isRepeat;
  }
}
