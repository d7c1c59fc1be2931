/*
 * Wraps the service's delete callback as a Runnable, which DialpadView hands to the click listener
 * of its repeatable DELETE key.
 */
package app.keypad;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/** Runs the service's delete action for the DELETE key. */
public final class DeleteRunnable implements Runnable {
  public final DialpadInputMethodService service;

  public DeleteRunnable(DialpadInputMethodService service) { this.service = service; }

  @Override
  public void run() { service.onDelete(); }
}
