/*
 * Tests TouchPad on its own, with no activity. The pad is laid out at 2400 by 1080, and its
 * listener keeps the latest report in last while counting reports and taps. touch() builds
 * multi-finger events whose pointer ids stay 0..n-1, so each finger keeps its identity from one
 * event to the next. Each event carries an explicit time, so tap and aim timing do not depend on
 * the clock. S.init runs before the pad is built.
 */
package ch.plum.fc2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The touch rules the pad's jobs rest on, at w=2400, h=1080. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {
  // Button centres and spots at w=2400, h=1080.
  private static final float[] A = {2076, 886}, RT = {2249, 367};
  private static final float[] EMPTY = {1200, 300}, ZONE = {300, 800};

  private TouchPad pad;
  /**
   * Starts as all zeros, so before any report every button reads as released and every axis as
   * centred.
   */
  private int[] last = new int[7];
  private int reports, taps;

  @Before
  public void setUp() {
    S.init(RuntimeEnvironment.getApplication());
    pad =
        new TouchPad(
            RuntimeEnvironment.getApplication(),
            new TouchPad.Listener() {
              @Override
              public void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry) {
                last = new int[] {buttons, lt, rt, lx, ly, rx, ry};
                reports++;
              }

              @Override
              public void onTap(float nx, float ny) {
                taps++;
              }
            });
    // Sets the size directly without a measure pass; the button centres above hold only for this
    // size.
    pad.layout(0, 0, 2400, 1080);
  }

  /**
   * One event at time t with fingers 0..n-1 at the given x, y pairs; for a POINTER_DOWN or
   * POINTER_UP the last finger is the one that acts.
   */
  private void touch(long t, int action, float... xy) {
    int n = xy.length / 2;
    PointerProperties[] props = new PointerProperties[n];
    PointerCoords[] coords = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new PointerProperties();
      props[i].id = i;
      coords[i] = new PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      // This puts the acting finger's index into the action bits. With two fingers, POINTER_DOWN
      // (5) becomes 5 | 1 << 8 = 0x105.
      action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
    pad.dispatchTouchEvent(
        MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void tapNeedsAQuickReleaseWithinTheSlop() {
    touch(0, MotionEvent.ACTION_DOWN, EMPTY[0], EMPTY[1]);
    touch(261, MotionEvent.ACTION_UP, EMPTY[0], EMPTY[1]);
    // A 261 ms hold is too long to count as a tap, even though the finger never moved.
    assertEquals(0, taps);
    touch(1000, MotionEvent.ACTION_DOWN, EMPTY[0], EMPTY[1]);
    touch(1050, MotionEvent.ACTION_MOVE, EMPTY[0] + 20, EMPTY[1]); // slop is 19.4 px
    touch(1100, MotionEvent.ACTION_UP, EMPTY[0] + 20, EMPTY[1]);
    assertEquals(0, taps);
  }

  @Test
  public void secondFingerOnAHeldButtonGetsNoRole() {
    touch(0, MotionEvent.ACTION_DOWN, A[0], A[1]);
    touch(10, MotionEvent.ACTION_POINTER_DOWN, A[0], A[1], A[0], A[1]);
    touch(20, MotionEvent.ACTION_MOVE, A[0], A[1], A[0] + 200, A[1]);
    touch(30, MotionEvent.ACTION_MOVE, A[0], A[1], A[0] + 400, A[1]);
    touch(40, MotionEvent.ACTION_POINTER_UP, A[0], A[1], A[0] + 400, A[1]);
    // The second finger lands on a button that is already held, so it neither presses anything nor
    // steers the camera: its 400 px slide leaves rx at 0 and A still pressed.
    assertEquals(TouchPad.A, last[0]);
    assertEquals(0, last[5]);
  }

  @Test
  public void stickIsClippedToTheUnitCircleAndOnlyChangesAreReported() {
    touch(0, MotionEvent.ACTION_DOWN, ZONE[0], ZONE[1]);
    touch(10, MotionEvent.ACTION_MOVE, ZONE[0] + 500, ZONE[1] - 500);
    // Both axes read the same 23170 for a 500 px pull right and up, a diagonal point clipped to
    // the circle rather than the raw offset; upward motion gives a positive ly.
    assertEquals(23170, last[3]);
    assertEquals(23170, last[4]);
    int before = reports;
    touch(20, MotionEvent.ACTION_MOVE, ZONE[0] + 600, ZONE[1] - 600);
    // The farther pull clips to the same values, so the listener is not called again.
    assertEquals(before, reports);
  }

  @Test
  public void cancelDropsEveryFinger() {
    touch(0, MotionEvent.ACTION_DOWN, A[0], A[1]);
    touch(10, MotionEvent.ACTION_POINTER_DOWN, A[0], A[1], ZONE[0], ZONE[1]);
    touch(20, MotionEvent.ACTION_MOVE, A[0], A[1], ZONE[0] + 100, ZONE[1]);
    assertEquals(TouchPad.A, last[0]);
    assertTrue(last[3] > 0);
    touch(30, MotionEvent.ACTION_CANCEL, A[0], A[1], ZONE[0] + 100, ZONE[1]);
    // Cancel releases both the held button and the stick in one report.
    assertEquals(0, last[0]);
    assertEquals(0, last[3]);
    // A is free again for the next finger.
    touch(40, MotionEvent.ACTION_DOWN, A[0], A[1]);
    assertEquals(TouchPad.A, last[0]);
  }

  @Test
  public void triggerAimIsHandedToARealCameraFinger() {
    touch(0, MotionEvent.ACTION_DOWN, RT[0], RT[1]);
    touch(8, MotionEvent.ACTION_MOVE, RT[0] - 12, RT[1]);
    // Moving the trigger finger 12 px left turns the camera, so a negative rx appears while RT is
    // held.
    assertTrue(last[5] < 0); // the trigger finger aims
    touch(20, MotionEvent.ACTION_POINTER_DOWN, RT[0] - 12, RT[1], EMPTY[0], EMPTY[1]);
    touch(28, MotionEvent.ACTION_MOVE, RT[0] - 12, RT[1], EMPTY[0] + 30, EMPTY[1]);
    touch(36, MotionEvent.ACTION_POINTER_UP, RT[0] - 12, RT[1], EMPTY[0] + 30, EMPTY[1]);
    // With the camera finger gone, the trigger finger no longer aims, yet the trigger stays held.
    touch(44, MotionEvent.ACTION_MOVE, RT[0] - 100, RT[1]);
    // Once the camera finger is gone, a further 88 px slide of the trigger finger leaves rx at 0,
    // while rt stays at 255.
    assertEquals(255, last[2]);
    assertEquals(0, last[5]);
  }
}
