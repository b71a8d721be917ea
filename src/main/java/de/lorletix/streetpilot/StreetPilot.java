/*
 * Adds nothing to Game; it is the concrete activity subclass.
 */
package de.lorletix.streetpilot;

public class StreetPilot extends Game
{
}
