/*
 * Final reference to a DialpadView; DialpadView passes two, both itself.
 */
package app.keypad;

/**
 * Holds the keypad view for the QWERTY layout.
 */
public final class PadHolder {
  public final DialpadView pad;

  public PadHolder(DialpadView pad) { this.pad = pad; }
}
