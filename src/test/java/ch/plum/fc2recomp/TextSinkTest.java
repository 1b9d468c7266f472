/*
 * Checks how TextSink turns input-connection calls into virtual key presses. The sink's key
 * callback appends a "vk down" string to keys for each event. typed() runs one second of looper
 * time so that every paced press and release has fired before the list is read.
 */
package ch.plum.fc2recomp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The typing rules the keyboard job rests on. */
@RunWith(RobolectricTestRunner.class)
public class TextSinkTest {
  private final List<String> keys = new ArrayList<>();
  private InputConnection ic;

  @Before
  public void setUp() {
    TextSink sink =
        new TextSink(RuntimeEnvironment.getApplication(), (vk, down) -> keys.add(vk + " " + down));
    ic = sink.onCreateInputConnection(new EditorInfo());
  }

  private List<String> typed() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return keys;
  }

  @Test
  public void charactersOutsideTheMapAreDroppedAndUnderscoreIsShiftedMinus() {
    ic.commitText("é!_", 1);
    // 'é' and '!' produce nothing at all, while '_' becomes shift (16) wrapped around minus (189).
    assertEquals(List.of("16 true", "189 true", "189 false", "16 false"), typed());
  }

  @Test
  public void emptyDeleteIsStillOneBackspace() {
    ic.deleteSurroundingText(0, 0);
    // Even a zero-length delete yields one backspace press and release.
    assertEquals(List.of("8 true", "8 false"), typed());
  }

  @Test
  public void keyUpEventsAreIgnored() {
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    // Only key-down events become a press and release, so the Enter up and the lone A up add
    // nothing.
    assertEquals(List.of("13 true", "13 false"), typed());
  }
}
