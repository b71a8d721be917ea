package de.lorletix.streetpilot;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * StreetPilot created by Robolectric, past its splash, on a 1280 x 720 canvas. Frames run update
 * and present as the render loop does; touches go to the RenderView. The game's singletons and
 * statics start anew for every test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase
{
  // button centres on 1280 x 720
  static final int[] PLAY = {1190, 90}, BIN = {1190, 210}, CAR = {90, 630}, CAR_DEL = {240, 630}, STREET_DEL = {1190, 630};

  ActivityController<StreetPilot> _phone;
  StreetPilot _game;
  SurfaceScreen _screen;
  GameSurface _surface;
  VehicleFactory _factory;
  final Bitmap _bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
  final Canvas _canvas = new Canvas(_bitmap);

  /** The game's singletons and statics as at a first start. */
  static void freshGame()
  {
    GameSurface._instance = null;
    VehicleFactory._instance = null;
    RenderView._speed = RenderView.SPEED.max;
  }

  @Before
  public void startGame()
  {
    freshGame();
    _phone = Robolectric.buildActivity(StreetPilot.class).create().start();
    _game = _phone.get();
    _screen = (SurfaceScreen) _game.getCurrentScreen();
    _surface = GameSurface.getInstance();
    _factory = VehicleFactory.getInstance();
    // the splash's 3 s have passed; present loads the images
    _screen._screenStartTime = System.currentTimeMillis() - _screen.MIN_SPLASH_TIME;
    for(int t_frame = 0; t_frame < 100 && _surface._scale == 0; t_frame++)
      frame();
    frame();
  }

  void frame()
  {
    _screen.update(25);
    _screen.present(_canvas, 25);
  }

  void frames(int p_count)
  {
    for(int t_frame = 0; t_frame < p_count; t_frame++)
      frame();
  }

  void tap(int[] p_at)
  {
    PlayStreetPilot.swipe(_game._renderView, p_at[0], p_at[1], p_at[0], p_at[1]);
    frame();
  }

  void tapCell(int p_i, int p_j)
  {
    Point t_middle = _surface._surface[p_i][p_j]._middlePoint;
    tap(new int[] {t_middle.x, t_middle.y});
  }

  /** Taps the cells, given as i,j pairs, in the current edit mode. */
  void tapCells(int... p_cells)
  {
    for(int t_c = 0; t_c < p_cells.length; t_c += 2)
      tapCell(p_cells[t_c], p_cells[t_c + 1]);
  }

  void assertColor(int p_rgb, int p_x, int p_y)
  {
    int t_pixel = _bitmap.getPixel(p_x, p_y);
    assertTrue(String.format("pixel %d,%d is %06x, not %06x", p_x, p_y, t_pixel & 0xffffff, p_rgb & 0xffffff),
               Math.abs(Color.red(t_pixel) - Color.red(p_rgb)) + Math.abs(Color.green(t_pixel) - Color.green(p_rgb))
               + Math.abs(Color.blue(t_pixel) - Color.blue(p_rgb)) < 24);
  }
}
