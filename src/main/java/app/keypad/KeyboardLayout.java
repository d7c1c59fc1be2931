/*
 * Builds and repaints the on-screen QWERTY surface as a vertical stack of horizontal key rows,
 * either three letter rows or three punctuation rows. rebuildQwerty, and the service's symbol
 * path, remove all rows and refill the keyEntries, letterKeys and rows lists. refreshLabels then
 * walks those lists to set key text and colors from shiftState. onKeyTap commits a key's text
 * through the service and drops one-character shift back to lowercase. Caps-lock changes also
 * repaint the pad in viewHolder, so that pad and this surface share one reverse-video state.
 */
package app.keypad;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import vip.thatiam.nanoboard.DialpadInputMethodService;

/**
 * Lowercase and symbol QWERTY key surfaces.
 */
public final class KeyboardLayout extends LinearLayout {
    /**
     * Gray levels from 0 to 255, fed to all three channels through Color.rgb; the DARK values are
     * used under night mode and the LIGHT values otherwise.
     */
    private static final int BACKGROUND_LIGHT = 45;
    private static final int BACKGROUND_DARK = 205;
    private static final int BACKGROUND_SHIFTED_DARK = 42;
    private static final int BACKGROUND_SHIFTED_LIGHT = 210;

    /**
     * Sizes in pixels: a one-pixel gap between rows, between keys and around the whole surface.
     */
    private static final int MARGIN = 1;
    private static final int LEFT_PADDING = 1;
    private static final int INNER_PADDING = 1;
    /**
     * Role values are indices into rowHeights: rebuildQwerty passes 0 for the qwertyuiop row, 1
     * for asdfghjkl and 2 for the shift/enter row, and the symbol view passes 0, 1 and 2 as
     * literals.
     */
    private static final int QWERTY_TOP_ROW = 0;
    private static final int QWERTY_MIDDLE_ROW = 1;
    private static final int QWERTY_BOTTOM_ROW = 2;

    /**
     * Sizes are in sp, since setTextSize(float) uses scaled pixels; the larger size is for the
     * shift and enter glyphs.
     */
    private static final int QWERTY_LETTER_TEXT_SIZE = 18;
    private static final int QWERTY_OUTER_GLYPH_SIZE = 24;

    /**
     * Key types stored in KeyCode: only TEXT keys repeat, and refreshLabels always draws SHIFT and
     * ENTER keys in reverse video.
     */
    private static final int KEY_TYPE_TEXT = 1;
    private static final int KEY_TYPE_SHIFT = 2;
    private static final int KEY_TYPE_ENTER = 3;

    public final DialpadInputMethodService service;
    public final PadHolder viewHolder;
    public final PadHolder mainHolder;
    /**
     * Pixel height for each row role, copied once in the constructor and reused on every rebuild.
     */
    public final int[] rowHeights = new int[3];
    public final int normalColor;
    public final int highlightColor;
    /**
     * Every key of the current surface, in creation order. releaseAll and the color pass of
     * refreshLabels walk this list, so it must be cleared whenever the views are removed.
     */
    public final ArrayList<KeyCode> keyEntries =
            new ArrayList<KeyCode>(40);
    /**
     * Keys whose text follows the shift state: the letters plus comma and period. Symbol keys
     * never join this list.
     */
    public final ArrayList<KeyLabel> letterKeys =
            new ArrayList<KeyLabel>(28);
    /**
     * Rows of the current surface, kept so refreshLabels can paint each row's background.
     */
    public final ArrayList<LinearLayout> rows =
            new ArrayList<LinearLayout>(4);

    /**
     * Null while the symbol surface is showing, which makes refreshLabels skip the glyph update.
     */
    public BaseKeyView shiftKey;
    // 1 lowercase, 2 one-character shift, 3 caps lock
    public int shiftState = 1;
    // 1 letters, 2 symbols
    public int layoutMode = 1;
    /**
     * Caps-lock state last pushed to the viewHolder pad, starting false; refreshLabels repaints
     * that pad only when this differs.
     */
    public boolean shifted;

    /**
     * The first argument serves only as the view's Context; commits go to service.
     */
    public KeyboardLayout(DialpadInputMethodService context,
                          DialpadInputMethodService service,
                          PadHolder viewHolder, PadHolder mainHolder, int bodyHeight) {
        super(context);
        this.service = service;
        this.viewHolder = viewHolder;
        this.mainHolder = mainHolder;

        // Night mode is read once here, so the chosen colors stay fixed for the life of this view.
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = uiMode == Configuration.UI_MODE_NIGHT_YES;
        normalColor = dark
                ? Color.rgb(BACKGROUND_DARK, BACKGROUND_DARK, BACKGROUND_DARK)
                : Color.rgb(BACKGROUND_LIGHT, BACKGROUND_LIGHT, BACKGROUND_LIGHT);
        highlightColor = dark
                ? Color.rgb(BACKGROUND_SHIFTED_DARK, BACKGROUND_SHIFTED_DARK,
                BACKGROUND_SHIFTED_DARK)
                : Color.rgb(BACKGROUND_SHIFTED_LIGHT,
                BACKGROUND_SHIFTED_LIGHT, BACKGROUND_SHIFTED_LIGHT);
        // Only the first three heights of the split are used, one per row role.
        int[] source = KeypadLayout.splitRows(bodyHeight, 0);
        System.arraycopy(source, 0, rowHeights, 0, 3);

        setOrientation(VERTICAL);
        // Splitting lets touches on different rows reach separate keys at the same time.
        setMotionEventSplittingEnabled(true);
        setPadding(LEFT_PADDING, MARGIN, INNER_PADDING, MARGIN);
        // A new surface always starts on the letter rows.
        rebuildQwerty();
    }

    public final void addRow(LinearLayout row, int role) {
        // Width fills the surface and height comes from the role, so role must be 0, 1 or 2 or the
        // array index throws.
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeights[role]);
        p.bottomMargin = MARGIN;
        addView(row, p);
    }

    public final BaseKeyView addKey(LinearLayout row, String letter, float weight,
                                    boolean rightMargin, int type,
                                    View.OnClickListener click) {
        BaseKeyView key = new BaseKeyView(getContext());
        key.setText(letter);
        key.setTextSize(QWERTY_LETTER_TEXT_SIZE);
        key.setTypeface(Typeface.create("sans", Typeface.BOLD));
        key.setGravity(Gravity.CENTER);
        key.setIncludeFontPadding(false);
        key.setPadding(INNER_PADDING, INNER_PADDING, INNER_PADDING, INNER_PADDING);
        key.setClickable(true);
        key.setFocusable(true);
        key.setSoundEffectsEnabled(false);
        key.setOnClickListener(click);
        // Only text keys repeat when held; shift and enter keys are marked non-repeatable and have
        // cancelPress run once at creation.
        key.repeatable = type == KEY_TYPE_TEXT;
        if (!key.repeatable) {
            key.cancelPress();
        }
        keyEntries.add(new KeyCode(key, type));
        // Zero width plus a weight splits the row by weight, so a 1.5 key is one and a half times
        // as wide as a 1 key in the same row.
        LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        if (rightMargin) { // One-pixel visible gap between touching keys.
            p.rightMargin = MARGIN;
        }
        row.addView(key, p);
        return key;
    }

    public final void addLetterRow(String letters, int role) {
        LinearLayout row = newRow();
        for (int i = 0; i < letters.length(); i++) {
            String letter = String.valueOf(letters.charAt(i));
            // Every letter except the last gets a right margin, so the final key sits flush with
            // the row edge; for qwertyuiop the first nine get one.
            BaseKeyView key = addKey(row, letter, 1f, i < letters.length() - 1,
                    KEY_TYPE_TEXT, new QwertyClickListener(this, 5));
            letterKeys.add(new KeyLabel(key, letter));
        }
        addRow(row, role);
    }

    public final void addSymbolRow(String symbols, int role, boolean lastRow) {
        LinearLayout row = newRow();
        // Count includes the enter key when one follows, so the last symbol still gets a gap. For
        // the nine-symbol last row, count is 10: all nine symbols get right margins and enter gets
        // none.
        int count = symbols.length() + (lastRow ? 1 : 0);
        // Symbol keys are not added to letterKeys, so shift states never change their text.
        for (int i = 0; i < symbols.length(); i++) {
            String symbol = String.valueOf(symbols.charAt(i));
            addKey(row, symbol, 1f, i < count - 1, KEY_TYPE_TEXT,
                    new QwertyClickListener(this, 3));
        }
        if (lastRow) {
            BaseKeyView enter = addKey(row, "\u21b5", 1.5f, false,
                    KEY_TYPE_ENTER, new QwertyClickListener(this, 4));
            enter.setTextSize(QWERTY_OUTER_GLYPH_SIZE);
            enter.setContentDescription(
                    "Enter or return. Reverse-video key.");
        }
        addRow(row, role);
    }

    /**
     * Reaches only keys still in keyEntries, which is why rebuilds call this before clearing that
     * list.
     */
    public final void releaseAll() {
        for (KeyCode entry : keyEntries) {
            entry.key.cancelPress();
        }
    }

    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setMotionEventSplittingEnabled(true);
        rows.add(row);
        return row;
    }

    /**
     * State 2 first maps comma to slash and period to question mark, then uppercases; state 3 only
     * uppercases, so comma stays a comma. Example: label "," gives "/" under state 2 and "," under
     * state 3, while "q" gives "Q" under both.
     */
    public final void refreshLabels() {
        for (KeyLabel entry : letterKeys) {
            String lab = entry.label;
            if (shiftState == 2) {
                if (",".equals(lab)) {
                    lab = "/";
                } else if (".".equals(lab)) {
                    lab = "?";
                }
            }
            if (shiftState == 2
                    || shiftState == 3) {
                lab = lab.toUpperCase(Locale.ROOT);
            }
            entry.key.setText(lab);
        }
        // Caps lock paints the whole surface and every row in the highlight color.
        boolean capsLock = shiftState == 3;
        int surface = capsLock ? highlightColor : normalColor;
        setBackgroundColor(surface);
        for (LinearLayout row : rows) {
            row.setBackgroundColor(surface);
        }
        for (KeyCode entry : keyEntries) {
            // Reverse video: under caps lock every key, and at all times the shift and enter keys,
            // take the highlight background with text in the normal color.
            boolean reversed =
                    shiftState == 3
                            || entry.code == KEY_TYPE_SHIFT
                            || entry.code == KEY_TYPE_ENTER;
            int background = reversed ? highlightColor : normalColor;
            int foreground = reversed ? normalColor : highlightColor;
            entry.key.setColors(background, foreground);
        }
        // The glyph and spoken description follow the index that ShiftModeIndex.toIndex returns
        // for shiftState; any other index leaves the key unchanged.
        if (shiftKey != null && layoutMode == 1) {
            int index = ShiftModeIndex.toIndex(shiftState);
            switch (index) {
                case 0:
                    shiftKey.setText("\u2191");
                    shiftKey.setContentDescription(
                            "Shift. Current mode: lowercase. Reverse-video key.");
                    break;
                case 1:
                    shiftKey.setText("\u21e7");
                    shiftKey.setContentDescription(
                            "Shift. Current mode: one-character Shift. Reverse-video key.");
                    break;
                case 2:
                    shiftKey.setText("\u21e7\u21e7");
                    shiftKey.setContentDescription(
                            "Shift. Current mode: Caps Lock. Entire keyboard is reverse video.");
                    break;
                default:
                    break;
            }
        }
        // Repaints the viewHolder pad only when caps lock turns on or off. Under caps lock its
        // keys take panelColor as text and stroke and keyColor as fill, and the panel takes
        // keyColor; otherwise the reverse. Null entries in its keys array are skipped.
        if (shifted != capsLock) {
            shifted = capsLock;
            DialpadView view = viewHolder.pad;
            int base = view.keyColor;
            int top = view.panelColor;
            int idle = capsLock ? top : base;
            int pressed = capsLock ? base : top;
            view.setBackgroundColor(capsLock ? base : top);
            view.symbolsKey.setColors(idle, pressed);
            view.modeKey.setColors(idle, pressed);
            view.spaceKey.setColors(idle, pressed);
            view.deleteKey.setColors(idle, pressed);
            for (BaseKeyView key : view.keys) {
                if (key != null) {
                    key.setColors(idle, pressed);
                }
            }
        }
    }

    /**
     * In letter mode only a relabel is needed after dropping to lowercase; from symbols the letter
     * rows must be rebuilt, because their views were removed.
     */
    public final void resetToLetters() {
        releaseAll();
        shiftState = 1;
        if (layoutMode == 1) {
            refreshLabels();
        } else {
            rebuildQwerty();
        }
    }

    public final void rebuildQwerty() {
        // Release first, because once keyEntries is cleared the old keys can no longer be reached.
        releaseAll();
        layoutMode = 1;
        shiftKey = null;
        // Views and all three lists are emptied together, so no stale key stays listed after its
        // view is gone.
        removeAllViews();
        keyEntries.clear();
        letterKeys.clear();
        rows.clear();
        addLetterRow("qwertyuiop", QWERTY_TOP_ROW);
        addLetterRow("asdfghjkl", QWERTY_MIDDLE_ROW);
        // The third row holds 12 weight units (1.5 for shift, nine at 1, 1.5 for enter) against 10
        // in the top row, so each of its letter keys is one twelfth of the width instead of one
        // tenth.
        LinearLayout row = newRow();
        shiftKey = addKey(row, "\u2191", 1.5f, true,
                KEY_TYPE_SHIFT, new QwertyClickListener(this, 0));
        shiftKey.setTextSize(QWERTY_OUTER_GLYPH_SIZE);
        for (int i = 0; i < 9; i++) {
            // Comma and period join letterKeys so one-character shift can turn them into slash and
            // question mark.
            String symbol = String.valueOf("zxcvbnm,.".charAt(i));
            BaseKeyView key = addKey(row, symbol, 1f, true,
                    KEY_TYPE_TEXT, new QwertyClickListener(this, 1));
            letterKeys.add(new KeyLabel(key, symbol));
        }
        BaseKeyView enter = addKey(row, "\u21b5", 1.5f, false, KEY_TYPE_ENTER,
                new QwertyClickListener(this, 2));
        enter.setTextSize(QWERTY_OUTER_GLYPH_SIZE);
        enter.setContentDescription(
                "Enter or return. Reverse-video key.");
        addRow(row, QWERTY_BOTTOM_ROW);
        // Labels and colors must be applied after all keys exist. They use the current shiftState,
        // which this method does not reset.
        refreshLabels();
        // Clearing the mainHolder pad's symbolsShown flag marks the letter view as showing; the
        // symbol path sets that flag to true instead.
        DialpadView view = mainHolder.pad;
        view.symbolsShown = false;
        view.resetPresses();
        view.updateSymbolsLabel();
    }

    public final void onKeyTap(BaseKeyView key) {
        // A performOverride supplies the text instead of the visible label. Otherwise the label is
        // committed, and refreshLabels has already uppercased it under shift.
        String text = key.performOverride != null
                ? key.performOverride.text : key.getText().toString();
        service.onQwertyText(text);
        // One-character shift ends after this commit unless the override marks a repeat, so held
        // repeats keep the shift; caps lock (state 3) is left as it is.
        if (shiftState == 2) {
            boolean continuousRepeat = key.performOverride != null
                    && key.performOverride.isRepeat;
            if (!continuousRepeat) {
                shiftState = 1;
                refreshLabels();
            }
        }
    }

}
