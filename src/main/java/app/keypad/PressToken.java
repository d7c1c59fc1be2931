/*
 * Per-key press record holding the owning pointer id and a generation counter.
 */
package app.keypad;

/** Active touch press. */
public final class PressToken {
  public int pointerId;
  /** Incremented for each press and each cancellation. */
  public long token;
}
