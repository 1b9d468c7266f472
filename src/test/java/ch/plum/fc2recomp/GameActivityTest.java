/*
 * Starts GameActivity under Robolectric with the launcher's intent and judges each job by what the
 * Game class logs under the tag "Game": one line per pad report or key event. launch() sets up the
 * activity and takes the sink and the pad out of the root layout by child position. touch() sends
 * one-finger events straight to the pad, and idle() moves the main looper's clock so that key
 * events queued for later run. The assertions then read the last pad report through pad() or the
 * key sequence through game("key ").
 */
package ch.plum.fc2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each job through GameActivity as the launcher starts it, read off what reaches the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
// Entry's flags live as long as the sandbox, which the whole run shares: the start test sorts
// first, and no other test class starts the activity.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameActivityTest {
  private ActivityController<GameActivity> controller;
  private TouchPad pad;
  private TextSink sink;
  private int w, h;

  private void launch() {
    // A phone is in touch mode, where nothing takes focus at the start.
    new Instrumentation().setInTouchMode(true);
    Intent intent =
        RuntimeEnvironment.getApplication()
            .getPackageManager()
            .getLaunchIntentForPackage("ch.plum.fc2recomp");
    // setup() carries the activity through create, start, resume and visible, so the views have a
    // size by the time w and h are read.
    controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
    // The content frame's first child is the FrameLayout built in onCreate, and its children
    // follow the addView order there: the sink, then the pad. Changing that order breaks the two
    // casts below.
    ViewGroup root =
        (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    sink = (TextSink) root.getChildAt(0);
    pad = (TouchPad) root.getChildAt(1);
    w = pad.getWidth();
    h = pad.getHeight();
  }

  /** The game stand-in's log lines that start with the prefix, less the prefix. */
  private static List<String> game(String prefix) {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
      // Entries keep log order, and with the prefix "key " each one reads "vk down", such as "65
      // true".
      if (item.msg.startsWith(prefix)) out.add(item.msg.substring(prefix.length()));
    }
    return out;
  }

  /** The last pad state the game got: buttons, lt, rt, lx, ly, rx, ry. */
  private static int[] pad() {
    List<String> pads = game("pad ");
    // The remainder "1 0 255 0 0 0 0" gives {1, 0, 255, 0, 0, 0, 0}, so index 2 is rt and index 5
    // is rx; this fails with an index error if no pad report has been logged yet.
    String[] v = pads.get(pads.size() - 1).split(" ");
    int[] out = new int[v.length];
    for (int i = 0; i < v.length; i++) out[i] = Integer.parseInt(v[i]);
    return out;
  }

  private void touch(long t, int action, float x, float y) {
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void appStartShowsToastAndStartsUpdateCheck() {
    launch();
    assertEquals("DEMO-APPS.EXAMPLE", ShadowToast.getTextOfLatestToast());
    // The count must be exactly one, so a second start of the update check during the launch would
    // show up as two lines.
    assertEquals(1, ShadowLog.getLogsForTag("r7").size());
  }

  @Test
  public void buttonsAndTriggersReachTheGame() {
    launch();
    long t = SystemClock.uptimeMillis();
    // Spots are measured back from the right edge in units of h. At 2400 by 1080 this one is 2400
    // − 0.30 × 1080 = 2076 across and 0.82 × 1080 ≈ 886 down, the A centre TouchPadTest uses, just
    // as the RT spot below comes to about 2249 and 367.
    touch(t, MotionEvent.ACTION_DOWN, w - 0.30f * h, 0.82f * h); // A
    assertEquals(TouchPad.A, pad()[0]);
    touch(t + 50, MotionEvent.ACTION_UP, w - 0.30f * h, 0.82f * h);
    assertEquals(0, pad()[0]);
    touch(t + 100, MotionEvent.ACTION_DOWN, w - 0.14f * h, 0.34f * h); // RT
    assertEquals(255, pad()[2]);
  }

  @Test
  public void keyboardTypesIntoTheGame() {
    launch();
    long t = SystemClock.uptimeMillis();
    // A 100 ms touch at the centre, on no button, counts as a tap, which GameActivity routes to
    // sink.toggle(); that focuses the sink and raises the soft keyboard.
    touch(t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
    touch(t + 100, MotionEvent.ACTION_UP, w / 2f, h / 2f);
    InputMethodManager imm =
        (InputMethodManager) controller.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
    assertTrue(sink.isFocused());
    assertTrue(shadowOf(imm).isSoftInputVisible());

    InputConnection ic = sink.onCreateInputConnection(new EditorInfo());
    ic.commitText("Ab-", 1);
    // These idle steps pin the pacing. After 84 ms only the shifted A's four events have run, the
    // 85th ms brings the b press, and 80 ms more bring its release and the minus press. Letters
    // arrive as their uppercase codes, 65 and 66, and minus arrives as 189.
    idle(84);
    assertEquals(List.of("16 true", "65 true", "65 false", "16 false"), game("key "));
    idle(1);
    assertEquals("66 true", game("key ").get(4));
    idle(80);
    assertEquals(List.of("66 false", "189 true"), game("key ").subList(5, 7));
    // Clearing the log does not drop the queued minus release, which is why the next list opens
    // with "189 false" ahead of backspace (8) and Enter (13).
    ShadowLog.clear();
    ic.deleteSurroundingText(1, 0);
    ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
    idle(500);
    assertEquals(
        List.of("189 false", "8 true", "8 false", "13 true", "13 false"), game("key "));
  }

  @Test
  public void languageChangeRelabelsTriggers() {
    launch();
    Activity before = controller.get();
    Configuration config = new Configuration(before.getResources().getConfiguration());
    config.setLocale(Locale.GERMAN);
    controller.configurationChange(config);
    // The same instance shows that the locale change went through onConfigurationChanged instead
    // of a restart, so pad still points at the live view.
    assertSame(before, controller.get());
    Canvas canvas = new Canvas();
    pad.draw(canvas);
    // RT and LT are the fifth and sixth buttons drawn.
    assertEquals("HOCH", shadowOf(canvas).getDrawnTextEvent(4).text);
    assertEquals("SPERRE", shadowOf(canvas).getDrawnTextEvent(5).text);
  }

  @Test
  public void sticksReachTheGame() {
    launch();
    long t = SystemClock.uptimeMillis();
    // A spot 0.1 h from the left and 0.8 h down lies in the stick zone. Sliding 0.1 h to the right
    // must give a positive lx, and the lift returns it to 0.
    touch(t, MotionEvent.ACTION_DOWN, 0.1f * h, 0.8f * h); // the stick zone
    touch(t + 300, MotionEvent.ACTION_MOVE, 0.2f * h, 0.8f * h);
    assertTrue(pad()[3] > 0);
    touch(t + 400, MotionEvent.ACTION_UP, 0.2f * h, 0.8f * h);
    assertEquals(0, pad()[3]);

    touch(t + 500, MotionEvent.ACTION_DOWN, w / 2f, h / 2f); // the camera
    touch(t + 508, MotionEvent.ACTION_MOVE, w / 2f + 20, h / 2f);
    touch(t + 516, MotionEvent.ACTION_MOVE, w / 2f + 32, h / 2f);
    assertTrue(pad()[5] > 0);
    // rx comes from motion rather than position: after 400 ms with no move it falls back to 0
    // while the finger is still down, and the next move raises it again.
    idle(400);
    assertEquals(0, pad()[5]);
    touch(t + 1000, MotionEvent.ACTION_MOVE, w / 2f + 44, h / 2f);
    assertTrue(pad()[5] > 0);
    touch(t + 1010, MotionEvent.ACTION_UP, w / 2f + 44, h / 2f);
    assertEquals(0, pad()[5]);
  }
}
