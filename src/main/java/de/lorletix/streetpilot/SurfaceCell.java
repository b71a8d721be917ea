package de.lorletix.streetpilot;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One grid cell. It is either ground or a street piece, and holds a traffic light state and up to
 * four vehicles in a 2 by 2 slot grid.
 */
public class SurfaceCell
{
  enum CELL_TYPE
	{
		GROUND,
		STREET;
	};

  enum STREET_TYPE
	{
		STRAIGTH,
		CORNER,
		BRANCH,
		CROSS;
	};

  enum STREET_ORIENT
	{
		NORTH,
		EAST,
		SOUTH,
		WEST;
	};

  enum CROSS_MODE
	{
		NEUTRAL,
		HORIZONTAL,
		VERTICAL;
	};



  CELL_TYPE _cellType = CELL_TYPE.GROUND;
  STREET_TYPE _streetType = STREET_TYPE.STRAIGTH;
  /**
   * reset restores these defaults, except _middlePoint.
   */
  STREET_ORIENT _streetOrient = STREET_ORIENT.NORTH;

  Point _middlePoint = new Point(0, 0);
	Bitmap _surfaceBitmap = null;									// Bitmap for surface/sphere

	CROSS_MODE _trafficMode = CROSS_MODE.NEUTRAL;	// Traffic for cross crossing
	boolean	_trafficLight = true;								// Street light state
	int	_trafficProgress = -1;									// J/+N-Prog. for light changing
	boolean _trafficStateChange = true;						// T if vehicle onto street
	/**
	 * Indexed [x][y], each from 0 to 1. The slots start as null, meaning empty.
	 */
	Vehicle	[][] _vehicles =
		new Vehicle[2][2];		// Vehicles on the cells

  final static int PROGRESS_INC = 1;
  final static int PROGRESS_MAX = 1000;


  public SurfaceCell() { init(); }
	public SurfaceCell(CELL_TYPE p_cellType) { _cellType = p_cellType; init();}
	public SurfaceCell(CELL_TYPE p_cellType, STREET_TYPE p_streetType,
                      STREET_ORIENT p_streetOrient)
	{
		_cellType = p_cellType;
		_streetType = p_streetType;
		_streetOrient = p_streetOrient;

		init();
	}



	public boolean     isHorizontalStreet()
  {
    // Only straight pieces count. Corners, branches and crosses are neither horizontal nor
    // vertical.
    return (_cellType == CELL_TYPE.STREET && _streetType == STREET_TYPE.STRAIGTH
           && (_streetOrient == STREET_ORIENT.EAST || _streetOrient == STREET_ORIENT.WEST));
  }

  public boolean     isVerticalStreet()
  {
    return (_cellType == CELL_TYPE.STREET && _streetType == STREET_TYPE.STRAIGTH
            && (_streetOrient == STREET_ORIENT.NORTH || _streetOrient == STREET_ORIENT.SOUTH));
  }

	// Fahrzeug plazieren
  public void addVehicle(Vehicle p_vehicle, Point p_pos)
	{
    // A coordinate outside 0 to 1 throws ArrayIndexOutOfBoundsException. An occupied slot is
    // overwritten without notice.
    _vehicles[p_pos.x][p_pos.y] = p_vehicle;
	}

	// Fahrzeug vom Feld entfernen
  public void removeVehicle(Point p_pos)
	{
    _vehicles[p_pos.x][p_pos.y] = null;
	}

	// Entfernt alle Autos von diesem Feld
	public void removeAllVehicle()
	{
		_vehicles[0][0] = null;
		_vehicles[0][1] = null;
		_vehicles[1][0] = null;
		_vehicles[1][1] = null;
	}

	/**
	 * Returns the cell to ground with default traffic state and empties all four vehicle slots.
	 * _middlePoint is left unchanged.
	 */
	public void reset()
	{
		_cellType = CELL_TYPE.GROUND;
		_streetType = STREET_TYPE.STRAIGTH;
		_streetOrient = STREET_ORIENT.NORTH;
		_surfaceBitmap = null;

		_trafficMode = CROSS_MODE.NEUTRAL;	// Traffic for cross crossing
		_trafficLight = true;								// Street light state
		_trafficProgress = -1;							// J/+N-Prog. for light changing
		_trafficStateChange = true;					// T if vehicle onto street

		removeAllVehicle();
	}


	private void init()
	{
	}
}
