package app.keypad;

/** Top-level keyboard layer. */
public enum KeyboardMode { QWERTY, NUMBERS, EDIT }
