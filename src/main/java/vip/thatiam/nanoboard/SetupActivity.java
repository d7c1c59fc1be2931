/*
 * Shows a single scrolling page of setup text with two buttons: the first opens the system input
 * method settings and the second shows the keyboard picker, both through ClickDispatcher. The
 * layout is built in code, and every spacing value passes through dp so it scales with screen
 * density.
 */
package vip.thatiam.nanoboard;

import app.keypad.ClickDispatcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** One-screen setup instructions. */
public final class SetupActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Nanoboard");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        TextView title = text("Nanoboard", 28f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 0, 0, dp(20));
        root.addView(title, matchWrap());
        root.addView(text("A lightweight Android input method with full QWERTY, symbol, number-pad, and edit-control views. It has no network access, dictionary, suggestions, account, or typing history.", 18f), matchWrap());
        Button enable = button("1. Enable keyboard");
        // Kind 0 makes ClickDispatcher start the input method settings screen.
        enable.setOnClickListener(new ClickDispatcher(this, 0));
        root.addView(enable, spacedButton());
        Button choose = button("2. Choose keyboard");
        // Kind 1 makes ClickDispatcher show the system input method picker.
        choose.setOnClickListener(new ClickDispatcher(this, 1));
        root.addView(choose, spacedButton());
        // This text is a plain string with no link to the keyboard code, so any change to key
        // behavior needs a matching edit here.
        TextView usage = text("Use\n\nDELETE: Backspace; hold to repeat\nTop SYMBOLS / ABC: switch between symbols and lowercase letters\nBottom NUMPAD / QWERTY: switch between the two main keyboards\nUP ARROW: lowercase -> Shift -> Caps Lock -> lowercase\nSHIFT: comma becomes / and period becomes ? for one character\nBENT ARROW: editor action or Return\n\nKeys type as soon as you touch them. Hold a letter, symbol, number, Space, Delete, or navigation key to repeat. Release or slide away to stop. Shift, mode switches, and editor actions do not repeat.\n\nThe outer control rows are compact, attached square wireframes. The QWERTY letter rows retain their larger key height.\n\nOn the number pad, * is NUMLOCK and switches between direct digits and arrow/edit controls. The number-pad # key types #; it never acts as Enter. In edit mode that position becomes ESC.\n\nThe symbol view contains all 32 ASCII punctuation marks, including all bracket pairs, slash and backslash, quotes, semicolon, comma, period, and comparison marks. Numeric fields open in number-pad mode.", 18f);
        usage.setPadding(0, dp(20), 0, 0);
        root.addView(usage, matchWrap());
        // The page sits in a ScrollView because the usage text can run past the screen height.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private TextView text(String value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(18f);
        // Turning off all-caps keeps the labels exactly as written.
        button.setAllCaps(false);
        return button;
    }

    private LinearLayout.LayoutParams spacedButton() {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = dp(14);
        return params;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: dp(20) at density 2.75 gives 55, and dp(14) at
        // density 1.5 gives 21.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

}
