/*
 * Runs the input method. It builds a DialpadView in onCreateInputView, switches it among QWERTY,
 * NUMBERS and EDIT modes, and turns that view's key callbacks into edits on the current
 * InputConnection. Every lifecycle step that begins, ends or hides input first resets presses and
 * returns the letter surface to lowercase through cancelTransientInput. Text goes through
 * commitText, deletes through backspace, enter through sendEnter and navigation through sendKey.
 * Each falls back to key events where it can, and calls cancelKeyPresses when the connection is
 * missing or refuses the edit.
 */
package vip.thatiam.nanoboard;

import app.keypad.DialpadListener;
import app.keypad.DialpadView;
import app.keypad.KeyboardLayout;
import app.keypad.KeyboardMode;
import app.keypad.KeypadLayout;
import app.keypad.ShiftModeIndex;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Owns no persistent state except transient IME UI state.
 */
public final class DialpadInputMethodService extends InputMethodService
        implements DialpadListener {
    /**
     * Mode is kept here and survives view recreation, because onCreateInputView passes it to each
     * new view.
     */
    private KeyboardMode mode = KeyboardMode.QWERTY;
    private DialpadView keyboardView;

    @Override public View onCreateInputView() {
        // This acts on the previous view, if one exists, before it is replaced.
        cancelTransientInput();
        keyboardView = new DialpadView(this, this, mode);
        return keyboardView;
    }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        cancelTransientInput();
        // Reset, then type-peek the field for the matching primary surface.
        KeyboardMode desired = attribute != null && isNumberField(attribute.inputType)
                ? KeyboardMode.NUMBERS : KeyboardMode.QWERTY;
        mode = desired;
        DialpadView view = keyboardView;
        if (view != null) {
            view.resetPresses();
            view.mode = desired;
            // resetToLetters rebuilds the letter rows if symbols were showing, so every field
            // starts on lowercase letters.
            view.qwertyPad.resetToLetters();
            view.updateMode();
        }
    }

    /**
     * The keyboard never switches to full-screen extract mode, even in landscape.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public void onFinishInputView(boolean finishingInput) {
        // Composing text is finished before presses are reset and before the base class ends the
        // view.
        finishPending();
        cancelTransientInput();
        super.onFinishInputView(finishingInput);
    }

    @Override public void onFinishInput() {
        finishPending();
        cancelTransientInput();
        super.onFinishInput();
    }

    @Override public void onWindowHidden() {
        cancelTransientInput();
        super.onWindowHidden();
    }

    @Override public void onDestroy() {
        cancelTransientInput();
        // Dropping the reference makes later callbacks skip all view work through their null
        // checks.
        keyboardView = null;
        super.onDestroy();
    }

    private void finishPending() {
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) connection.finishComposingText();
    }

    private void cancelKeyPresses() {
        DialpadView view = keyboardView;
        if (view != null) {
            view.resetPresses();
        }
    }

    private void cancelTransientInput() {
        DialpadView view = keyboardView;
        if (view != null) {
            view.resetPresses();
            view.qwertyPad.resetToLetters();
        }
    }

    /**
     * Number, date/time and phone classes open the number pad; any other class, including text,
     * opens QWERTY.
     */
    private static boolean isNumberField(int type) {
        return switch (type & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER,
                    InputType.TYPE_CLASS_DATETIME -> true;
            case InputType.TYPE_CLASS_PHONE -> true;
            default -> false;
        };
    }

    /**
     * Toggles the main keyboard; from EDIT it also returns to QWERTY.
     */
    @Override public void onModeTap() {
        if (mode == KeyboardMode.QWERTY) changeMode(KeyboardMode.NUMBERS);
        else changeMode(KeyboardMode.QWERTY);
    }

    @Override public void onSymbolsTap() {
        mode = KeyboardMode.QWERTY;
        DialpadView view = keyboardView;
        if (view != null) {
            KeyboardLayout pad = view.qwertyPad;
            // Rebuild unless the symbol rows are already showing.
            boolean fresh = view.mode != KeyboardMode.QWERTY
                    || pad.layoutMode != 2;
            view.resetPresses();
            view.mode = KeyboardMode.QWERTY;
            // A fresh build clears the views and lists as rebuildQwerty does, then adds 11, 12 and
            // 9 punctuation keys, 32 in all, with enter closing the last row. Setting layoutMode 2
            // and a null shiftKey keeps refreshLabels from touching a shift glyph.
            if (fresh) {
                pad.shiftState = 1;
                pad.releaseAll();
                pad.layoutMode = 2;
                pad.shiftKey = null;
                pad.removeAllViews();
                pad.keyEntries.clear();
                pad.letterKeys.clear();
                pad.rows.clear();
                pad.addSymbolRow("~!@#$%^&*()", 0, false);
                pad.addSymbolRow("-_=+[]{};:'\"", 1, false);
                pad.addSymbolRow("`\\|,<.>/?", 2, true);
                pad.refreshLabels();
                DialpadView mainPad = pad.mainHolder.pad;
                // Setting symbolsShown to true marks the symbol view as showing on the main pad;
                // rebuildQwerty sets it back to false.
                mainPad.symbolsShown = true;
                mainPad.resetPresses();
                mainPad.updateSymbolsLabel();
            } else {
                // A second tap while symbols show lands here; resetToLetters sees layoutMode 2 and
                // rebuilds the letters, so this key toggles between the two views.
                pad.resetToLetters();
            }
            view.updateMode();
        }
    }

    @Override public void onQwertyText(String text) { commitText(text); }

    @Override public void onQwertyEnter() { sendEnter(); }

    private void changeMode(KeyboardMode next) {
        mode = next;
        DialpadView view = keyboardView;
        if (view != null) {
            view.resetPresses();
            view.mode = next;
            view.qwertyPad.resetToLetters();
            view.updateMode();
        }
    }

    /**
     * QWERTY has no case here, so pad taps are ignored in that mode; button 10 toggles between
     * NUMBERS and EDIT.
     */
    @Override public void onPadTap(int button) {
        switch (mode) {
            case NUMBERS -> {
                if (button == 10) changeMode(KeyboardMode.EDIT);
                else handleNumberTap(button);
            }
            case EDIT -> {
                if (button == 10) changeMode(KeyboardMode.NUMBERS);
                else handleEditTap(button);
            }
        }
    }

    @Override public void onDelete() { backspace(); }

    private void handleNumberTap(int button) {
        // Button 11 always types "#" and never acts as enter. Buttons 0 to 9 pass through
        // KeypadLayout.digitOrder; a negative entry, or any other button, types nothing.
        if (button == 11) {
            commitText("#");
            return;
        }
        int digit = button >= 0 && button < 10
                ? KeypadLayout.digitOrder[button] : -1;
        if (digit >= 0) {
            commitText(String.valueOf(digit));
        }
    }

    private void handleEditTap(int button) {
        // Buttons outside 0 to 11 map to kind 12. The index from ShiftModeIndex.toIndex picks the
        // key event to send, index 4 selects all text instead, and unmatched indices do nothing.
        int kind = button >= 0 && button < 12 ? KeypadLayout.keyOrder[button] : 12;
        switch (ShiftModeIndex.toIndex(kind)) {
            case 1 -> sendKey(KeyEvent.KEYCODE_DPAD_UP);
            case 7 -> sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
            case 3 -> sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
            case 5 -> sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
            case 6 -> sendKey(KeyEvent.KEYCODE_MOVE_END);
            case 8 -> sendKey(KeyEvent.KEYCODE_PAGE_DOWN);
            case 0 -> sendKey(KeyEvent.KEYCODE_MOVE_HOME);
            case 2 -> sendKey(KeyEvent.KEYCODE_PAGE_UP);
            case 9 -> sendKey(KeyEvent.KEYCODE_TAB);
            case 10 -> sendKey(KeyEvent.KEYCODE_ESCAPE);
            case 4 -> {
                InputConnection connection = getCurrentInputConnection();
                if (connection != null) {
                    connection.performContextMenuAction(android.R.id.selectAll);
                }
            }
            default -> {
            }
        }
    }

    private void commitText(String text) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            cancelKeyPresses();
            return;
        }
        EditorInfo attribute = getCurrentInputEditorInfo();
        // For an editor whose input type is TYPE_NULL, text is sent as key events from the
        // virtual keyboard map. getEvents returns null when a character has no key sequence, and
        // then the text is committed directly.
        if (attribute != null && attribute.inputType == InputType.TYPE_NULL) {
            KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            KeyEvent[] events = map.getEvents(text.toCharArray());
            if (events != null) {
                boolean delivered = true;
                for (KeyEvent event : events) {
                    // Each event is marked as coming from a soft keyboard and as keeping touch
                    // mode. One refused event is enough to cancel presses, but the remaining
                    // events are still sent.
                    delivered &= connection.sendKeyEvent(KeyEvent.changeFlags(
                            event, event.getFlags()
                                    | KeyEvent.FLAG_SOFT_KEYBOARD
                                    | KeyEvent.FLAG_KEEP_TOUCH_MODE));
                }
                if (!delivered) {
                    cancelKeyPresses();
                }
                return;
            }
        }
        if (!connection.commitText(text, 1)) {
            cancelKeyPresses();
        }
    }

    private void backspace() {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            cancelKeyPresses();
            return;
        }
        CharSequence selected = connection.getSelectedText(0);
        // With a selection, committing empty text replaces it; without one, a single code point
        // before the cursor is removed, so a surrogate pair is deleted whole. Either way a DEL key
        // event is the fallback, and presses are cancelled only if both attempts fail.
        if (selected != null && selected.length() > 0
                ? !connection.commitText("", 1)
                && !sendKey(connection, KeyEvent.KEYCODE_DEL)
                : !connection.deleteSurroundingTextInCodePoints(1, 0)
                && !sendKey(connection, KeyEvent.KEYCODE_DEL)) {
            cancelKeyPresses();
        }
    }

    private void sendEnter() {
        InputConnection connection = getCurrentInputConnection();
        EditorInfo attribute = getCurrentInputEditorInfo();
        if (connection == null) {
            cancelKeyPresses();
            return;
        }
        int options = attribute == null ? EditorInfo.IME_ACTION_NONE
                : attribute.imeOptions;
        int action = options & EditorInfo.IME_MASK_ACTION;
        // The editor action runs only when the field allows it and names a real action. Otherwise,
        // or if the editor refuses, an ENTER key event is sent, and a newline is committed when
        // neither half of that event is accepted. Example: IME_ACTION_SEARCH performs a search,
        // while a field flagged IME_FLAG_NO_ENTER_ACTION gets ENTER.
        boolean performed = (options & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                && action != EditorInfo.IME_ACTION_NONE
                && action != EditorInfo.IME_ACTION_UNSPECIFIED
                && connection.performEditorAction(action);
        if (!performed && !sendKey(connection, KeyEvent.KEYCODE_ENTER)) {
            connection.commitText("\n", 1);
        }
    }

    private void sendKey(int keyCode) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null || !sendKey(connection, keyCode)) {
            cancelKeyPresses();
        }
    }

    private static boolean sendKey(InputConnection connection, int keyCode) {
        boolean down = connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        boolean up = connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // The key counts as sent if either the down or the up event was accepted.
        return down || up;
    }
}
