package ch.plum.fc2recomp;

import android.content.Context;

/** The app's strings by resource id, in the current language. */
final class S {
  private static Context context;

  /** Hands over the application context; called once, before the first TouchPad is built. */
  static void init(Context c) {
    context = c;
  }

  static String t(int id) {
    return context.getString(id);
  }
}
