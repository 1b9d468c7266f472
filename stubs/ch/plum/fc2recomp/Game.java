// Stand-in for the game: the recompiled engine that takes the pad state and the virtual keys is a
// host program that is not rebuilt here. It only logs each call under the tag "Game".
package ch.plum.fc2recomp;

import android.util.Log;

public final class Game {
  private static final String TAG = "Game";

  public static void pad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry) {
    Log.i(TAG, "pad " + buttons + " " + lt + " " + rt + " " + lx + " " + ly + " " + rx + " " + ry);
  }

  public static void key(int vk, boolean down) {
    Log.i(TAG, "key " + vk + " " + down);
  }
}
