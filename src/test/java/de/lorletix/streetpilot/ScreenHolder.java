// Stand-in for the phone's display (test code): see the class comment and README.md.
package de.lorletix.streetpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The phone's display for RenderView: a valid surface whose canvas draws on a bitmap. Like a real
 * holder, lockCanvas holds the surface until unlockCanvasAndPost, so a shot never sees half a
 * frame.
 */
public class ScreenHolder implements SurfaceHolder
{
  final Bitmap _bitmap;
  final ReentrantLock _lock = new ReentrantLock();
  int _frames;
  final Surface _surface = new Surface()
  {
    @Override
    public boolean isValid() { return true; }
  };

  public ScreenHolder(int p_width, int p_height)
  {
    _bitmap = Bitmap.createBitmap(p_width, p_height, Bitmap.Config.ARGB_8888);
  }

  /** Saves the last posted frame as PNG. */
  public void shot(String p_file) throws Exception
  {
    _lock.lock();
    try(FileOutputStream t_out = new FileOutputStream(p_file))
    {
      _bitmap.compress(Bitmap.CompressFormat.PNG, 100, t_out);
    }
    finally
    {
      _lock.unlock();
    }
  }

  /** Waits until the render thread has posted p_count more frames. */
  public synchronized void waitFrames(int p_count) throws InterruptedException
  {
    for(int t_until = _frames + p_count; _frames < t_until; )
      wait();
  }

  /** Colour of one pixel of the last posted frame. */
  public int pixel(int p_x, int p_y)
  {
    _lock.lock();
    try
    {
      return _bitmap.getPixel(p_x, p_y);
    }
    finally
    {
      _lock.unlock();
    }
  }

  @Override
  public Canvas lockCanvas()
  {
    _lock.lock();
    return new Canvas(_bitmap);
  }

  @Override
  public Canvas lockCanvas(Rect p_dirty) { return lockCanvas(); }

  @Override
  public void unlockCanvasAndPost(Canvas p_canvas)
  {
    synchronized(this)
    {
      _frames++;
      notifyAll();
    }
    _lock.unlock();
  }

  @Override
  public Surface getSurface() { return _surface; }

  @Override
  public Rect getSurfaceFrame() { return new Rect(0, 0, _bitmap.getWidth(), _bitmap.getHeight()); }

  @Override
  public void addCallback(Callback p_callback) {}

  @Override
  public void removeCallback(Callback p_callback) {}

  @Override
  public boolean isCreating() { return false; }

  @Override
  public void setType(int p_type) {}

  @Override
  public void setFixedSize(int p_width, int p_height) {}

  @Override
  public void setSizeFromLayout() {}

  @Override
  public void setFormat(int p_format) {}

  @Override
  public void setKeepScreenOn(boolean p_screenOn) {}
}
