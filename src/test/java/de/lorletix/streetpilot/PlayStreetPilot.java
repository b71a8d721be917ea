// Stand-in for the phone (test code): starts the game under Robolectric; see README.md.
package de.lorletix.streetpilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the phone's part for StreetPilot. Robolectric creates the activity, ScreenHolder
 * gives its RenderView a landscape display, and the player's gestures are read from the file
 * that -Dgestures names, one a line, and delivered to the RenderView as touches.
 * mvn -q test -Dtest=PlayStreetPilot -Dgestures=FILE [-Dshot=PNG] [-Dwidth=1280 -Dheight=720]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayStreetPilot
{
  @Test
  public void play() throws Exception
  {
    // The display size comes from -Dwidth and -Dheight, 1280 x 720 by default.
    ScreenHolder t_screen = new ScreenHolder(Integer.getInteger("width", 1280), Integer.getInteger("height", 720));
    ActivityController<StreetPilot> t_phone = Robolectric.buildActivity(StreetPilot.class).create();
    StreetPilot t_game = t_phone.get();
    // The holder goes in after create and before start and resume, so the RenderView draws into
    // t_screen's bitmap.
    t_game._renderView._holder = t_screen;
    t_phone.start().resume();

    Dialog t_shown = null;
    String t_gestures = System.getProperty("gestures");
    // Without -Dgestures no line plays, and only the final shot is saved.
    for(String t_line : t_gestures == null ? new String[0] : Files.readAllLines(Paths.get(t_gestures)).toArray(new String[0]))
    {
      String[] t_word = t_line.trim().split("\\s+");
      // A blank line splits into one empty word and is skipped, as is any line starting with #.
      if(t_word[0].isEmpty() || t_word[0].startsWith("#"))
        continue;
      System.out.println("> " + t_line.trim());
      View t_view = t_game._renderView;
      switch(t_word[0])
      {
        // A tap is a swipe whose two ends match; spread and pinch move two fingers around the
        // screen centre, from 100 to 300 px out or from 300 to 100 px back.
        case "tap":   swipe(t_view, i(t_word[1]), i(t_word[2]), i(t_word[1]), i(t_word[2])); break;
        case "swipe": swipe(t_view, i(t_word[1]), i(t_word[2]), i(t_word[3]), i(t_word[4])); break;
        case "spread": fingers(t_view, t_screen._bitmap.getWidth() / 2, t_screen._bitmap.getHeight() / 2, 100, 300); break;
        case "pinch":  fingers(t_view, t_screen._bitmap.getWidth() / 2, t_screen._bitmap.getHeight() / 2, 300, 100); break;
        // wait takes milliseconds; shot saves the bitmap while holding the holder's lock.
        case "wait":  Thread.sleep(Long.parseLong(t_word[1])); break;
        case "shot":  t_screen.shot(t_word[1]); break;
        // dialog presses the latest dialog's positive button for yes and its negative button for
        // any other word.
        case "dialog":
          ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(t_word[1].equals("yes")
            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
          break;
        // Any other gesture word stops the run and names the line.
        default: throw new IllegalArgumentException("unknown gesture: " + t_line);
      }
      // Runs the work queued on the main looper before going on.
      shadowOf(Looper.getMainLooper()).idle();
      // One whole frame begins after the gesture before the next line plays, as with a finger.
      if(!t_word[0].equals("wait") && !t_word[0].equals("shot"))
        t_screen.waitFrames(2);

      // Each dialog is printed once, when it first shows; t_shown keeps it by identity.
      Dialog t_dialog = ShadowDialog.getLatestDialog();
      if(t_dialog != null && t_dialog.isShowing() && t_dialog != t_shown)
      {
        t_shown = t_dialog;
        AlertDialog t_alert = (AlertDialog) t_dialog;
        System.out.println("  dialog: " + ((TextView) t_alert.findViewById(R.id.texttoast)).getText()
                           + " [" + t_alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                           + "] [" + t_alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
      }
    }

    // Pauses the activity before the final shot, which is saved to -Dshot or to target/screen.png.
    t_phone.pause();
    String t_shot = System.getProperty("shot", "target/screen.png");
    t_screen.shot(t_shot);
    System.out.println("screen saved to " + t_shot);
  }

  static int i(String p_number) { return Integer.parseInt(p_number); }

  /** One finger down at (x1,y1), moved in steps to (x2,y2) and lifted there; a tap if both match. */
  static void swipe(View p_view, int p_x1, int p_y1, int p_x2, int p_y2)
  {
    // All events share one down time; five moves follow 10 ms apart, and the lift comes at 60 ms.
    // For example, x from 900 to 600 passes 840, 780, 720, 660 and 600.
    long t_down = SystemClock.uptimeMillis();
    p_view.dispatchTouchEvent(MotionEvent.obtain(t_down, t_down, MotionEvent.ACTION_DOWN, p_x1, p_y1, 0));
    for(int t_step = 1; t_step <= 5; t_step++)
      p_view.dispatchTouchEvent(MotionEvent.obtain(t_down, t_down + t_step * 10, MotionEvent.ACTION_MOVE,
        p_x1 + (p_x2 - p_x1) * t_step / 5, p_y1 + (p_y2 - p_y1) * t_step / 5, 0));
    p_view.dispatchTouchEvent(MotionEvent.obtain(t_down, t_down + 60, MotionEvent.ACTION_UP, p_x2, p_y2, 0));
  }

  /** Two fingers around (cx,cy), each p_from px from it, moved in ten steps to p_to px. */
  static void fingers(View p_view, int t_cx, int t_cy, int p_from, int p_to)
  {
    // The second finger comes down 10 ms after the first, with pointer index 1 shifted into the
    // action; ten moves follow 20 ms apart, then finger 1 lifts at 240 ms and finger 0 at 250 ms.
    long t_down = SystemClock.uptimeMillis();
    p_view.dispatchTouchEvent(two(t_down, 0, MotionEvent.ACTION_DOWN, 1, t_cx, t_cy, p_from));
    p_view.dispatchTouchEvent(two(t_down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, t_cx, t_cy, p_from));
    // The fingers sit twice the distance apart, so a spread goes from 200 to 600 px.
    for(int t_step = 1; t_step <= 10; t_step++)
      p_view.dispatchTouchEvent(two(t_down, 10 + t_step * 20, MotionEvent.ACTION_MOVE, 2, t_cx, t_cy, p_from + (p_to - p_from) * t_step / 10));
    p_view.dispatchTouchEvent(two(t_down, 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, t_cx, t_cy, p_to));
    // The last event carries one pointer, so only finger 0 is left to lift.
    p_view.dispatchTouchEvent(two(t_down, 250, MotionEvent.ACTION_UP, 1, t_cx, t_cy, p_to));
  }

  private static MotionEvent two(long p_down, long p_after, int p_action, int p_count, int p_cx, int p_cy, int p_dist)
  {
    // Builds an event of p_count fingers with ids from 0, finger 0 p_dist left of the centre and
    // finger 1 p_dist right of it, both on the centre's row.
    MotionEvent.PointerProperties[] t_props = new MotionEvent.PointerProperties[p_count];
    MotionEvent.PointerCoords[] t_coords = new MotionEvent.PointerCoords[p_count];
    for(int t_p = 0; t_p < p_count; t_p++)
    {
      t_props[t_p] = new MotionEvent.PointerProperties();
      t_props[t_p].id = t_p;
      t_props[t_p].toolType = MotionEvent.TOOL_TYPE_FINGER;
      t_coords[t_p] = new MotionEvent.PointerCoords();
      t_coords[t_p].x = p_cx + (t_p == 0 ? -p_dist : p_dist);
      t_coords[t_p].y = p_cy;
      t_coords[t_p].pressure = 1;
      t_coords[t_p].size = 1;
    }
    return MotionEvent.obtain(p_down, p_down + p_after, p_action, p_count, t_props, t_coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }
}
