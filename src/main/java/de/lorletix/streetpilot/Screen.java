/*
 * Base for game screens: RenderView calls update and then present on each frame with the elapsed
 * milliseconds, and Game forwards its pause and resume.
 */
package de.lorletix.streetpilot;

import android.graphics.Canvas;

public abstract class Screen
{
  protected final IGame game;


	public Screen(IGame game)
	{
		this.game = game;
	}

	public abstract void update(float deltaTime);

	public abstract void present(Canvas canvas, float p_deltaTime);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();
}
