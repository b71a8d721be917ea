/*
 * Holds the state of one car on the street grid: its cell, its sub-position inside that cell, the
 * pending target cell and sub-position, and progress toward it. The constructor fixes the drive
 * type and init picks colour and speed; nextCellReached completes a move, and isNextPartOfRoute
 * defers to the route for routed cars.
 */
package de.lorletix.streetpilot;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;

public class Vehicle {

	static final int PROGRESS_INC  = 10;
	static final int PROGRESS_INC2 = 5;
	static final int PROGRESS_MAX  = 100;

	enum DRIVE_TYPE {
		RANDOM,
		ROUTED
	}
	
	enum DRIVE_DIR {
		NORTH,
		EAST,
		SOUTH,
		WEST
	}
	
	DRIVE_TYPE _driveType  = DRIVE_TYPE.ROUTED;
	DRIVE_DIR  _driveDir   = DRIVE_DIR.SOUTH;
	/**
	 * Null until set elsewhere; nextCellReached and the factory's occupancy checks dereference it
	 * without a null check.
	 */
	Point      _currentCell      = null;
	Point	   _innerCellPos     = new Point(0,0);
	Point      _nextCell         = null;
	Point	   _nextInnerCellPos = new Point(0,0);
	int		   _progress 	     = 0;
	int		   _collitionWaitCicle = 0;
	int		   _color = Color.WHITE;
	int		   _speed = 1; // 1 or 2
	LightingColorFilter _colorFilter = null;
	
	GameSurface.Route	_route;
	
	public Vehicle() {
		this._route = null;
		
		init();
	}
	
	public Vehicle(DRIVE_TYPE dt) {
		this._driveType = dt;
		this._route     = null;
		
		if (dt == DRIVE_TYPE.RANDOM) {
			// (int)(Math.random() * 2) yields 0 or 1, so a random vehicle starts in one of four
			// sub-positions.
			_innerCellPos.x = (int) (Math.random() * 2);
			_innerCellPos.y = (int) (Math.random() * 2);
		}
		init();
	}
	
	private void init() {
		if (_driveType == DRIVE_TYPE.RANDOM) {
			// Picks hue 1 to 7; a strong channel is (int)(random * 55) + 200, i.e. 200 to 254, a
			// weak one is 50 to 149, and in cases 1 to 3 the third channel is 150 minus a weak
			// one, so 1 to 100.
			int colorType = (int) (Math.random() * 7) + 1;
			int red   = 0;
			int green = 0;
			int blue  = 0;
			
			switch (colorType) {
			case 1: // red
				red   = (int) (Math.random() * (255 - 200)) + 200;
				green = (int) (Math.random() * 100) + 50;
				blue = 150 - green;        
				break;
			case 2: // green
				green   = (int) (Math.random() * (255 - 200)) + 200;
				red     = (int) (Math.random() * 100) + 50;
				blue    = 150 - red;
				break;
			case 3: // blue
				red     = (int) (Math.random() * 100) + 50;
				green   = 150 - red;
				blue    = (int) (Math.random() * (255 - 200)) + 200;
				break;
			case 4: // yellow
				red     = (int) (Math.random() * (255 - 200)) + 200;
				green   = (int) (Math.random() * (255 - 200)) + 200;
				blue    = (int) (Math.random() * 100) + 50;
				break;
			case 5: // purple
				red     = (int) (Math.random() * (255 - 200)) + 200;
				blue    = (int) (Math.random() * (255 - 200)) + 200;
				green   = (int) (Math.random() * 100) + 50;
				break;
			case 6: // cyan
				blue    = (int) (Math.random() * (255 - 200)) + 200;
				green   = (int) (Math.random() * (255 - 200)) + 200;
				red     = (int) (Math.random() * 100) + 50;
				
				break;
			case 7: // white
				blue    = (int) (Math.random() * (255 - 200)) + 200;
				red     = (int) (Math.random() * (255 - 200)) + 200;
				green   = (int) (Math.random() * (255 - 200)) + 200;
				break;
			}
			
			if (red + green + blue < 200) {
				red   = (int) (red * 1.2f);
				green = (int) (green * 1.2f);
				blue  = (int) (blue * 1.2f);
			}
			
			if (red   >= 256) red   = 255;
			if (green >= 256) green = 255;
			if (blue  >= 256) blue  = 255;
	
			this._color = Color.argb(255, red, green, blue);
		} else {
			this._color = Color.BLUE;
		}
		
		// Yields 0 or 1 with equal chance, so about half of the vehicles get speed 2.
		int speed = (int) (Math.random() * 2);
		if (speed == 1) {
			this._speed = 2;
		}
		
	}
	
	/**
	 * Copies coordinates into the existing points, then nulls _nextCell and resets _progress so
	 * the next move can be planned; both cells must be non-null.
	 */
	public void nextCellReached() {
		this._currentCell.x = this._nextCell.x;
		this._currentCell.y = this._nextCell.y;
		this._innerCellPos.x = this._nextInnerCellPos.x;
		this._innerCellPos.y = this._nextInnerCellPos.y;
		this._nextCell = null;
		this._progress = 0;
	}
	
	/**
	 * Returns false for random vehicles and for routed ones without a route; otherwise the route
	 * decides from the current cell.
	 */
	public boolean isNextPartOfRoute(int x, int y) {
		if (this._driveType != DRIVE_TYPE.ROUTED) return false;
		if (this._route == null) return false;
		
		return this._route.isNextPartOfRoute(this._currentCell.x, this._currentCell.y, x, y);
	}
	
}
