/*
 * Runs two one-time actions the first time an activity is created: a long toast, then passing the
 * activity to s.g. Each has its own static flag, and failures are logged instead of thrown.
 */
package org.lorvolin.farcry2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    public static void onCreated(Activity activity) {
        if (!toastShown) {
            // The flag is set before the attempt, so a failure is not retried on later calls.
            toastShown = true;
            try {
                Toast.makeText(activity, "DEMO-APPS.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-FARCRY2", "Toast unavailable", t);
            }
        }
        if (!bannerStarted) {
            // The flag is set before s.g runs, so a failed call is also never repeated.
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-FARCRY2", "Update check unavailable", t);
            }
        }
    }
}
