/*
 * Drives the app under Robolectric with native graphics and prints what it sees. printSip idles
 * the main looper, prints the SIP manager's state, the stored servers and the register lines the
 * stack logged, then clears the log, so each print shows only calls made since the last. The login
 * stores the account, clears the stored server list and calls init(false), then waits for the
 * reseller termination registration.
 */
package com.dalromex.iconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.iconnect.service.pjsip.PJSIPManager;
import com.dalromex.iconnect.sip.SipServersManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app, not a test (the suite's includes leave it out): Robolectric creates
 * VippieApplication from the manifest, whose onCreate starts the SIP side against the stand-ins;
 * a login of the stand-in's first account fetches the server list and registers again; then each
 * launcher screen of the manifest opens, its views are printed and a PNG of it is saved under
 * target/. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Starts the server once for the class, ahead of the application, whose onCreate registers
        // against it.
        TestSupport.server();
    }

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The start may still be fetching the server list on its own thread; waiting keeps that
        // fetch out of the first print and the login.
        TestSupport.waitForAppThreads();
        printSip("after start");
        TestSupport.storeAccount();
        SipServersManager servers = new SipServersManager(RuntimeEnvironment.getApplication());
        servers.clearServersList();
        servers.init(false);
        // Done once the stack logged a reseller termination registration for that user; waitFor
        // fails after ten seconds otherwise.
        TestSupport.waitFor(() -> TestSupport.stackLog().contains("registerResellerTerminationAccount(sip:" + TestSupport.USER));
        printSip("after login of " + TestSupport.USER);

        // Only activities of this package with both MAIN and LAUNCHER are opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo screen : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // setup() takes the activity through create, start, resume and visible, so its views
            // are laid out.
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // Runs work posted to the main looper before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            View content = activity.findViewById(android.R.id.content);
            System.out.println("screen " + screen.activityInfo.name + ":");
            printViews(content, "  ");
            // The size comes from the layout; a zero width or height would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(bitmap));
            // Relative to the working directory and named by the simple class name, so two screens
            // with the same simple name overwrite one file.
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        }
    }

    private static void printSip(String when) {
        // Idling first lets queued main-thread work land before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SIP " + when + ": inited=" + PJSIPManager.isInited() + " registration status=" + PJSIPManager.getRegistrationStatus()
                + " sip server=" + VippieApplication.getSettings().getSipServer() + " reseller server=" + VippieApplication.getSettings().getResellerSipServer());
        // Only lines starting with "register" are shown, e.g. registerAccount(...) or
        // registerResellerTerminationAccount(...).
        for (String call : TestSupport.stackLog().split("\n")) {
            if (call.startsWith("register")) {
                System.out.println("  stack: " + call);
            }
        }
        // Clearing means the wait for the reseller registration in start only matches one made
        // after the login.
        ShadowLog.clear();
    }

    private static void printViews(View view, String indent) {
        // Views without an id print no name, since getResourceEntryName would throw for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // EditText extends TextView, so input fields print their hint and text too.
        String text = view instanceof TextView ? " hint=\"" + ((TextView) view).getHint() + "\" text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " enabled=" + view.isEnabled()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
