/*
 * Lets the render loop and screens read and swap the active Screen; Game implements it.
 */
package de.lorletix.streetpilot;

public interface IGame
{
	public void setScreen(Screen screen);
	public Screen getCurrentScreen();
	public Screen getStartScreen();
}
