package ch.plum.fc2recomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen touch gamepad. A finger that goes down in the bottom-left zone drives a floating
 * stick; a drag elsewhere steers the camera. Face buttons, triggers, shoulders and start sit on
 * the right; back, L3 and the D-pad on the left. Ownership is per finger, so each finger knows
 * what it pressed.
 */
public class TouchPad extends View {

  // Button bits
  static final int DUP = 0x00000001;
  static final int DDOWN = 0x00000002;
  static final int DLEFT = 0x00000004;
  static final int DRIGHT = 0x00000008;
  static final int START = 0x00000010;
  static final int BACK = 0x00000020;
  static final int L3 = 0x00000040;
  static final int R3 = 0x00000080;
  static final int LB = 0x00000100;
  static final int RB = 0x00000200;
  static final int A = 0x00001000;
  static final int B = 0x00002000;
  static final int X = 0x00004000;
  static final int Y = 0x00008000;
  // Trigger markers, not bits
  static final int LT = -1;
  static final int RT = -2;

  public interface Listener {
    void onPad(
        int buttons, int lt, int rt, int lx, int ly, int rx, int ry); // lx,ly -32767..32767
    // A short tap on empty space. Normalised X/Y.
    void onTap(float nx, float ny);
  }

  static final class Btn {
    String label;
    final int bit;
    final boolean right;
    /**
     * Right-side buttons take fx from the right edge, left-side ones from the left edge, and all
     * are scaled by the height. With w=2400 and h=1080, A sits at cx=2076, cy≈886 with r≈76.
     */
    final float fx, fy, fr; // position and radius as fractions of the view height
    float cx, cy, r;
    final int color;
    /**
     * -1 means not held. Otherwise it is the id of the one finger holding the button.
     */
    int pointer = -1;

    Btn(String label, int bit, boolean right, float fx, float fy, float fr, int color) {
      this.label = label;
      this.bit = bit;
      this.right = right;
      this.fx = fx;
      this.fy = fy;
      this.fr = fr;
      this.color = color;
    }
  }

  private final Btn[] btns = {
    new Btn("A", A, true, 0.30f, 0.82f, 0.070f, 0xFF60BA46),
    new Btn("B", B, true, 0.14f, 0.68f, 0.070f, 0xFFDC4438),
    new Btn("X", X, true, 0.45f, 0.68f, 0.070f, 0xFF4080DE),
    new Btn("Y", Y, true, 0.30f, 0.54f, 0.070f, 0xFFE8BE28),
    new Btn(S.t(R.string.touch_high), RT, true, 0.14f, 0.34f, 0.088f, 0xFFF09224),
    new Btn(S.t(R.string.touch_lock), LT, true, 0.36f, 0.30f, 0.072f, 0xFFC8CCD4),
    new Btn("RB", RB, true, 0.14f, 0.13f, 0.052f, 0xFFC8CCD4),
    new Btn("LB", LB, true, 0.36f, 0.11f, 0.052f, 0xFFC8CCD4),
    new Btn("☰", START, true, 0.62f, 0.08f, 0.046f, 0xFFC8CCD4),
    new Btn("◫", BACK, false, 0.62f, 0.08f, 0.046f, 0xFFC8CCD4),
    new Btn("L3", L3, false, 0.14f, 0.48f, 0.050f, 0xFFC8CCD4),
    // Left D-pad cluster.
    new Btn("▲", DUP, false, 0.22f, 0.12f, 0.048f, 0xFFC8CCD4),
    new Btn("▼", DDOWN, false, 0.22f, 0.32f, 0.048f, 0xFFC8CCD4),
    new Btn("◀", DLEFT, false, 0.11f, 0.22f, 0.048f, 0xFFC8CCD4),
    new Btn("▶", DRIGHT, false, 0.33f, 0.22f, 0.048f, 0xFFC8CCD4)
  };

  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Listener listener;

  private int stickPointer = -1;
  private float stickX0, stickY0, stickX, stickY;
  private int camPointer = -1;
  private float camX, camY, camDx, camDy;
  private long camLast;
  private int fireAimPointer = -1;
  private float fireAimX, fireAimY;
  private long fireAimLast;

  // The finger that started on empty space. Once it moves past the tap slop it becomes the stick
  // (if it went down in the stick zone) or the camera. A quick release is a tap.
  private int pendingPointer = -1;
  private float pendingX0, pendingY0;
  private long pendingDownAt;

  private int lastButtons, lastLt, lastRt, lastLx, lastLy, lastRx, lastRy;

  public TouchPad(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    ring.setStyle(Paint.Style.STROKE);
    text.setTextAlign(Paint.Align.CENTER);
    text.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
    setHapticFeedbackEnabled(true);
  }

  /** Re-translate the two trigger caps after a language change; buttons that carry glyphs stay. */
  void refreshLabels() {
    for (Btn b : btns) {
      if (b.bit == RT) b.label = S.t(R.string.touch_high);
      else if (b.bit == LT) b.label = S.t(R.string.touch_lock);
    }
    invalidate();
  }

  private float stickRadius() {
    return getHeight() * 0.13f;
  }

  /**
   * A contact that moves less than this while held is still a tap candidate. Scaled with the
   * view height, with a floor of 14 px.
   */
  private float tapSlop() {
    // At h=1080 this is about 19.4 px. At h=600 or below the 14 px floor applies.
    return Math.max(14f, getHeight() * 0.018f);
  }

  /** Where on screen the stick zone sits, as fractions of the view: the bottom-left area.
   *  A finger that goes down on a button is that button, inside the zone it is the stick and
   *  outside it is the camera. */
  private static final float ZONE_X = 0.42f, ZONE_Y = 0.42f;

  private boolean inStickZone(float x, float y) {
    // Screen y grows downward, so this test picks the lower part of the view.
    return x < getWidth() * ZONE_X && y > getHeight() * ZONE_Y;
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    for (Btn b : btns) {
      b.r = b.fr * h;
      b.cx = b.right ? w - b.fx * h : b.fx * h;
      b.cy = b.fy * h;
    }
    ring.setStrokeWidth(Math.max(2f, h * 0.004f));
  }

  private Btn hit(float x, float y) {
    for (Btn b : btns) {
      float dx = x - b.cx, dy = y - b.cy;
      // The touch target is 1.22× the drawn radius. Where enlarged targets overlap, the earlier
      // entry in btns wins.
      float rr = b.r * 1.22f;
      if (dx * dx + dy * dy <= rr * rr) return b;
    }
    return null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    final int act = e.getActionMasked();
    final int idx = e.getActionIndex();
    final int id = e.getPointerId(idx);
    switch (act) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        {
          float x = e.getX(idx), y = e.getY(idx);
          Btn b = hit(x, y);
          // A finger landing on a button that is already held gets no role at all. It does not
          // fall through to the stick or the camera.
          if (b != null && b.pointer < 0) {
            b.pointer = id;
            // A trigger pressed while no finger steers the camera also aims: dragging it turns
            // the camera.
            if ((b.bit == RT || b.bit == LT)
                && camPointer < 0
                && fireAimPointer < 0) {
              fireAimPointer = id;
              fireAimX = x;
              fireAimY = y;
              fireAimLast = e.getEventTime();
            }
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          } else if (b == null) {
            // Only one finger can be a tap candidate at a time. Further empty-space fingers go
            // straight to stick or camera, with no tap check.
            if (pendingPointer < 0) {
              pendingPointer = id;
              pendingX0 = x;
              pendingY0 = y;
              pendingDownAt = e.getEventTime();
            } else if (stickPointer < 0 && inStickZone(x, y)) {
              stickPointer = id;
              stickX0 = stickX = x;
              stickY0 = stickY = y;
            } else if (camPointer < 0 && !inStickZone(x, y)) {
              // Velocity starts at zero and is seeded from the touch-down point by the first
              // move, so the camera does not lurch.
              camPointer = id;
              camX = x;
              camY = y;
              camDx = camDy = 0f;
              camLast = e.getEventTime();
            }
          }
          break;
        }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        {
          // A cancel drops every finger, not only this one.
          if (act == MotionEvent.ACTION_CANCEL) {
            reset();
            break;
          }
          // A short press of empty space is a TAP -- not a stick drag, not a camera turn.
          if (id == pendingPointer) {
            pendingPointer = -1;
            // A tap is a release within 260 ms that never left the slop, since moving past the
            // slop clears pendingPointer. The size check keeps the division from dividing by zero.
            if (e.getEventTime() - pendingDownAt <= 260
                && getWidth() > 0
                && getHeight() > 0) {
              listener.onTap(e.getX(idx) / getWidth(), e.getY(idx) / getHeight());
            }
          }
          if (id == stickPointer) stickPointer = -1;
          if (id == camPointer) {
            camPointer = -1;
            // Lifting the camera finger centres the right stick at once.
            camDx = camDy = 0f;
          }
          if (id == fireAimPointer) {
            fireAimPointer = -1;
            if (camPointer < 0) { // a separate camera finger keeps its own velocity
              camDx = camDy = 0f;
            }
          }
          // A finger can hold at most one button, and releasing it frees that button.
          for (Btn b : btns) if (b.pointer == id) b.pointer = -1;
          break;
        }
      case MotionEvent.ACTION_MOVE:
        {
          // Traverse by pointer, not by action index, so every finger keeps its role through
          // multi-touch.
          float slop = tapSlop();
          for (int i = 0; i < e.getPointerCount(); i++) {
            int pid = e.getPointerId(i);
            float mx = e.getX(i), my = e.getY(i);
            if (pid == pendingPointer) {
              float ddx = mx - pendingX0, ddy = my - pendingY0;
              if (ddx * ddx + ddy * ddy < slop * slop) continue; // still a tap candidate
              pendingPointer = -1;
              // The zone is judged at the touch-down point, so a drag out of the zone still
              // becomes the stick.
              if (inStickZone(pendingX0, pendingY0) && stickPointer < 0) {
                // It went down inside the stick zone, so it steers from wherever it started.
                stickPointer = pid;
                stickX0 = pendingX0;
                stickY0 = pendingY0;
                stickX = mx;
                stickY = my;
              } else if (camPointer < 0) {
                camPointer = pid;
                camX = mx;
                camY = my;
                camDx = camDy = 0f;
                camLast = e.getEventTime();
                // A real camera finger takes aiming away from the trigger finger. The trigger
                // itself stays pressed.
                if (fireAimPointer >= 0) {
                  fireAimPointer = -1;
                }
              }
            } else if (pid == stickPointer) {
              stickX = mx;
              stickY = my;
            } else if (pid == camPointer) {
              // The 6 ms floor stops closely spaced events from spiking the velocity. The
              // 0.45/0.55 blend smooths it. 12 px in 8 ms is 1.5 px/ms, which from rest gives
              // camDx 0.825.
              float dt = Math.max(6, e.getEventTime() - camLast);
              float vx = (mx - camX) / dt, vy = (my - camY) / dt;
              camDx = camDx * 0.45f + vx * 0.55f;
              camDy = camDy * 0.45f + vy * 0.55f;
              camX = mx;
              camY = my;
              camLast = e.getEventTime();
            } else if (pid == fireAimPointer) {
              // The trigger finger steers only while no camera finger exists.
              if (camPointer < 0) {
                float dt = Math.max(6, e.getEventTime() - fireAimLast);
                float vx = (mx - fireAimX) / dt, vy = (my - fireAimY) / dt;
                camDx = camDx * 0.45f + vx * 0.55f;
                camDy = camDy * 0.45f + vy * 0.55f;
                fireAimX = mx;
                fireAimY = my;
                fireAimLast = e.getEventTime();
              }
            }
          }
          break;
        }
    }
    report();
    invalidate();
    return true;
  }

  void reset() {
    fireAimPointer = -1;
    pendingPointer = -1;
    stickPointer = camPointer = -1;
    camDx = camDy = 0f;
    for (Btn b : btns) b.pointer = -1;
    report();
    invalidate();
  }

  private static int clamp(float v) {
    // The range is symmetric, ±32767, so -32768 is never produced.
    return Math.max(-32767, Math.min(32767, Math.round(v)));
  }

  private void report() {
    int buttons = 0, lt = 0, rt = 0, lx = 0, ly = 0, rx = 0, ry = 0;
    for (Btn b : btns) {
      if (b.pointer >= 0) {
        if (b.bit == LT) lt = 255;
        else if (b.bit == RT) rt = 255;
        else buttons |= b.bit;
      }
    }
    if (stickPointer >= 0) {
      float r = stickRadius();
      // Deflection is measured in stick radii and clipped to the unit circle. At h=1080 the radius
      // is about 140 px, so a 70 px drag right gives lx near 16384.
      float dx = (stickX - stickX0) / r, dy = (stickY - stickY0) / r;
      float len = (float) Math.hypot(dx, dy);
      if (len > 1f) {
        dx /= len;
        dy /= len;
      }
      lx = clamp(dx * 32767);
      // Negated because screen y grows downward, so up is positive.
      ly = clamp(-dy * 32767);
    }
    if (camPointer >= 0 || fireAimPointer >= 0) {
      // camDx/Dy is px/ms; 0.85 px/ms reaches full deflection, with a linear response.
      rx = clamp(camDx / 0.85f * 32767);
      ry = clamp(-camDy / 0.85f * 32767);
    }
    // The listener hears only changes, so repeated moves with identical values send nothing.
    if (buttons != lastButtons
        || lt != lastLt
        || rt != lastRt
        || lx != lastLx
        || ly != lastLy
        || rx != lastRx
        || ry != lastRy) {
      lastButtons = buttons;
      lastLt = lt;
      lastRt = rt;
      lastLx = lx;
      lastLy = ly;
      lastRx = rx;
      lastRy = ry;
      listener.onPad(buttons, lt, rt, lx, ly, rx, ry);
    }
    // While a camera or aim finger has velocity, decay runs 35 ms later. Because decay calls
    // report(), this chains until the velocity snaps to zero.
    if ((camPointer >= 0 || fireAimPointer >= 0) && (camDx != 0f || camDy != 0f)) {
      removeCallbacks(decay);
      postDelayed(decay, 35);
    }
  }

  // While a camera or aiming finger rests, its velocity eases toward zero.
  private final Runnable decay =
      () -> {
        // Once every steering finger has lifted, the chain stops.
        if (camPointer < 0 && fireAimPointer < 0) return;
        camDx *= 0.55f;
        camDy *= 0.55f;
        // Snapping to zero ends the decay chain, since report() reschedules only nonzero velocity.
        // Starting from 1 px/ms, that takes about seven steps, roughly 250 ms.
        if (Math.abs(camDx) < 0.02f && Math.abs(camDy) < 0.02f) camDx = camDy = 0f;
        report();
      };

  @Override
  protected void onDraw(Canvas c) {
    final int h = getHeight();
    for (Btn b : btns) {
      boolean on = b.pointer >= 0;
      fill.setColor(
          on
              ? Color.argb(
                  165,
                  Color.red(b.color),
                  Color.green(b.color),
                  Color.blue(b.color))
              : 0x2EFFFFFF);
      c.drawCircle(b.cx, b.cy, b.r, fill);
      ring.setColor(
          Color.argb(
              on ? 235 : 125, // rings keep the button's colour, even at rest
              Color.red(b.color),
              Color.green(b.color),
              Color.blue(b.color)));
      c.drawCircle(b.cx, b.cy, b.r, ring);
      text.setColor(Color.argb(on ? 255 : 210, 255, 255, 255));
      // Labels longer than two characters, such as the translated trigger captions, get smaller
      // text.
      text.setTextSize(h * (b.label.length() > 2 ? 0.024f : 0.038f));
      // The baseline is shifted down by 0.36 of the text size so the label sits roughly centred in
      // the circle.
      c.drawText(b.label, b.cx, b.cy + text.getTextSize() * 0.36f, text);
    }
    if (stickPointer >= 0) {
      float r = stickRadius();
      fill.setColor(0x28FFFFFF);
      c.drawCircle(stickX0, stickY0, r, fill);
      ring.setColor(0x8CFFFFFF);
      c.drawCircle(stickX0, stickY0, r, ring);
      float dx = stickX - stickX0, dy = stickY - stickY0;
      float len = (float) Math.hypot(dx, dy);
      // The knob is clipped to the base circle, matching the clipping that report() applies to the
      // values.
      if (len > r) {
        dx = dx / len * r;
        dy = dy / len * r;
      }
      fill.setColor(0x96FFFFFF);
      c.drawCircle(stickX0 + dx, stickY0 + dy, r * 0.42f, fill);
    } else {
      // quiet hint of where the left stick lives; camera has no base to show, it starts from
      // wherever the finger first touches.
      float r = stickRadius() * 0.85f;
      // The hint sits at a fixed point scaled by height only. It does not mark where the stick
      // will appear.
      float cx = 0.25f * h, cy = 0.78f * h;
      ring.setColor(0x37FFFFFF);
      c.drawCircle(cx, cy, r, ring);
      fill.setColor(0x2DFFFFFF);
      c.drawCircle(cx, cy, r * 0.35f, fill);
    }
  }
}
