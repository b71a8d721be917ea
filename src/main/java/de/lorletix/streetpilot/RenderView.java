/*
 * Draws the game on its own thread: each pass waits for a valid surface, keeps frames at least
 * MIN_FRAME_DUR ms apart, then updates and presents the game's current screen on a locked canvas.
 * resume starts a fresh thread and pause stops and joins it, so the two calls must alternate;
 * _speed is static, and run checks only its pause value.
 */
package de.lorletix.streetpilot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RenderView extends SurfaceView implements Runnable
{
  enum SPEED
  {
    pause,
    low,
    medium,
    high,
    max;
  };

  static SPEED _speed = SPEED.max;
  static int MIN_FRAME_DUR = 25;

  Thread _renderThread;
  /**
   * Volatile so the render thread sees the false written by pause on the UI thread.
   */
  volatile boolean _running = false;
  SurfaceHolder _holder;
  Game _game;


  public RenderView(Context p_context, Game p_game)
  {
    super(p_context);

    _game = p_game;
    _holder = getHolder();
  }


// Runnable
  @Override
  public void run()
  {
    long t_frameDur = System.nanoTime();
    Canvas t_canvas;

    while(_running)
    {
      if(!_holder.getSurface().isValid())			// Check valid surfaceholder
        continue;

      if(_speed == SPEED.pause)
      {
        try
        {
          Thread.sleep(100);
        }
        catch(Exception exc) {}
      }

      // Elapsed milliseconds since the last frame start. For example, 10,000,000 ns gives 10.0, so
      // the loop sleeps 15 ms, and update then receives about 25.0.
      float t_deltaTime = (System.nanoTime() - t_frameDur) / 1000000.0f;

      if(t_deltaTime < MIN_FRAME_DUR)
      {													// Check framedur > min
        try
        {
          Thread.sleep(MIN_FRAME_DUR - (long)t_deltaTime);
        }
        catch(Exception ex) {}
        t_deltaTime = (System.nanoTime() - t_frameDur) / 1000000.0f;
      }

      // Taken after the sleep, so the sleep counts toward this frame's delta and not the next.
      t_frameDur = System.nanoTime();

      t_canvas = _holder.lockCanvas();

      _game.getCurrentScreen().update(t_deltaTime);
      _game.getCurrentScreen().present(t_canvas, t_deltaTime);

      _holder.unlockCanvasAndPost(t_canvas);
    }	// while running
  }


  public void resume()
  {
    _running = true;

    _renderThread = new Thread(this);
    _renderThread.start();
  }

  public void pause()
  {
    _running = false;

    // Retries the join after any interruption, so pause returns only once the loop has ended.
    while(true)
    {
      try
      {
        _renderThread.join();
        break;
      }
      catch(InterruptedException exc) {}
    }
  }
}
