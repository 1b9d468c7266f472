package ch.plum.fc2recomp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.lorvolin.farcry2.Entry;

/** The launcher activity: the touch pad over the keyboard sink, both wired to the game. */
public class GameActivity extends Activity {
  private TouchPad pad;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    S.init(getApplicationContext());
    TextSink sink = new TextSink(this, Game::key);
    pad =
        new TouchPad(
            this,
            new TouchPad.Listener() {
              @Override
              public void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry) {
                Game.pad(buttons, lt, rt, lx, ly, rx, ry);
              }

              // A tap on empty space shows or hides the soft keyboard.
              @Override
              public void onTap(float nx, float ny) {
                sink.toggle();
              }
            });
    FrameLayout root = new FrameLayout(this);
    root.addView(sink);
    root.addView(
        pad,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    Entry.onCreated(this);
  }

  // The manifest keeps the activity through locale changes, so the trigger captions follow here.
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    pad.refreshLabels();
  }
}
