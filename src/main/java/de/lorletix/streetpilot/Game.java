/*
 * Runs the game as a full-screen activity: onCreate gets the GameSurface instance for MATRIX_SIZE,
 * creates the RenderView and a SurfaceScreen, and shows the view. onResume and onPause start and
 * stop the view's render thread together with the screen. The render thread reads the active
 * screen through getCurrentScreen on every frame, so a setScreen call changes what is updated and
 * drawn from the next frame on.
 */
package de.lorletix.streetpilot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class Game extends  Activity implements IGame
{
  static final int MATRIX_SIZE = 11;

  GameSurface _gameSurface = null;
  RenderView _renderView;
  Screen _screen;


    @SuppressLint("NewApi")
    @Override
  protected void onCreate(Bundle p_savedInstanceState)
  {
    super.onCreate(p_savedInstanceState);

    // Before API 16 the window flag hides the status bar; from 16 on the decor view's UI flag does
    // it and the action bar is hidden as well.
    if(Build.VERSION.SDK_INT < 16)
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
    else
    {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

      ActionBar t_actionBar = getActionBar();
      if(t_actionBar != null)
      {
        t_actionBar.hide();
      }
    }
    
    // Title removal must come before content is set, so this stays above setContentView; a failure
    // is only logged and creation goes on.
    try
    {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    catch(Exception exc)
    {
      Log.d("StreetPilot", "" + exc);
    }
    
		_gameSurface = GameSurface.getInstance(MATRIX_SIZE);

    _renderView = new RenderView(this, this);
    _screen = new SurfaceScreen(this);
    setContentView(_renderView);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu p_menu)
  {
    return false;
  }

	@Override
	public void setScreen(Screen p_screen)
	{
		_screen = p_screen;		
	}

	@Override
	public Screen getCurrentScreen()
	{
		return _screen;
	}

	@Override
	public Screen getStartScreen()
	{
		return null;
	}
  
  @Override
  public void onResume()
  {
    super.onResume();

    _renderView.resume();
    _screen.resume();

    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    // Joining the render thread first means no frame is updated or drawn while the screen pauses.
    _renderView.pause();
    _screen.pause();
  }
}
