package vip.thatiam.nanoboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Jobs 1 and 2: what Android finds in the manifest, and the setup screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupTest.PickerShadow.class)
public class SetupTest {
    /** Counts picker requests, which Robolectric's own shadow drops. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        static int pickerShown;

        @Implementation
        protected void showInputMethodPicker() { pickerShown++; }
    }

    @Test public void manifestRegistersInputMethodAndLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ServiceInfo service = services.get(0).serviceInfo;
        assertEquals(DialpadInputMethodService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, service.permission);
        // Reads the <input-method> XML that the meta-data names.
        InputMethodInfo info = new InputMethodInfo(context, services.get(0));
        assertEquals(DialpadInputMethodService.class.getName(), info.getServiceName());

        List<ResolveInfo> launchers = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0);
        assertEquals(1, launchers.size());
        assertEquals(SetupActivity.class.getName(), launchers.get(0).activityInfo.name);
    }

    @Test public void setupScreenOpensSettingsAndPicker() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        assertEquals("Nanoboard", activity.getTitle().toString());
        View content = activity.findViewById(android.R.id.content);
        // The page's own heading, besides the title bar.
        assertNotNull(KeyboardTest.find(content, TextView.class, "Nanoboard"));

        KeyboardTest.find(content, TextView.class, "1. Enable keyboard").performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        PickerShadow.pickerShown = 0;
        KeyboardTest.find(content, TextView.class, "2. Choose keyboard").performClick();
        assertEquals(1, PickerShadow.pickerShown);
    }
}
