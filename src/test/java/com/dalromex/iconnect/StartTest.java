/*
 * Checks one start of the app: Robolectric created VippieApplication, its onCreate inited the SIP
 * manager, and registration reaches status 200 with a registerAccount call in the stack log. The
 * manifest must then have exactly two launcher screens, each opening with its send button present
 * and disabled.
 */
package com.dalromex.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageButton;

import com.dalromex.iconnect.features.voucher.VoucherActivity;
import com.dalromex.iconnect.service.pjsip.PJSIPManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends TestSupport {

    @Test
    public void applicationStartsSipAndLauncherScreensOpen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VippieApplication);
        assertTrue(PJSIPManager.isInited());
        // Registration ends asynchronously, so the status is polled while the main looper runs,
        // for up to ten seconds.
        waitFor(() -> PJSIPManager.getRegistrationStatus() == 200);
        assertTrue(stackLog().contains("registerAccount("));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalromex.iconnect");
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // A voucher screen is checked by its own send button; any other launcher screen is
            // expected to hold the transfer button.
            ImageButton button = activity.findViewById(activity instanceof VoucherActivity ? R.id.voucher_send_btn : R.id.transfer_send_btn);
            assertNotNull(button);
            assertFalse(button.isEnabled());
        }
    }
}
