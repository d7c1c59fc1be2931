/*
 * Keypad callbacks: pad taps, symbols and mode toggles, delete, QWERTY text and enter.
 */
package app.keypad;

/** Direct key callbacks from the keypad. */
public interface DialpadListener {
  void onPadTap(int button);
  void onSymbolsTap();
  void onModeTap();
  void onDelete();
  void onQwertyText(String text);
  void onQwertyEnter();
}
