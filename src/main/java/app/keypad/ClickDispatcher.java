/*
 * Routes a click to one of three actions chosen by kind. Kinds 0 and 1 treat target as a
 * SetupActivity and open the input method settings or the picker; any other kind runs target as a
 * DeleteRunnable.
 */
package app.keypad;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import vip.thatiam.nanoboard.SetupActivity;

/**
 * Click listener whose kind selects the action.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind; // 0 settings, 1 picker, otherwise runs the target
    public final Object target;

    public ClickDispatcher(Object owner, int which) {
        kind = which; target = owner;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0 -> ((SetupActivity) target).startActivity(
                    new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            case 1 -> ((InputMethodManager) ((SetupActivity) target)
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showInputMethodPicker();
            // Each cast throws ClassCastException if target is not the type its kind expects.
            default -> ((DeleteRunnable) target).run();
        }
    }
}
