package ch.plum.fc2recomp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * A focusable view that takes the soft keyboard's input and replays it to the game as Windows
 * virtual-key presses.
 *
 *   <p>Each character the keyboard commits is looked up as a US-layout VK code, with shift where
 * the character needs it, and posted as a key down/up pair. An IME backspace becomes a VK_BACK
 * tap and the editor action or enter becomes a VK_RETURN tap.
 *
 *   <p>Typing is rate-limited: each key is held for HOLD_MS and successive keys start GAP_MS
 * apart, so the game sees every press and release.
 */
final class TextSink extends View {
  /** How long a character's key is held down. */
  static final long HOLD_MS = 40;

  /** Time from the start of one character's press to the start of the next. */
  static final long GAP_MS = 80;

  /** The game's key-injection entry point; each key is delivered at its scheduled time. */
  interface Keys {
    /** Deliver one Windows virtual key, pressed or released. */
    void key(int vk, boolean down);
  }

  private final Keys keys;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Uptime, in ms, at which the next key press may start. press() pushes it GAP_MS past each press
   * it schedules, so a burst of keys queues up one after another.
   */
  private long next;

  TextSink(Context context, Keys keys) {
    super(context);
    this.keys = keys;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /** Lets the soft keyboard attach to this view. */
  @Override
  public boolean onCheckIsTextEditor() {
    return true;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo out) {
    // Plain text without suggestions or correction.
    out.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    // No fullscreen extract editor covering the game; the action key reads "done".
    out.imeOptions =
        EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_ACTION_DONE;
    // With fullEditor false the connection keeps no editable text. Every edit is turned into key
    // presses right away.
    return new BaseInputConnection(this, false) {
      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        for (int i = 0; i < text.length(); i++) {
          type(text.charAt(i));
        }
        return true;
      }

      @Override
      public boolean deleteSurroundingText(int before, int after) {
        // A delete with before 0 still sends one backspace. Deleting 3 characters sends three
        // VK_BACK taps, 80 ms apart.
        for (int i = 0; i < Math.max(1, before); i++) tap(8); // VK_BACK
        return true;
      }

      @Override
      public boolean performEditorAction(int action) {
        tap(13); // VK_RETURN
        return true;
      }

      @Override
      public boolean sendKeyEvent(KeyEvent event) {
        // Only key-down events act, because tap() sends its own down and up. The matching up
        // events are swallowed so nothing is typed twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
          tap(8); // VK_BACK
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          tap(13); // VK_RETURN
        } else if (event.getUnicodeChar() != 0) {
          type((char) event.getUnicodeChar());
        }
        return true;
      }
    };
  }

  private void at(long t, int vk, boolean down) {
    // postAtTime uses the uptimeMillis clock, the same clock press() reads, and keys are delivered
    // on the main thread.
    handler.postAtTime(() -> keys.key(vk, down), t);
  }

  // Spaced future events rather than sleeping on the calling thread.
  private void press(int vk, boolean shift) {
    // When idle, the press starts now. During a burst it starts after the previous key. Three
    // characters committed at uptime 1000 start at 1000, 1080 and 1160.
    long t = Math.max(SystemClock.uptimeMillis(), next);
    if (shift) at(t, 16, true); // VK_SHIFT
    // The key goes down a few milliseconds after SHIFT so the two do not share a timestamp.
    at(t + 5, vk, true);
    at(t + 5 + HOLD_MS, vk, false);
    // SHIFT is released 5 ms after the key, so the key's release is still shifted.
    if (shift) at(t + 10 + HOLD_MS, 16, false); // VK_SHIFT
    next = t + GAP_MS;
  }

  private void tap(int vk) {
    press(vk, false);
  }

  /**
   * Types one character as its US-layout virtual key: letters, digits, space, '-', '_' and '.'.
   * Other characters are dropped.
   */
  private void type(char ch) {
    int vk = 0;
    boolean shift = false;
    if (ch >= 'a' && ch <= 'z') {
      // Letter VK codes are the uppercase ASCII codes, so 'a' sends 'A' without shift.
      vk = ch - 'a' + 'A';
    } else if (ch >= 'A' && ch <= 'Z') {
      vk = ch;
      shift = true;
    } else if (ch >= '0' && ch <= '9') {
      vk = ch;
    } else if (ch == ' ') {
      vk = 32; // VK_SPACE
    } else if (ch == '-') {
      vk = 189; // VK_OEM_MINUS
    } else if (ch == '_') {
      vk = 189; // VK_OEM_MINUS
      shift = true;
    } else if (ch == '.') {
      vk = 190; // VK_OEM_PERIOD
    }
    if (vk == 0) return;
    press(vk, shift);
  }

  /** Show the keyboard, or hide it. */
  void toggle() {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) return;
    // Hide only when this view holds focus and the IME is attached to it. In any other state the
    // keyboard is shown.
    if (isFocused() && imm.isActive(this)) {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      clearFocus();
    } else {
      requestFocus();
      imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }
  }
}
