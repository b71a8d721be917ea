/*
 * Starts the game with a ScreenHolder as its display, lets the game's own render thread draw, and
 * reads pixels from the posted frames. Mid-splash it expects the splash background, the logo and
 * white loading text. Later it expects the game title, no sooner than 3 s after start. Last, it
 * draws the current screen directly on a portrait canvas, which must show black with text.
 */
package de.lorletix.streetpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the game started as the phone starts it, drawn by its own render thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest
{
  static final int LIGHT_BLUE = Color.rgb(168, 203, 255), LOGO = Color.rgb(240, 120, 0), TITLE = Color.rgb(20, 40, 110);

  @Test
  public void startShowsLoadingSplashForThreeSecondsThenTheGame() throws Exception
  {
    GameTestBase.freshGame();
    ScreenHolder t_screen = new ScreenHolder(1280, 720);
    ActivityController<StreetPilot> t_phone = Robolectric.buildActivity(StreetPilot.class).create();
    StreetPilot t_game = t_phone.get();
    t_game._renderView._holder = t_screen;
    long t_start = System.currentTimeMillis();
    t_phone.start().resume();

    // The window is fullscreen, and the activity is declared landscape.
    assertTrue((t_game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                 t_game.getPackageManager().getActivityInfo(t_game.getComponentName(), 0).screenOrientation);

    // At 1.5 s the splash is still shown.
    Thread.sleep(1500);
    assertEquals(LIGHT_BLUE, t_screen.pixel(20, 20));
    assertEquals(LOGO, t_screen.pixel(640, 360));
    // Holding the lock keeps the render thread from posting while the row is scanned.
    t_screen._lock.lock();
    try
    {
      assertTrue(hasText(t_screen._bitmap, 480, 800, 576));
    }
    finally
    {
      t_screen._lock.unlock();
    }

    // Polls every 20 ms for the title colour and gives up after 15 s.
    while(t_screen.pixel(210, 90) != TITLE && System.currentTimeMillis() - t_start < 15000)
      Thread.sleep(20);
    assertEquals(TITLE, t_screen.pixel(210, 90));
    assertTrue(System.currentTimeMillis() - t_start >= 3000);
    // Pauses the activity before drawing the current screen by hand.
    t_phone.pause();

    Bitmap t_portrait = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    t_game.getCurrentScreen().present(new Canvas(t_portrait), 25);
    assertEquals(Color.BLACK, t_portrait.getPixel(360, 640));
    assertTrue(hasText(t_portrait, 180, 540, 1024));
  }

  /** True when white text is drawn on the row just above the baseline p_y. */
  static boolean hasText(Bitmap p_bitmap, int p_fromX, int p_toX, int p_y)
  {
    // Scans the row 8 px above p_y for an exactly white pixel.
    for(int t_x = p_fromX; t_x < p_toX; t_x++)
      if(p_bitmap.getPixel(t_x, p_y - 8) == Color.WHITE)
        return true;
    return false;
  }
}
