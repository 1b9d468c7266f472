// Stand-in for the update-check SDK io.avm.r7, an outside service that no registry serves. It only
// logs that the check was started; it asks no server and never reports an update.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
  public static void g(Activity activity) {
    Log.i("r7", "update check started for " + activity.getPackageName());
  }
}
