/*
 * Runs an editable isometric street-and-traffic screen: the player lays or removes street cells,
 * places or deletes cars, pans and pinches the view, and watches cars drive while traffic lights
 * cycle. Touch callbacks change cell types and cell occupants at once, but hand the reset, the
 * vehicle list changes and the view changes to the game loop through pending fields. update
 * applies those edits, then advances lights and cars unless paused. present copies the pending
 * view size and offsets into the shared GameSurface before drawing, and records each visible
 * cell's screen middle point, which the vehicle drawing then reads.
 */
package de.lorletix.streetpilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorletix.streetpilot.RenderView.SPEED;
import de.lorletix.streetpilot.SurfaceCell.CELL_TYPE;
import de.lorletix.streetpilot.SurfaceCell.CROSS_MODE;
import de.lorletix.streetpilot.SurfaceCell.STREET_ORIENT;
import de.lorletix.streetpilot.SurfaceCell.STREET_TYPE;
import de.lorletix.streetpilot.Vehicle.DRIVE_DIR;
import de.lorletix.streetpilot.Vehicle.DRIVE_TYPE;

import java.util.ArrayList;

/**
 * Acts as its own touch listener, registered on the render view in the constructor. The fields
 * below are shared between the touch path (onTouch, reactOnTouch, the dialog and scale callbacks)
 * and the loop path (update, present).
 */
public class SurfaceScreen extends Screen implements View.OnTouchListener {
	/**
	 * Screen position of the last ACTION_DOWN; ACTION_UP compares against it to tell swipes,
	 * diagonal swipes, ignored drags and taps apart.
	 */
	int _touchX, _touchY;
	int _offset=5*4;
	
	
	/**
	 * Letterbox offsets of the drawing area, recomputed every frame by presentSurface2 so that a
	 * 3:2 area is centred on the canvas.
	 */
	int _x_offset = 0;
	int _y_offset = 0;

	
	int _squareSize=0;
	/**
	 * Pixel size of one visible cell, set each frame as drawing-area size divided by the visible
	 * cell count. presentVehicle, findTouchedCell and the minimap height all use these values, so
	 * a tap before the first surface frame sees 0 here.
	 */
	int _routeWidth=0, _routeHeight=0;
	/**
	 * Canvas height at which a cached path was last built; presentSurface2 and presentMiniSurface
	 * both compare against it and both overwrite it.
	 */
	int _maxY_sav=0;
	/**
	 * Milliseconds the logo splash stays up even when image loading finishes earlier, measured
	 * from the first present call.
	 */
	final int MIN_SPLASH_TIME = 3000; 
	/**
	 * Zero until the first present call stores the current time.
	 */
	long _screenStartTime = 0;
	/**
	 * When true, the next landscape frame draws only the loading text and clears the flag.
	 */
	boolean _firstDisplayTime = false;
	
	/**
	 * Selects what a tap on the surface does; the four edit buttons in reactOnTouch switch it.
	 */
	enum EDIT_MODE {
		ADD_STREET, DEL_STREET, ADD_VEHICLE, DEL_VEHICLE };
	/**
	 * Starts in street-adding mode, and update restores this mode after a reset.
	 */
	EDIT_MODE _editMode = EDIT_MODE.ADD_STREET;
	
	/**
	 * Set by the reset dialog's confirm button and consumed at the start of the next update, which
	 * clears every cell and every vehicle.
	 */
	private boolean _resetApplied = false;
	/**
	 * Set when a tap adds or removes a street. update then recalculates street shapes once and
	 * clears it; it is also passed to CELL2BITMAP while drawing.
	 */
	private boolean _streetsChanged = false;


	Point _bottom = new Point();
	/**
	 * Outer corners of the brown platform under the grid, captured while the matching cells are
	 * drawn and used to build _path.
	 */
	Point _platformLeft = new Point();
	Point _platformRight = new Point();
	Point _platformBottom = new Point();
	/**
	 * Top centre of the drawing area; its x is the screen column through the top corner of the
	 * first visible cell, and every cell position is an offset from it.
	 */
	Point _top = new Point();
	Point _bottom2 = new Point();
	Point _tmpCellP = new Point();		// reusable point to save object creation costs
	Point _tmpInnerCellP = new Point();	// reusable point to save object creation costs
	/**
	 * Target rectangle of the splash logo, the middle fifth of the canvas in both directions.
	 */
	Rect _screenRect = new Rect(0,0,0,0);
	/**
	 * Target rectangle of the title image in the top-left corner.
	 */
	Rect _titleRect = new Rect(0,0,0,0);
	/**
	 * Bounds of the minimap, drawn only while zoomed in.
	 */
	RectF _rectFZoom = new RectF();
	Rect _tmpRect = new Rect();
	/**
	 * Button rectangles are recomputed on every frame by presentDialogItems2 and hit-tested by
	 * reactOnTouch with strict inequalities. While still empty (left equals right) no tap can
	 * match them.
	 */
	RectF _rectfPlayPause = new RectF();
	RectF _rectfReset = new RectF();
	RectF _rectfAddCar = new RectF();
	RectF _rectfDelCar = new RectF();
	RectF _rectfAddStr = new RectF();
	RectF _rectfDelStr = new RectF();
	/**
	 * _path is the cached platform outline, _path2 the cached minimap background diamond, and
	 * _path3 one path rebuilt for every minimap cell.
	 */
	Path _path = null;
	Path _path2 = null;
	Path _path3 = null;
	Typeface _monoface = null;
	/**
	 * Single slot for a car created by a tap. The car is already placed in its cell, but it joins
	 * the factory's vehicle list only in the next update; a second tap before that replaces the
	 * slot.
	 */
	Vehicle _vehicleToAdd = null;
	/**
	 * Cars removed from their cells by a delete tap, waiting for update to drop them from the
	 * factory's vehicle list.
	 */
	ArrayList<Vehicle> _vehiclesToDelete = null;
	
	// ##################### Display Zooming #################
	boolean _mScalingInProzess=false;
	/**
	 * Running product of every scale factor the detector reports. It is never reset, so only its
	 * growth or shrinkage between callbacks matters.
	 */
	private float mScaleFactor = 1.f;
	/**
	 * Pending view size and offsets. Touch and scale code write only these. Once the size is
	 * non-zero, present copies all three into GameSurface on every frame, so these act as the view
	 * state. The first frame fills the size from GameSurface; the offsets start at 0.
	 */
	private int _visualSurfaceSizeTmp=0, _visualSurfaceOffsetXTmp=0, _visualSurfaceOffsetYTmp=0;
	/**
	 * Time the last pinch ended; onTouch ignores all touches for 800 ms after it so the fingers
	 * lifting are not read as a swipe or tap.
	 */
	long _mScalingFinished=0;
	/**
	 * Number of onScale callbacks in the current pinch where the cumulative factor grew (in) or
	 * shrank (out). onScaleEnd compares them to pick the zoom direction.
	 */
	int _scaleInCounter=0, _scaleOutCounter=0;
	/**
	 * Cumulative factor seen at the previous onScale, used to tell growth from shrinkage.
	 */
	float _scaleCurrent=1;
	// #######################################################+

	
	Game 				_game;
	/**
	 * Shared grid singleton; holds the cells, view size and offsets, and the scaled bitmaps.
	 */
	GameSurface 		_gameSurface;
	
	// ### painting ###
	Paint 				_paint;
	/**
	 * _paint2 carries each car's colour filter, _paint3 draws the loading text and fills minimap
	 * cells, and _paint4 fills the platform.
	 */
	Paint 				_paint2;
	Paint 				_paint3;
	Paint 				_paint4;
	Matrix				_matrix;
	ColorFilter			_filter;


    private ScaleGestureDetector _mScaleDetector;

	/**
	 * Requires the passed game to be a Game, because the cast below is unchecked and the screen
	 * reads its render view, resources and layout inflater.
	 */
	public SurfaceScreen(IGame game) {
		super(game);
		
		_game 		 = (Game)game;
		_gameSurface = GameSurface.getInstance();
		_monoface 	 = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
	
		_paint  = new Paint();
		_paint.setAntiAlias(true);
		_paint2 = new Paint();
		_paint2.setAntiAlias(true);
		_paint3 = new Paint();
		_paint3.setAntiAlias(true);
		_paint3.setColor(Color.WHITE);
		_paint3.setTypeface(_monoface);
		_paint4 = new Paint();
		_paint4.setAntiAlias(true);
		_paint4.setColor(Color.GREEN);
		_paint4.setStyle(Paint.Style.FILL_AND_STROKE);
		_matrix = new Matrix();
		_filter = new LightingColorFilter(0, 1);
		_vehiclesToDelete = new ArrayList<Vehicle>();
			
		// From here on, every touch on the render view arrives in onTouch, which first feeds the
		// scale detector created next.
		_game._renderView.setOnTouchListener(this);
		
        // Create our ScaleGestureDetector
        _mScaleDetector = new ScaleGestureDetector(_game._renderView.getContext(), new ScaleListener());

	}
	
	

	/**
	 * Runs one simulation step in a fixed order: apply a pending reset, recompute street shapes
	 * after edits, advance lights and cars unless paused, then add the queued car and drop queued
	 * deletions. Edits are applied even while paused. deltaTime is not read: each call moves every
	 * car by one fixed progress step, so speed follows how often update is called.
	 */
	@Override
	public void update(float deltaTime) {

		// #### 1. check for any changes from outside (edit mode operation) #####################
		// ---- user has performed a reset ----------------------------------------------------
		if (_resetApplied) {
			
			// clear game surface
			for (int x=0; x<_gameSurface._surfaceSize; x++) {
				// Resets every cell of the full surface, not only the visible part. The view size
				// and offsets were already queued by the dialog's confirm handler.
				for (int y=0; y<_gameSurface._surfaceSize; y++) {
					_gameSurface._surface[x][y].reset();
				}
			}

			// remove all vehicles
			VehicleFactory.getInstance()._vehicles.clear();
			_resetApplied = false;
			
			// reset edit mode
			_editMode = EDIT_MODE.ADD_STREET;
		}
		// ---- user has modified streets -------------------------------------------------------------
		if (_streetsChanged) {
			// Runs once per batch of edits, however many taps set the flag since the last update.
			autoUpdateStreetTypes();
			_streetsChanged = false;
		}
		
		
		// #### 2. any modification operations
		if (RenderView._speed != RenderView.SPEED.pause) {
			// Traffic lights are stepped before cars, so cars move under the light state of this
			// update.
			updateTrafficLightSequence();
			updateVehiclesMovement();
		}
		
		// ------ vehicle add operation --------------------------------------------------
		if(_vehicleToAdd != null) {
			// Added after movement, so a new car does its first step in the next update.
			VehicleFactory.getInstance()._vehicles.add(_vehicleToAdd);
			_vehicleToAdd = null;
		}
		
		// ------ vehicle delete operation --------------------------------------------------
		if(!_vehiclesToDelete.isEmpty()) {
			// The cars were already taken out of their cells by deleteVehicles; here they only
			// leave the factory list.
			for (Vehicle v : _vehiclesToDelete) {
				VehicleFactory.getInstance()._vehicles.remove(v);
			}
			_vehiclesToDelete.clear();
		}
		

	}

	/**
	 * Gives every street cell a type and orientation from its neighbours. The predicates run in
	 * the order cross, straight horizontal, straight vertical, four corners, four branches, and
	 * each match overwrites the cell, so when several hold, the later one wins. A cell matching
	 * none keeps its previous type. Ground cells are not touched, so a deleted street keeps its
	 * old type value.
	 */
	private void autoUpdateStreetTypes() {
		for (int x=0; x<_gameSurface._surfaceSize; x++) {
			for (int y=0; y<_gameSurface._surfaceSize; y++) {
				if (_gameSurface._surface[x][y]._cellType == CELL_TYPE.STREET) {
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.CROSS) {
						// Each guard skips a predicate when the cell already has exactly that type
						// and orientation; a matching predicate would only write the same pair
						// again.
						if(_gameSurface.IS_CROSS(x, y)) 			{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.CROSS; }
					} 
					if(_gameSurface._surface[x][y]._streetType!=STREET_TYPE.STRAIGTH || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.EAST) {	
						if(_gameSurface.IS_STRAIGHT_HR(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.STRAIGTH; _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.EAST; }
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.STRAIGTH || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.NORTH) {
						if(_gameSurface.IS_STRAIGHT_VR(x, y))		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.STRAIGTH; _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.NORTH; } 
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.CORNER || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.NORTH) {
						if(_gameSurface.IS_CORNER_TL(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.CORNER;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.NORTH; } 
					} 
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.CORNER || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.EAST) {
						if(_gameSurface.IS_CORNER_TR(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.CORNER;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.EAST; } 
					} 
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.CORNER || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.SOUTH) {
						if(_gameSurface.IS_CORNER_BR(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.CORNER;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.SOUTH; } 
					} 
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.CORNER || _gameSurface._surface[x][y]._streetOrient!=STREET_ORIENT.WEST) {
						if(_gameSurface.IS_CORNER_BL(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.CORNER;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.WEST; } 
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.BRANCH || _gameSurface._surface[x][y]._streetOrient != STREET_ORIENT.NORTH) {
						if(_gameSurface.IS_BRANCH_TOP(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.BRANCH;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.NORTH; } 
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.BRANCH || _gameSurface._surface[x][y]._streetOrient != STREET_ORIENT.EAST) {
						if(_gameSurface.IS_BRANCH_RIGHT(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.BRANCH;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.EAST; } 
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.BRANCH || _gameSurface._surface[x][y]._streetOrient !=STREET_ORIENT.SOUTH) {
						if(_gameSurface.IS_BRANCH_BOTTOM(x, y)) 	{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.BRANCH;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.SOUTH; } 
					}
					if(_gameSurface._surface[x][y]._streetType != STREET_TYPE.BRANCH || _gameSurface._surface[x][y]._streetOrient != STREET_ORIENT.WEST) {
						if(_gameSurface.IS_BRANCH_LEFT(x, y)) 		{ _gameSurface._surface[x][y]._streetType=STREET_TYPE.BRANCH;   _gameSurface._surface[x][y]._streetOrient = STREET_ORIENT.WEST; } 
					}
				}
			}		
		}
	}
	
	/**
	 * Steps the light counter of each street cell that has a light and is a branch or cross, once
	 * per update. The mode changes only on exact counter values: wrap to 0 gives HORIZONTAL, 400
	 * gives NEUTRAL, 500 gives VERTICAL and 900 gives NEUTRAL. Between those values the mode stays
	 * as it was. Each change also sets _trafficStateChange.
	 */
	private void updateTrafficLightSequence() {
		for (int y=0; y<_gameSurface._surfaceSize; y++) {
			for (int x=0; x<_gameSurface._surfaceSize; x++) {
				if (_gameSurface._surface[x][y]._cellType == CELL_TYPE.STREET && _gameSurface._surface[x][y]._trafficLight &&
					(_gameSurface._surface[x][y]._streetType==STREET_TYPE.BRANCH || _gameSurface._surface[x][y]._streetType==STREET_TYPE.CROSS)) {
					_gameSurface._surface[x][y]._trafficProgress++;
					// The increment comes before the wrap test, so the counter runs
					// 1..PROGRESS_MAX and then 0. A fresh counter at 0 first becomes 1, and
					// HORIZONTAL is first set on the wrap. The 900 step is reached only if
					// PROGRESS_MAX is at least 900.
					if (_gameSurface._surface[x][y]._trafficProgress>SurfaceCell.PROGRESS_MAX) {
						_gameSurface._surface[x][y]._trafficProgress = 0;
					}
					if (_gameSurface._surface[x][y]._trafficProgress == 0) {
						_gameSurface._surface[x][y]._trafficMode = CROSS_MODE.HORIZONTAL;
						_gameSurface._surface[x][y]._trafficStateChange = true;
					} else if (_gameSurface._surface[x][y]._trafficProgress == 500) {
						_gameSurface._surface[x][y]._trafficMode = CROSS_MODE.VERTICAL;
						_gameSurface._surface[x][y]._trafficStateChange = true;
					} else if (_gameSurface._surface[x][y]._trafficProgress == 400 || _gameSurface._surface[x][y]._trafficProgress == 900) {
						_gameSurface._surface[x][y]._trafficMode = CROSS_MODE.NEUTRAL;
						_gameSurface._surface[x][y]._trafficStateChange = true;						
					}
				}
			}		
		}
	}
	
	/**
	 * Moves every car by at most one step. A car mid-way to another cell only advances its
	 * progress. A car at rest first tries a move between inner positions (a 2x2 grid: (0,0) top,
	 * (1,0) right, (0,1) left, (1,1) bottom on screen). If that move is not made, the second stage
	 * either sends it into a neighbour cell or turns it inside the cell. Neighbours are x-1 west,
	 * x+1 east, y-1 north and y+1 south.
	 */
	private void updateVehiclesMovement() {
		int rnd=0;
		boolean ret=false;
		_tmpCellP.set(0,0);
		_tmpInnerCellP.set(0,0);
		
		if (!VehicleFactory.getInstance()._vehicles.isEmpty()) {
			for (Vehicle v : VehicleFactory.getInstance()._vehicles) {
				
				SurfaceCell currentCell = _gameSurface._surface[v._currentCell.x][v._currentCell.y]; 
				// A car whose cell became ground is not moved. On the next line, a car with a
				// collision wait count spends this update counting it down by one instead of
				// moving.
				if (currentCell._cellType == CELL_TYPE.GROUND) continue;
				
				// ------------- Vehicle has to wait ------
				if (v._collitionWaitCicle > 0) {  v._collitionWaitCicle--; continue; }					

				
				// ------------- # 1. Vehicle has destination to reach ---------------------------
				if (v._nextCell!=null) {
					// Exact equality is used, so PROGRESS_MAX must be reachable from the starting
					// progress in steps of PROGRESS_INC. When reached, the car leaves its old cell
					// slot, nextCellReached moves it, and it is placed in the new cell's slot
					// before deciding its next move in this same update.
					v._progress += Vehicle.PROGRESS_INC;
					if (v._progress == Vehicle.PROGRESS_MAX) {
						currentCell.removeVehicle(v._innerCellPos);
						v.nextCellReached();						
						_gameSurface._surface[v._currentCell.x][v._currentCell.y].addVehicle(v, v._innerCellPos);
					} else {
						continue;
					}
				}

				// Re-read because nextCellReached may have moved the car to another cell.
				currentCell = _gameSurface._surface[v._currentCell.x][v._currentCell.y];
				// innerPos is the car's position Point as read here; both stages below test it.
				Point innerPos = v._innerCellPos;
				
				// Routed cars shuttle between cells (0,0) and (4,4): a car without a route gets
				// one toward (4,4), and one standing on either end gets a route back to the other.
				// The route is recomputed on every update in which it stands there. Cars created
				// by taps are RANDOM and skip this.
				if (v._driveType==Vehicle.DRIVE_TYPE.ROUTED && v._route==null) {
					v._route = _gameSurface.findNearestRoute(0, 0, 4, 4);
				} else if (v._driveType==Vehicle.DRIVE_TYPE.ROUTED && v._route!=null && v._currentCell.equals(4, 4)) {
					v._route = _gameSurface.findNearestRoute(4, 4, 0, 0);
				} else if (v._driveType==Vehicle.DRIVE_TYPE.ROUTED && v._route!=null && v._currentCell.equals(0, 0)) {
					v._route = _gameSurface.findNearestRoute(0, 0, 4, 4);
				}

				
				// -------------- # 3. vehicle is already on inner cell position (like Nascar) -------	
				ret = false;
				
				// Straight cells have one lane per direction: on a vertical street (0,0) moves
				// south to (0,1) and (1,1) moves north to (1,0); on a horizontal street (0,1)
				// moves east to (1,1) and (1,0) moves west to (0,0). changeVehiclePos's boolean
				// result goes into ret, which decides whether the second stage runs.
				if (currentCell._streetType == STREET_TYPE.STRAIGTH) {
					if (currentCell.isVerticalStreet() && innerPos.equals(0,0)) {
						_tmpInnerCellP.set(0,1);																	// go south
						ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
					} else if (currentCell.isHorizontalStreet() && innerPos.equals(0,1)) {
						_tmpInnerCellP.set(1,1);																	// go east
						ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
					} else if (currentCell.isHorizontalStreet() && innerPos.equals(1,0)) {
						_tmpInnerCellP.set(0,0);																	// go west
						ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
					} else if (currentCell.isVerticalStreet() && innerPos.equals(1,1)) {
						_tmpInnerCellP.set(1,0);																	// go north
						ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
					}
					
				} else if (currentCell._streetType == STREET_TYPE.CORNER) {
					if (currentCell._streetOrient==STREET_ORIENT.NORTH) {
						if (innerPos.equals(0,1)) {
							_tmpInnerCellP.set(1,1);																// go east
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
						} else if(innerPos.equals(1,1)) {
							_tmpInnerCellP.set(1,0);																// go north
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
						}
					} else if (currentCell._streetOrient==STREET_ORIENT.EAST) {
						if (innerPos.equals(0,0)) {
							_tmpInnerCellP.set(0,1);																// go south
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
						} else if(innerPos.equals(0,1)) {
							_tmpInnerCellP.set(1,1);																// go east
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
						}						
					} else if (currentCell._streetOrient==STREET_ORIENT.SOUTH) {
						if (innerPos.equals(1,0)) {
							_tmpInnerCellP.set(0,0);																// go west
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
						} else if(innerPos.equals(0,0)) {
							_tmpInnerCellP.set(0,1);																// go south
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
						}
					} else if (currentCell._streetOrient==STREET_ORIENT.WEST) {
						if (innerPos.equals(1,1)) {
							_tmpInnerCellP.set(1,0);																// go north
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
						} else if(innerPos.equals(1,0)) {
							_tmpInnerCellP.set(0,0);																// go west
							ret = VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
						}						
					}		
				}  else if (currentCell._streetType == STREET_TYPE.BRANCH || currentCell._streetType == STREET_TYPE.CROSS) {
					// changes are done in later part of this method
				} 
				
				// change to an other cell?
				if (!ret) {
					
					// A car at the leading end of a straight lane enters the neighbour if it is a
					// street, landing on the matching lane position there. Otherwise it U-turns
					// inside the cell. Example: westbound at (0,0) with no street at x-1 moves to
					// (0,1) facing south; the next update moves it east to (1,1).
					if (currentCell._streetType == STREET_TYPE.STRAIGTH) {
						if (currentCell.isHorizontalStreet() && innerPos.equals(0,0)) {							// change vehicle from cell to cell on horizontal street
							if ( _gameSurface.IS_A_STREET(v._currentCell.x-1, v._currentCell.y) ) {
								_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);							// go west
								_tmpInnerCellP.set(1,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP , _tmpInnerCellP, DRIVE_DIR.WEST);
							} else {
								_tmpInnerCellP.set(0,1);														// go south
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							}
						} else if (currentCell.isVerticalStreet() && innerPos.equals(0,1)) {				// change vehicle from cell to cell on vertical street			
							if ( _gameSurface.IS_A_STREET(v._currentCell.x, v._currentCell.y+1) ) {
								_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);							// go south
								_tmpInnerCellP.set(0,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							} else {
								_tmpInnerCellP.set(1,1);														// go east
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
							}
						} else if (currentCell.isVerticalStreet() && innerPos.equals(1,0)) {				// change vehicle from cell to cell on vertical street		
							if ( _gameSurface.IS_A_STREET(v._currentCell.x, v._currentCell.y-1) ) {
								_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);							// go north
								_tmpInnerCellP.set(1,1);
							VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
							} else {
								_tmpInnerCellP.set(0,0);														// go west
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
							}
						} else if(currentCell.isHorizontalStreet() && innerPos.equals(1,1)) {				// change vehicle from cell to cell on horizontal street		
							if ( _gameSurface.IS_A_STREET(v._currentCell.x+1, v._currentCell.y) ) {
								_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);							// go east
								_tmpInnerCellP.set(0,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
							} else {
								_tmpInnerCellP.set(1,0);														// go north
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
							}
						} 
					} else if (currentCell._streetType == STREET_TYPE.CORNER) {
						// Corner exits do not test IS_A_STREET; the target cell is taken as given.
						// The result of changeVehiclePos is not used in this second stage.
						if (currentCell._streetOrient==STREET_ORIENT.NORTH) {
							if (innerPos.equals(0,0)) {														// change vehicle from cell to cell on vertical street							
								_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);						// go west
								_tmpInnerCellP.set(1,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.WEST);
							} else if(innerPos.equals(1,0)) {												// change vehicle from cell to cell on horizontal street 
								_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);						// go north
								_tmpInnerCellP.set(1,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
							}
						} else if (currentCell._streetOrient==STREET_ORIENT.EAST) {
							if (innerPos.equals(1,0)) {														// change vehicle from cell to cell on vertical street							
								_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);						// go north
								_tmpInnerCellP.set(1,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
							} else if(innerPos.equals(1,1)) {												// change vehicle from cell to cell on horizontal street 								
								_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);						// go east
								_tmpInnerCellP.set(0,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
							}	
						} else if (currentCell._streetOrient==STREET_ORIENT.SOUTH) {				
							if (innerPos.equals(0,1)) {														// change vehicle from cell to cell on vertical street														
								_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);						// go south
								_tmpInnerCellP.set(0,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							} else if(innerPos.equals(1,1)) {												// change vehicle from cell to cell on horizontal street								
								_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);						// go east
								_tmpInnerCellP.set(0,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
							}					
						} else if (currentCell._streetOrient==STREET_ORIENT.WEST) {				
							if (innerPos.equals(0,0)) {														// change vehicle from cell to cell on vertical street														
								_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);						// go west
								_tmpInnerCellP.set(1,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.WEST);
							} else if(innerPos.equals(0,1)) {												// change vehicle from cell to cell on horizontal street																
								_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);						// go south
								_tmpInnerCellP.set(0,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							}					
						} 
					} else if (currentCell._streetType == STREET_TYPE.BRANCH) {
						// Math.random() is below 1, so rnd is 0 or 1 with about equal odds, drawn
						// once per car per update. At each branch exit a RANDOM car leaves when
						// rnd is 1. At some exits it also leaves whenever it already drives that
						// way, so it goes straight on. Otherwise it turns to the next inner
						// position. A ROUTED car leaves only toward the next cell of its route.
						rnd = (int) (Math.random() * 2);
						// A NORTH branch has exits west, north and east. At (0,1) the car never
						// leaves south; it always moves east inside the cell. Example: a RANDOM
						// car at (1,1) with rnd 0 turns north to (1,0); on the next update it
						// faces NORTH there and so always exits to y-1.
						if (currentCell._streetOrient==STREET_ORIENT.NORTH) {
							if (innerPos.equals(0,0)) {										// change vehicle from cell to cell on vertical street
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.WEST)) || 
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x-1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);						// go west
									_tmpInnerCellP.set(1,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP , _tmpInnerCellP, DRIVE_DIR.WEST);
								} else {
					 				_tmpInnerCellP.set(0,1);																// go south
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
					 			}
							} else if(innerPos.equals(1,0)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.NORTH)) ||
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y-1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);						// go north
									_tmpInnerCellP.set(1,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
								} else {
									_tmpInnerCellP.set(0,0);																// go west
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
								}								
							} else if(innerPos.equals(0,1)) {									// change vehicle from cell to cell on horizontal street 
								_tmpInnerCellP.set(1,1);														// go east
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
							} else if(innerPos.equals(1,1)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) || 
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x+1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);						// go east
									_tmpInnerCellP.set(0,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
								} else {
					 				_tmpInnerCellP.set(1,0);																// go north
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
					 			}
							}
						} else if (currentCell._streetOrient==STREET_ORIENT.EAST) {
							if (innerPos.equals(0,0)) {										// change vehicle from cell to cell on horizontal street 
								_tmpInnerCellP.set(0,1);														// go south
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							} else if(innerPos.equals(1,0)) {									// change vehicle from cell to cell on vertical street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.NORTH)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y-1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);						// go north
									_tmpInnerCellP.set(1,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
								} else {
					 				_tmpInnerCellP.set(0,0);																// go west
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
								}								
							} else if(innerPos.equals(0,1)) {									// change vehicle from cell to cell on vertical street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y+1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);						// go south
									_tmpInnerCellP.set(0,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
								} else {
					 				_tmpInnerCellP.set(1,1);																// go east
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
								}								
							} else if(innerPos.equals(1,1)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.EAST)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x+1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);						// go east
									_tmpInnerCellP.set(0,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
								} else {
									_tmpInnerCellP.set(1,0);																// go north
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
								}								
							}
						} else if (currentCell._streetOrient==STREET_ORIENT.SOUTH) {
							if (innerPos.equals(0,0)) {										// change vehicle from cell to cell on vertical street							
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x-1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);						// go west
									_tmpInnerCellP.set(1,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP , _tmpInnerCellP, DRIVE_DIR.WEST);
								} else {
					 				_tmpInnerCellP.set(0,1);																// go south
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
								}								
							} else if(innerPos.equals(1,0)) {									// change vehicle from cell to cell on horizontal street 
								_tmpInnerCellP.set(0,0);														// go west
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
							} else if(innerPos.equals(0,1)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.SOUTH)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y+1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);						// go south
									_tmpInnerCellP.set(0,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
								} else {
					 				_tmpInnerCellP.set(1,1);																// go east
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
								}								
							} else if(innerPos.equals(1,1)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.EAST)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x+1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);						// go east
									_tmpInnerCellP.set(0,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
								} else {
									_tmpInnerCellP.set(1,0);																// go north
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
								}								
							}						
						} else if (currentCell._streetOrient==STREET_ORIENT.WEST) {
							if (innerPos.equals(0,0)) {										// change vehicle from cell to cell on vertical street							
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.WEST)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x-1, v._currentCell.y)) ) {
									_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);						// go west
									_tmpInnerCellP.set(1,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP , _tmpInnerCellP, DRIVE_DIR.WEST);
								} else {
 					 				_tmpInnerCellP.set(0,1);																// go south
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
								}								
							} else if(innerPos.equals(1,0)) {									// change vehicle from cell to cell on horizontal street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && rnd==1) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y-1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);						// go north
									_tmpInnerCellP.set(1,1);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
								} else {
					 				_tmpInnerCellP.set(0,0);																// go west
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
								}								
							} else if(innerPos.equals(0,1)) {									// change vehicle from cell to cell on vertical street 
								if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1 || v._driveDir==DRIVE_DIR.SOUTH)) ||
					 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y+1)) ) {
									_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);						// go south
									_tmpInnerCellP.set(0,0);
									VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
								} else {
					 				_tmpInnerCellP.set(1,1);																// go east
					 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
								}								
							} else if(innerPos.equals(1,1)) {									// change vehicle from cell to cell on horizontal street 
								_tmpInnerCellP.set(1,0);														// go north
								VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
							}								
						}	
					} else if (currentCell._streetType == STREET_TYPE.CROSS) {
						// On a cross, each of the four positions has an exit. A RANDOM car takes
						// it only when rnd is 1, with no preference for its current direction;
						// otherwise it moves to the next inner position, so it keeps circling
						// until a draw sends it out.
						rnd = (int) (Math.random() * 2);
						if (innerPos.equals(0,0)) {											// change vehicle from cell to cell on vertical street							
							if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
		 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x-1, v._currentCell.y)) ) {
								_tmpCellP.set(v._currentCell.x-1, v._currentCell.y);							// go west
								_tmpInnerCellP.set(1,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.WEST);
							} else {
				 				_tmpInnerCellP.set(0,1);																// go south
				 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							}							
						} else if(innerPos.equals(0,1)) {									// change vehicle from cell to cell on horizontal street 
							if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
		 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y+1)) ) {
								_tmpCellP.set(v._currentCell.x, v._currentCell.y+1);							// go south
								_tmpInnerCellP.set(0,0);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.SOUTH);
							} else {
				 				_tmpInnerCellP.set(1,1);																// go east
				 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.EAST);
							}							
						} else if(innerPos.equals(1,0)) {									// change vehicle from cell to cell on horizontal street 
							if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x, v._currentCell.y-1)) ) {
								_tmpCellP.set(v._currentCell.x, v._currentCell.y-1);							// go north
								_tmpInnerCellP.set(1,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.NORTH);
							} else {
				 				_tmpInnerCellP.set(0,0);																// go west
				 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.WEST);
							}							
						} else if(innerPos.equals(1,1)) {									// change vehicle from cell to cell on vertical street 
							if ( (v._driveType==DRIVE_TYPE.RANDOM && (rnd==1)) ||
				 					 (v._driveType==DRIVE_TYPE.ROUTED && v.isNextPartOfRoute(v._currentCell.x+1, v._currentCell.y)) ) {
								_tmpCellP.set(v._currentCell.x+1, v._currentCell.y);							// go east
								_tmpInnerCellP.set(0,1);
								VehicleFactory.getInstance().changeVehiclePos(v, _tmpCellP, _tmpInnerCellP, DRIVE_DIR.EAST);
							} else {
			 					_tmpInnerCellP.set(1,0);																// go north
				 				VehicleFactory.getInstance().changeVehiclePos(v, v._currentCell, _tmpInnerCellP, DRIVE_DIR.NORTH);
							}							
						}	
					}
				}
				
			}
		}
		
	}

	/**
	 * Draws one frame. In landscape it shows a loading screen, then the logo splash until images
	 * are loaded and MIN_SPLASH_TIME has passed, then the game. In portrait it shows only the
	 * loading text. The pending view state is applied before any drawing, so zoom, pan and reset
	 * take effect on the next frame.
	 */
	@Override
	public void present(Canvas canvas, float deltaTime) {
		if(canvas == null) return;
		
		// apply pending zoom and scroll changes
		if (_visualSurfaceSizeTmp != 0) {
			// After the first frame the size is non-zero, so from then on GameSurface's view
			// values are overwritten on every frame with the pending ones.
			_gameSurface._visualSurfaceSize = _visualSurfaceSizeTmp;
			_gameSurface._visualSurfaceOffsetX = _visualSurfaceOffsetXTmp;
			_gameSurface._visualSurfaceOffsetY = _visualSurfaceOffsetYTmp;

		} else {
			// The first frame only seeds the pending size; the pending offsets stay at 0 and are
			// copied on the next frame.
			_visualSurfaceSizeTmp = _gameSurface._visualSurfaceSize;
		}
		
		
		// keep screen 3 sec. visible
		if (_screenStartTime == 0) {
			// Set once, on the first frame, so the splash minimum counts from the first draw, not
			// from construction.
			_screenStartTime = System.currentTimeMillis();
		}
		
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		
		// Only landscape canvases render the game; in portrait the else branch shows the loading
		// text on every frame.
		if(width>height) {
		
			if (_firstDisplayTime) {
				// The loading text is sized to a quarter of the width and starts at 3/8 of it, so
				// it spans 3/8..5/8 and is centred horizontally.
				canvas.drawRGB(0,0,0);
				setTextSizeForWidth(_paint3, width/4, "l o a d i n g  . . .");
				canvas.drawText("l o a d i n g  . . .", width*3/8, height*4/5, _paint3);
				_firstDisplayTime = false;
				return;				
			} else if (ResourceManager._img_lorletix==null) {
				// The logo is loaded at most once, at half the screen size, and this frame still
				// shows only the loading text; the logo appears from the next frame.
				ResourceManager._img_lorletix = ResourceManager.getBitmap(_game.getResources(), R.drawable.lorletix, ResourceManager._img_lorletix, width/2, height/2);
				canvas.drawRGB(0,0,0);
				setTextSizeForWidth(_paint3, width/4, "l o a d i n g  . . .");
				canvas.drawText("l o a d i n g  . . .", width*3/8, height*4/5, _paint3);
				return;					
			} else {
				canvas.drawRGB(168,203,255);
				// loadImageResources is called on every landscape frame because it is the first
				// operand. The splash ends only when it reports success and at least
				// MIN_SPLASH_TIME ms have passed.
				if ( !ResourceManager.getInstance().loadImageResources(_game.getResources()) || (System.currentTimeMillis()-_screenStartTime) < MIN_SPLASH_TIME){
					// Middle fifth of the canvas; for 1920x1080 that is x 768..1152, y 432..648.
					_screenRect.left   = (int) (canvas.getWidth()*2/5f);
					_screenRect.top    = (int) (canvas.getHeight()*2/5f);
					_screenRect.right  = (int) (canvas.getWidth()*3/5f);
					_screenRect.bottom = (int) (canvas.getHeight()*3/5f);
					ResourceManager.drawBitmap(canvas, ResourceManager._img_lorletix, _screenRect, _paint);
					// scale size for text
					setTextSizeForWidth(_paint3, width/4, "l o a d i n g  . . .");
					canvas.drawText("l o a d i n g  . . .", width*3/8, height*4/5, _paint3);
					return;
				}								
				if (ResourceManager._img_title == null) {
					ResourceManager._img_title = ResourceManager.getBitmap(_game.getResources(), R.drawable.inapp_title_street_pilot, ResourceManager._img_title, width/2, height/2);
				}
				// Title sits one quarter button size from the top-left corner. For height 1080,
				// size 180 gives the rect (45,45)-(585,225), wide enough for a 3:1 image.
				int size = (int) (height/6f);
				_titleRect.left   = (int) (size*1/4f);
				_titleRect.top    = _titleRect.left;
				_titleRect.right  = (int) (size*13/4f);
				_titleRect.bottom = (int) (size*5/4f);
				ResourceManager.drawBitmap(canvas, ResourceManager._img_title, _titleRect, _paint);
		
				
				// The surface is drawn before the buttons so the buttons overlay it.
				// presentSurface2 also sets _routeWidth and _routeHeight, which the minimap in
				// presentDialogItems2 reads.
				presentSurface2(canvas, deltaTime, width, height, true);
				presentDialogItems2(canvas, deltaTime, width, height, true);
			}
			
		} else {
			canvas.drawRGB(0,0,0);
			setTextSizeForWidth(_paint3, width/2, "l o a d i n g  . . .");
			canvas.drawText("l o a d i n g  . . .", width/4, height*4/5, _paint3);
		}
					
	}
		
	/**
	 * Lays out a 3:2 drawing area and draws the visible window of the grid as an isometric
	 * diamond. Each cell's bitmap goes at a projected screen position, its middle point is stored
	 * in the cell, and the platform corners are captured. Vehicles are drawn after all tiles so
	 * they are never covered by tiles.
	 */
	private void presentSurface2(final Canvas canvas, float deltaTime, final int width, final int height, final boolean withStroke) {
		_x_offset = 0;
		_y_offset = 0;
		
		final int halfWidth = width/2;
		final int widthThird = (int) (halfWidth*2/3f);
		final int halfHeight = height/2;
		int surfaceWidth, surfaceHeight;
		// widthThird is width/3 and halfHeight is height/2, so this asks whether the canvas is
		// wider than 3:2. For 1920x1080: 640 > 540, so the area is 1620x1080 with _x_offset 150;
		// with 10 visible cells a cell is 162x108.
		if (widthThird > halfHeight) {
			surfaceWidth = (int) (halfHeight*3/2f)*2;
			_x_offset = (width-surfaceWidth)/2;
			surfaceHeight = height;
		} else {
			surfaceHeight = widthThird*2;
			_y_offset = (height-surfaceHeight)/2;
			surfaceWidth = width;
		}
		_routeWidth  = surfaceWidth/_gameSurface._visualSurfaceSize;
		_routeHeight = surfaceHeight/_gameSurface._visualSurfaceSize;
		// Called every frame with the current cell height so the cell images match the zoom level.
		_gameSurface.prepareScaledBitmaps(_routeHeight);

        _top.set(width/2, _y_offset);
        _bottom2.set(width/2, height-_y_offset);
		// _bottom and _bottom2 refer to the same Point from here on.
		_bottom = _bottom2;

		_paint.setColor(Color.BLACK);


		// ##################### Draw Streets and Buildings ##############################
		_paint.setStyle(Paint.Style.STROKE);
		// Each row y is drawn in two halves: first the cells with local column at least the local
		// row, then the mirrored cells with the indices swapped. The two halves cover the whole
		// visible window, and diagonal cells are drawn in both. Both use the isometric projection
		// screenX = (cx-cy)*w/2 and screenY = (cx+cy)*h/2 in local cell coordinates.
		Bitmap imageCell;
		Point middlePoint2 = new Point(0,0);
		for (int y=_gameSurface._visualSurfaceOffsetY; y<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY; y++) {
			for (int x=(_gameSurface._visualSurfaceOffsetX+(y-_gameSurface._visualSurfaceOffsetY)); x<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX; x++) {
			
				// Local coordinates are x and y minus the view offsets. Example: local cell (2,1)
				// with cells 162x108 gives calcX = 81 and calcY = 162. With _top.x 960 and no y
				// offset, its middle point is (1041, 216).
				int calcX = (x-_gameSurface._visualSurfaceOffsetX-(y-_gameSurface._visualSurfaceOffsetY))*_routeWidth/2; 
				int calcY = (y-_gameSurface._visualSurfaceOffsetY)*_routeHeight + (x-_gameSurface._visualSurfaceOffsetX-(y-_gameSurface._visualSurfaceOffsetY))*_routeHeight/2;
				// CELL2BITMAP receives the cell size, the pending-edit flag and whether
				// street-adding mode is active. A null image draws nothing, but the middle point
				// below is still stored.
				imageCell = _gameSurface.CELL2BITMAP(_game, x, y, _routeHeight, _streetsChanged, _editMode==EDIT_MODE.ADD_STREET);
				if(imageCell != null) {
					if (_gameSurface._surface[x][y]._streetType == STREET_TYPE.CORNER) {
						// Corner tiles are drawn over a ground tile.
						canvas.drawBitmap(GameSurface._instance._bm_ground, _top.x-_routeWidth/2+calcX, _y_offset+calcY, _paint);
					}
					canvas.drawBitmap(imageCell, _top.x-_routeWidth/2+calcX, _y_offset+calcY, _paint);
				}    
				
				// ##################### right platform corner ##############################
				if (y == 0 && x == _gameSurface._visualSurfaceSize-1) {
					// Captured only when absolute row 0 and column size-1 are visited, which needs
					// the view offsets to allow it.
					_platformRight.set(_top.x+_routeWidth/2+calcX, _y_offset+calcY+_routeHeight/2);
				}
				// ##################### bottom platform corner ##############################
				if (y == _gameSurface._visualSurfaceSize-1 && x == _gameSurface._visualSurfaceSize-1) {
					// With local row and column both size-1, calcY is (size-1)*h, so this corner
					// is the bottom edge of the drawing area.
					_platformBottom.set(_top.x, _y_offset+calcY+_routeHeight);
				}
				
				middlePoint2.set(_top.x+calcX, _y_offset+calcY+_routeHeight/2);
				_gameSurface._surface[x][y]._middlePoint.set(middlePoint2.x, middlePoint2.y);
			}
			
			// Mirrored half: the cell index is [local row + offsetX][x], so the x loop walks down
			// what would be a column of the first half.
			for (int x=y; x<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY; x++) {
				int calcX = (x-y)*-_routeWidth/2;
				int calcY = (y-_gameSurface._visualSurfaceOffsetY)*_routeHeight + (x-_gameSurface._visualSurfaceOffsetY-(y-_gameSurface._visualSurfaceOffsetY))*_routeHeight/2;
				// The stored middle points are later used by the vehicle pass, in the same frame.
				imageCell = _gameSurface.CELL2BITMAP(_game, y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY, x, _routeHeight, _streetsChanged, _editMode==EDIT_MODE.ADD_STREET);
				if(imageCell != null) {
					if (_gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._streetType == STREET_TYPE.CORNER) {
						canvas.drawBitmap(GameSurface._instance._bm_ground, _top.x-_routeWidth/2+calcX, _y_offset+calcY, _paint);
					}
					canvas.drawBitmap(imageCell, _top.x-_routeWidth/2+calcX, _y_offset+calcY, _paint);
				}    						
			    // ##################### left platform corner ##############################
				if (y == 0 && y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY == 0) {
					// The left platform corner is captured only when the mirrored cell in absolute
					// column 0 of row 0 is visited.
					_platformLeft.set(_top.x-_routeWidth/2+calcX, _y_offset+calcY+_routeHeight/2);
				}							
				middlePoint2.set(_top.x+calcX, _y_offset+calcY+_routeHeight/2);
				_gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._middlePoint.set(middlePoint2.x, middlePoint2.y);
			} 
		}
		
		// rebuild platform path when missing or screen height changed
		if(_path == null || height != _maxY_sav) {
			// The platform band is built once and rebuilt only when the canvas height changes, so
			// zoom and pan that move the corners keep the older outline. Its thickness is a fixed
			// 34 px at the side corners and 44 px at the bottom, whatever the screen density.
			// width/200 widens the right side slightly.
			_maxY_sav = height;
			_path = new Path();
	        _paint4.setColor(Color.argb(255, 65, 38, 19));
			_paint4.setStyle(Paint.Style.FILL_AND_STROKE);
			_path.setFillType(Path.FillType.EVEN_ODD);
			_path.moveTo(_platformLeft.x, _platformLeft.y);
			_path.lineTo(_platformBottom.x, _platformBottom.y);
			_path.lineTo(_platformRight.x+width/200f, _platformRight.y);
			_path.lineTo(_platformRight.x+width/200f, _platformRight.y+34);
			_path.lineTo(_platformBottom.x, _platformBottom.y+44);
			_path.lineTo(_platformLeft.x, _platformLeft.y+34);
			_path.lineTo(_platformLeft.x, _platformLeft.y);
			_path.close();
		}
		canvas.drawPath(_path, _paint4);
		
		
		// ##################### Draw vehicles ##############################
		Point middlePoint;
		// Vehicles use the same two-half traversal and the middle points just stored. Each cell
		// can hold up to four cars in a 2x2 slot array. The mirrored half also skips cells that
		// are not streets.
		for (int y=_gameSurface._visualSurfaceOffsetY; y<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY; y++) {
				for (int x=(_gameSurface._visualSurfaceOffsetX+(y-_gameSurface._visualSurfaceOffsetY)); x<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX; x++) {
				
				middlePoint = _gameSurface._surface[x][y]._middlePoint; 
		
				for (int t=0; t<2; t++) {
					for (int r=0; r<2; r++) {
						if (_gameSurface._surface[x][y]._vehicles[t][r] != null) {
							presentVehicle(canvas, _gameSurface._surface[x][y]._vehicles[t][r], middlePoint);
						}
					}
				}
			}
			
			for (int x=y; x<_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY; x++) {
				
				middlePoint = _gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._middlePoint;
				
				for (int t=0; t<2; t++) {
					for (int r=0; r<2; r++) {
						if (_gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._vehicles[t][r] != null) {
							if (_gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._cellType == CELL_TYPE.STREET) {
								presentVehicle(canvas, _gameSurface._surface[y+_gameSurface._visualSurfaceOffsetX-_gameSurface._visualSurfaceOffsetY][x]._vehicles[t][r], middlePoint);
							}
						}
					}
				}
				
			} 
		}
				
	}

	private void presentDialogItems2(Canvas canvas, float deltaTime, int width, int height, boolean withStroke) {    	
    	_tmpRect = null;
    	final float size = (int) (height/6f);

    	// ####################### paint pause button ####################
    	_rectfPlayPause.left   = width-size*5/4f;
		// Buttons are sized from size = height/6. For 1920x1080, size 180 puts play/pause at
		// (1695,45)-(1875,225) and reset directly below it down to 405.
		_rectfPlayPause.right  = width-size/4f;
		_rectfPlayPause.top    = size/4f;
		_rectfPlayPause.bottom = size*5/4f;
		canvas.drawBitmap(_gameSurface._bm_frame_dact, null, _rectfPlayPause, _paint);
		
		// The icon shows the action a tap will perform: play while paused, pause while running.
		if(RenderView._speed==RenderView.SPEED.pause) {
			canvas.drawBitmap(_gameSurface._bm_play, null, _rectfPlayPause, _paint);
		} else {
			canvas.drawBitmap(_gameSurface._bm_pause, null, _rectfPlayPause, _paint);
		}
		
		// ####################### paint reset button ####################
    	if(VehicleFactory.getInstance()._vehicles.size()>0 || GameSurface.getInstance().hasStreets()) {
			// Drawn only while there are cars or streets. When hidden, its rectangle keeps the
			// bounds of the last frame it was drawn in, and reactOnTouch tests those bounds.
			_rectfReset.left   = _rectfPlayPause.left;
			_rectfReset.right  = _rectfPlayPause.right;
			_rectfReset.top    = _rectfPlayPause.bottom;
			_rectfReset.bottom = size*9/4f;
			canvas.drawBitmap(_gameSurface._bm_reset, null, _rectfReset, _paint);
		}
		
		// ####################### paint car button ####################
		_rectfAddCar.left   = size/4f;
		// Add-car sits in the bottom-left corner. Each edit button gets the active frame when its
		// mode is selected and the inactive frame otherwise.
		_rectfAddCar.right  = size*5/4f;
		_rectfAddCar.top    = height-size*5/4f;
		_rectfAddCar.bottom = height-size/4f;
		canvas.drawBitmap(_gameSurface._bm_car, null, _rectfAddCar, _paint);
		if (_editMode == EDIT_MODE.ADD_VEHICLE) {
			canvas.drawBitmap(_gameSurface._bm_frame_act, null, _rectfAddCar, _paint);
		} else {
			canvas.drawBitmap(_gameSurface._bm_frame_dact, null, _rectfAddCar, _paint);	
		}
		
		// ####################### paint del car button ####################
		_rectfDelCar.left   = size*3/2f;
		_rectfDelCar.right  = size*5/2f;
		_rectfDelCar.top    = _rectfAddCar.top;
		_rectfDelCar.bottom = _rectfAddCar.bottom;
		canvas.drawBitmap(_gameSurface._bm_car, null, _rectfDelCar, _paint);
		canvas.drawBitmap(_gameSurface._bm_marker_del, null, _rectfDelCar, _paint);	
		if (_editMode == EDIT_MODE.DEL_VEHICLE) {
			canvas.drawBitmap(_gameSurface._bm_frame_act, null, _rectfDelCar, _paint);
		} else {
			canvas.drawBitmap(_gameSurface._bm_frame_dact, null, _rectfDelCar, _paint);	
		}

		// ####################### paint street add button ####################
		_rectfAddStr.left   = width-_rectfDelCar.right;
		_rectfAddStr.right  = width-_rectfDelCar.left;
		_rectfAddStr.top    = _rectfAddCar.top;
		_rectfAddStr.bottom = _rectfAddCar.bottom;
		canvas.drawBitmap(_gameSurface._bm_street_sym, null, _rectfAddStr, _paint);
		if (_editMode == EDIT_MODE.ADD_STREET) {
			canvas.drawBitmap(_gameSurface._bm_frame_act, null, _rectfAddStr, _paint);
		} else {
			canvas.drawBitmap(_gameSurface._bm_frame_dact, null, _rectfAddStr, _paint);	
		}
		
		// ####################### paint street delete button ####################
		_rectfDelStr.left   = width-size*5/4f;
		_rectfDelStr.right  = width-size/4f;
		_rectfDelStr.top    = _rectfAddStr.top;
		_rectfDelStr.bottom = _rectfAddStr.bottom;
		canvas.drawBitmap(_gameSurface._bm_street_sym, null, _rectfDelStr, _paint);
		canvas.drawBitmap(_gameSurface._bm_marker_del, null, _rectfDelStr, _paint);	
		if (_editMode == EDIT_MODE.DEL_STREET) {
			canvas.drawBitmap(_gameSurface._bm_frame_act, null, _rectfDelStr, _paint);
		} else {
			canvas.drawBitmap(_gameSurface._bm_frame_dact, null, _rectfDelStr, _paint);	
		}
				
		
		// ### draw mini overview of large surface with minimap ###################################
    	if (_gameSurface._visualSurfaceSize != _gameSurface._surfaceSize) {
    		// Shown only when zoomed in. The minimap is 1.8 button sizes wide, four sizes from the
    		// right edge, with its height scaled by the cell height-to-width ratio. For size 180
    		// and 162x108 cells it is 324x216 at x 1200.
    		_rectFZoom.left = width-size*4f;
    		_rectFZoom.right = _rectFZoom.left+size*1.8f;
    		_rectFZoom.top  = 0;
    		_rectFZoom.bottom = size*1.8f*_routeHeight/_routeWidth;
    		presentMiniSurface(canvas, width, height, (int) _rectFZoom.left, (int) _rectFZoom.top, (int) _rectFZoom.width(), (int) _rectFZoom.height());
    	}
	}
	
	/**
	 * Draws the whole grid as a small diamond: a gray background, visible cells in olive (ground)
	 * or yellow (street), and streets outside the visible window in light gray. Ground outside the
	 * window is left as background.
	 */
	private void presentMiniSurface(final Canvas canvas, final int width, final int height, final int startX, final int startY, final int targetWidth, final int targetHeight) {
		
		// Cached like _path and sharing _maxY_sav with it, so the background diamond keeps its
		// first position unless the canvas height changes.
		if(_path2 == null || height != _maxY_sav) {
			_maxY_sav = height;
			_path2 = new Path();
			_path2.setFillType(Path.FillType.EVEN_ODD);
			_path2.moveTo(startX, startY+targetHeight/2);
			_path2.lineTo(startX+targetWidth/2, startY);
			_path2.lineTo(startX+targetWidth, startY+targetHeight/2);
			_path2.lineTo(startX+targetWidth/2, startY+targetHeight);
			_path2.lineTo(startX, startY+targetHeight/2);
			_path2.close();
		}
		
		_paint.setColor(Color.GRAY);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_path2.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(_path2, _paint);
		
		// ---------------- create diamond route for surface ------------
		if (_path3 == null) {
			// Allocated once and reset afterwards; drawRoute resets it again for every cell.
			_path3 = new Path();
		} else {
			_path3.reset();
		}
		
		// ---------------- scale down height and width -----------------
		final int miniRouteWidth  = targetWidth/_gameSurface._surfaceSize;
		// Integer division, so a 324x216 minimap over a 20-cell surface gives 16x10 cells; the
		// remainder is left empty.
		final int miniRouteHeight = targetHeight/_gameSurface._surfaceSize;
 		// Same projection as the main view but over the full surface with no offsets. calcY is not
 		// shifted by startY, which the caller passes as 0.
 		for (int y=0; y<_gameSurface._surfaceSize; y++) {
			for (int x=y; x<_gameSurface._surfaceSize; x++) {			
				
				int calcX = (x-y)*miniRouteWidth/2; 
				int calcY = y*miniRouteHeight + (x-y)*miniRouteHeight/2;
				
				boolean draw = false;
				// A cell counts as visible when its column lies in offsetX..offsetX+size-1 and its
				// row in offsetY..offsetY+size-1.
				if (x >= _gameSurface._visualSurfaceOffsetX && x < _gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX &&
					y >= _gameSurface._visualSurfaceOffsetY && y < _gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY) {
					if (_gameSurface._surface[x][y]._cellType == CELL_TYPE.GROUND) {
						_paint3.setColor(Color.rgb( 193, 189, 79));
					} else {
						_paint3.setColor(Color.YELLOW);
					}
					draw=true;
				} else {
					if (_gameSurface._surface[x][y]._cellType == CELL_TYPE.GROUND) {
						draw = false;
					} else {
						_paint3.setColor(Color.LTGRAY);
						draw=true;
					}
				}
				if (draw) {
					drawRoute(canvas, startX+targetWidth/2+calcX-miniRouteWidth/2, calcY, miniRouteWidth, miniRouteHeight);
				}
			}

			for (int x=y; x<_gameSurface._surfaceSize; x++) {
				
				// Unlike the main view, the diagonal is skipped in the mirrored half, so each cell
				// is filled once. Here the cell is [y][x], so y is tested against the X offset and
				// x against the Y offset.
				if (y != x) { 
					int calcX = (x-y)*-miniRouteWidth/2;
					int calcY = y*miniRouteHeight + (x-y)*miniRouteHeight/2;

					boolean draw = false;
					if (y >= _gameSurface._visualSurfaceOffsetX && y < _gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX &&
						x >= _gameSurface._visualSurfaceOffsetY && x < _gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY) {
						if (_gameSurface._surface[y][x]._cellType == CELL_TYPE.GROUND) {
							_paint3.setColor(Color.rgb( 193, 189, 79));
						} else {
							_paint3.setColor(Color.YELLOW);
						}
						draw=true;
					} else {
						if (_gameSurface._surface[y][x]._cellType == CELL_TYPE.GROUND) {
							draw = false;
						} else {
							_paint3.setColor(Color.LTGRAY);
							draw=true;
						}
					}
					if (draw) {
						drawRoute(canvas, startX+targetWidth/2+calcX-miniRouteWidth/2, calcY, miniRouteWidth, miniRouteHeight);
					}
				}
			} 
		}
	}
	
	/**
	 * Fills a diamond inscribed in the given box, through the midpoints of its four edges, in the
	 * colour the caller already set on _paint3.
	 */
	private void drawRoute(Canvas canvas, int startX, int startY, int routeWidth, int routeHeight) {
		_path3.reset();
		_path3.setFillType(Path.FillType.EVEN_ODD);
		_path3.moveTo(startX, startY+routeHeight/2);
		_path3.lineTo(startX+routeWidth/2, startY);
		_path3.lineTo(startX+routeWidth, startY+routeHeight/2);
		_path3.lineTo(startX+routeWidth/2, startY+routeHeight);
		_path3.lineTo(startX, startY+routeHeight/2);
		_path3.close();
		_paint3.setStyle(Paint.Style.FILL_AND_STROKE);
		_path3.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(_path3, _paint3);
	}

	/**
	 * Places a car sprite at its cell's middle point. It is shifted a quarter cell toward its
	 * inner position ((0,0) up, (1,0) right, (0,1) left, (1,1) down). While the car heads to
	 * another cell, it slides up to a further quarter cell along its isometric direction in
	 * proportion to progress. The colour is applied by a multiplying filter.
	 */
	private void presentVehicle(final Canvas canvas, Vehicle v, Point middlePoint) {
		Bitmap bitmap = null;
		int bitmapX=0;
		int bitmapY=0;
		// offset while driving towards the next cell
		int progressX=0;
		int progressY=0;
		
		// Any inner position other than (0,0), (1,0) and (0,1) falls into the downward shift, the
		// same as (1,1).
		if(!v._innerCellPos.equals(0, 0)) {
			// innerpos 1,0 --> right
			if(v._innerCellPos.equals(1, 0)) {
				bitmapX = _routeWidth/4;
			// innerpos 0,1 --> left
			} else if(!v._innerCellPos.equals(0, 1)) {
				bitmapY = _routeHeight/4;				
			} else {
				bitmapX = -_routeWidth/4;
				
			}
		} else {
			// innerpos 0,0 --> top 
			bitmapY = -_routeHeight/4;				
		}
		
		// Directions slide as follows at full progress: west (-w/4,-h/4), north (+w/4,-h/4), east
		// (+w/4,+h/4), and anything else as south (-w/4,+h/4). Example: eastbound at half progress
		// with 162x108 cells gives (20, 13) after truncation.
		if (v._driveDir==DRIVE_DIR.WEST) {
			bitmap = _gameSurface._bm_robo_left;
			if(v._nextCell != null) {
				progressX = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*-_routeWidth/4f);
				progressY = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*-_routeHeight/4f);
			}
		} else if (v._driveDir==DRIVE_DIR.NORTH) {
			bitmap = _gameSurface._bm_robo_top;
			if(v._nextCell != null) {
				progressX = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*_routeWidth/4f);
				progressY = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*-_routeHeight/4f);
			}
		} else if (v._driveDir==DRIVE_DIR.EAST) {
			bitmap = _gameSurface._bm_robo_right;
			if(v._nextCell != null) {
				progressX = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*_routeWidth/4f);
				progressY = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*_routeHeight/4f);
			}
		} else {
			bitmap = _gameSurface._bm_robo_bottom;
			if(v._nextCell != null) {
				progressX = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*-_routeWidth/4f);
				progressY = (int) (v._progress*1f/Vehicle.PROGRESS_MAX*_routeHeight/4f);
			}
		}

		if (bitmap != null) {
			// Built once per car and kept on it. LightingColorFilter multiplies each channel by
			// the car colour and adds 1.
			if(v._colorFilter == null) {
				v._colorFilter = new LightingColorFilter(v._color, 1);
			}
			_paint2.setColorFilter(v._colorFilter);
			// The anchor moves left a quarter cell and up three quarters of a cell height from the
			// computed point, so the sprite's foot sits on that point.
			canvas.drawBitmap(bitmap, middlePoint.x+bitmapX+progressX-_routeWidth/4, middlePoint.y+bitmapY+progressY-_routeHeight*3/4, _paint2);
		}

	}
	
	/**
	 * Every event goes to the scale detector first. Pinches, multi-finger events and anything
	 * within 800 ms after a pinch are then swallowed. On lift, the finger's path is read as a pan
	 * swipe (straight or diagonal), an ignored drag, or a tap. Swipes only write the pending
	 * offsets, clamped so the window stays inside the surface. All thresholds are fixed pixel
	 * counts, and true is returned in every case.
	 */
	@Override
	public boolean onTouch(View ignore, MotionEvent event) {
		
		// ---------- Let the ScaleGestureDetector inspect all events.
        _mScaleDetector.onTouchEvent(event);
        
        // _mScalingInProzess is true between onScaleBegin and onScaleEnd.
        if(_mScalingInProzess) return true;
        if(event.getPointerCount()>1) return true;
        if (System.currentTimeMillis()-_mScalingFinished < 800) return true;

		int x,y;
		// Multi-pointer events have already returned, so the unmasked action is enough here.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_touchX = (int) event.getX();
				_touchY = (int) event.getY();
				break;
				
			case MotionEvent.ACTION_MOVE:
				break;
				
			case MotionEvent.ACTION_UP:
				x = (int) event.getX();
				y = (int) event.getY();
				
				// A horizontal screen pan changes both grid offsets in opposite directions. At an
				// edge only the free axis moves. Example: surface 20, view 10, X 10, Y 3: X cannot
				// grow, so only Y drops to 2.
				if ((_touchX-x > 200) && (Math.abs(_touchY-y) < 100)) {
					// -- move to the west --
					if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX < _gameSurface._surfaceSize &&
						_gameSurface._visualSurfaceOffsetY > 0) {
						_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX+1;
						_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
					} else {
						if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX < _gameSurface._surfaceSize && 
							_gameSurface._visualSurfaceOffsetY == 0) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX+1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						} else {
							if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX == _gameSurface._surfaceSize &&
								_gameSurface._visualSurfaceOffsetY > 0) {
								_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
								_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
							}
						}
					}
					return true;
				}
				// Mirror of the leftward swipe: X decreases and Y increases while both stay inside
				// 0..surface-size.
				if ((x-_touchX > 200) && (Math.abs(_touchY-y) < 100)) {
					// -- move to the east --
					if (_gameSurface._visualSurfaceOffsetX > 0 &&
						_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY < _gameSurface._surfaceSize) {
						_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
						_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY+1;
						
					} else {
						if (_gameSurface._visualSurfaceOffsetX > 0 && 
							_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY == _gameSurface._surfaceSize) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						} else {
							if (_gameSurface._visualSurfaceOffsetX == 0 &&
								_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY < _gameSurface._surfaceSize) {
								_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
								_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY+1;
							}
						}
					}
					return true;
				}
				// A vertical screen pan moves both offsets the same way; an upward swipe increases
				// both as far as the edges allow.
				if ((_touchY-y > 200) && (Math.abs(_touchX-x) < 100)) {
					// -- move to the north --
					if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX < _gameSurface._surfaceSize &&
						_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY < _gameSurface._surfaceSize) {
						_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX+1;
						_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY+1;
					} else {
						if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX < _gameSurface._surfaceSize && 
							_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY == _gameSurface._surfaceSize) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX+1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						} else {
							if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX == _gameSurface._surfaceSize &&
								_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY < _gameSurface._surfaceSize) {
								_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
								_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY+1;
							}
						}
					}
					return true;
				}
				// A downward swipe decreases both offsets, down to 0 each.
				if ((y-_touchY > 200) && (Math.abs(_touchX-x) < 100)) {
					// -- move to the south --
					if (_gameSurface._visualSurfaceOffsetX > 0 &&
						_gameSurface._visualSurfaceOffsetY > 0) {
						_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
						_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
					} else { 
						if (_gameSurface._visualSurfaceOffsetX > 0 &&
							_gameSurface._visualSurfaceOffsetY == 0) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						} else {
							if (_gameSurface._visualSurfaceOffsetX == 0 &&
								_gameSurface._visualSurfaceOffsetY > 0) {
								_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
								_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
							}
						}	
					}
					return true;
				}
				// Reached only when no straight swipe matched. The two axes must differ by under
				// 150 px and the path must exceed 250 px. Each diagonal moves one offset. Example:
				// finger moved 300 left and 280 down, which fails both straight tests (drift of
				// 100 or more) and then only decreases Y if it is above 0.
				if ( Math.abs(Math.abs(_touchX-x) - Math.abs(_touchY-y))<150 && Math.sqrt(Math.pow(Math.abs(_touchX-x), 2) + Math.pow(Math.abs(_touchY-y), 2)) > 250) {
					// -- move to the north/west --
					if (_touchX-x > 0 && y-_touchY > 0) {
						if (_gameSurface._visualSurfaceOffsetY > 0) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
						}
					// -- move to the north/east --
					} else if (x-_touchX > 0 && _touchY-y > 0) {
						if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetY < _gameSurface._surfaceSize) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY+1;
						}
					// -- move to the south/east --
					} else if (x-_touchX > 0 && y-_touchY > 0) {
						if (_gameSurface._visualSurfaceOffsetX > 0) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						}
					// -- move to the south/west --
					} else if (_touchX-x > 0 && _touchY-y > 0) {
						if (_gameSurface._visualSurfaceSize+_gameSurface._visualSurfaceOffsetX < _gameSurface._surfaceSize) {
							_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX+1;
							_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY;
						}
					} 
					return true;
				}
				// a drag that matched no swipe gesture is not treated as a click
				if (Math.sqrt(Math.pow(Math.abs(_touchX-x), 2) + Math.pow(Math.abs(_touchY-y), 2)) > 50) {
					return true;
				}
								
				// Only short presses with under 50 px of travel reach here.
				reactOnTouch(x,y);
				break;
				
			default:
				break;
				
		}    	
		return true;
	}
	
	/**
	 * Hit-tests the buttons first, in the order add street, delete street, add car, delete car,
	 * play/pause, reset. Only a tap outside all of them edits the touched cell according to the
	 * current mode.
	 */
	void reactOnTouch(final int x, final int y) {
    	Point cell;
    	
    	// ---- switch to add streets edit mode -----
		if (x>_rectfAddStr.left && x<_rectfAddStr.right && y>_rectfAddStr.top && y<_rectfAddStr.bottom) {
			_editMode = EDIT_MODE.ADD_STREET;
			return;
		}
		// ---- switch to delete streets edit mode -----
		if (x>_rectfDelStr.left && x<_rectfDelStr.right && y>_rectfDelStr.top && y<_rectfDelStr.bottom) {
			_editMode = EDIT_MODE.DEL_STREET;
			return;
		}
		// ---- switch to add vehicle edit mode -----
		if (x>_rectfAddCar.left && x<_rectfAddCar.right && y>_rectfAddCar.top && y<_rectfAddCar.bottom) {
			_editMode = EDIT_MODE.ADD_VEHICLE;
			return;
		}
		// ---- switch to delete vehicle edit mode -----
		if (x>_rectfDelCar.left && x<_rectfDelCar.right && y>_rectfDelCar.top && y<_rectfDelCar.bottom) {
			_editMode = EDIT_MODE.DEL_VEHICLE;
			return;
		}		
		// ---- switch between play and pause speed -----
		if (x>_rectfPlayPause.left && x<_rectfPlayPause.right && y>_rectfPlayPause.top && y<_rectfPlayPause.bottom) {
			// Any speed other than pause, not only max, switches to pause.
			if(RenderView._speed == RenderView.SPEED.pause) 
				RenderView._speed = SPEED.max;
			else
				RenderView._speed = SPEED.pause;
			return;
		}
		
		// ---- reset game -------------------
		if (x>_rectfReset.left && x<_rectfReset.right && y>_rectfReset.top && y<_rectfReset.bottom) {
		
	        // Asks for confirmation in a custom dialog; only the confirm button has an effect. It
	        // queues the reset for update and queues a full-size view at offset 0 for present.
	        // Cancel and back-dismiss leave everything unchanged.
	        LayoutInflater inflater = _game.getLayoutInflater();
	        View dialoglayout = inflater.inflate(R.layout.customdialog,
	        (ViewGroup) _game.findViewById(R.id.customtoast));
	        
	        TextView text = (TextView) dialoglayout.findViewById(R.id.texttoast);
	        text.setText(_game.getResources().getString(R.string.alert_question));
	    
			new AlertDialog.Builder(_game)
					.setView(dialoglayout)
		            .setPositiveButton(R.string.alert_quit, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	_resetApplied = true;
		                	_visualSurfaceSizeTmp = GameSurface.getInstance()._surfaceSize;
		                	_visualSurfaceOffsetXTmp = 0;
		    				_visualSurfaceOffsetYTmp = 0;
		                }
		            })
		            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                  }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
			              public void onCancel(DialogInterface dialog) {
			              }
			            }).show();					
			return;
		}
		
		// ---- no button, so it must be the game surface ----
		cell = _gameSurface.findTouchedCell(x, y, _routeWidth, _routeHeight);
		// findTouchedCell maps the pixel to a cell using the current cell size; a miss or a cell
		// outside the grid is ignored.
		if (cell == null) return;
		
		if (cell.y < 0 || cell.x < 0 || cell.x > _gameSurface._surfaceSize-1 || cell.y > _gameSurface._surfaceSize-1) return;

		// ---- modify street -----------------------------------------------------
		if (_editMode == EDIT_MODE.ADD_STREET) {
    		// A street is placed only where IS_STREET_POSSIBLE allows; its shape is assigned later
    		// by autoUpdateStreetTypes in update.
    		if(_gameSurface.IS_STREET_POSSIBLE(cell.x, cell.y)) {
				_gameSurface._surface[cell.x][cell.y]._cellType = SurfaceCell.CELL_TYPE.STREET;
				_streetsChanged = true;
    		}
    	// ---- delete street and vehicles -----------------------------------------
		} else if (_editMode == EDIT_MODE.DEL_STREET) {
			// Deleting a street also removes any cars on it at once; their list removal follows in
			// update.
			_gameSurface._surface[cell.x][cell.y]._cellType = SurfaceCell.CELL_TYPE.GROUND;
			deleteVehicles(cell.x, cell.y);
			_streetsChanged = true;
		// ---- add vehicle to street ---------------------------------------------
		} else if (_editMode == EDIT_MODE.ADD_VEHICLE) {
			if(_gameSurface._surface[cell.x][cell.y]._cellType == SurfaceCell.CELL_TYPE.STREET) {
				// A fresh Point becomes the new car's _currentCell. The car enters the cell slot
				// now, so it is drawn before it joins the factory list in the next update.
				Point p = new Point(cell.x, cell.y);
				if(!VehicleFactory.getInstance().isVehicleAtCell(p)) {		// do not add to a cell where a vehicle already is
					_vehicleToAdd = VehicleFactory.getInstance().createVehicle(Vehicle.DRIVE_TYPE.RANDOM);
					_vehicleToAdd._currentCell = p;
					_gameSurface._surface[cell.x][cell.y].addVehicle(_vehicleToAdd, _vehicleToAdd._innerCellPos);
				}
			} 
		// ---- delete vehicle from street ---------------------------------------------
		} else if (_editMode == EDIT_MODE.DEL_VEHICLE) {
			deleteVehicles(cell.x, cell.y);
		}

    }

	
	/**
	 * Collects every occupant of the cell's 2x2 slots for deferred removal from the vehicle list,
	 * then empties the cell at once. An empty cell adds nothing.
	 */
	private void deleteVehicles(int x, int y) {
		if (_gameSurface._surface[x][y]._vehicles[0][0]!=null) {
			_vehiclesToDelete.add(_gameSurface._surface[x][y]._vehicles[0][0]);
		}
		if (_gameSurface._surface[x][y]._vehicles[0][1]!=null) {
			_vehiclesToDelete.add(_gameSurface._surface[x][y]._vehicles[0][1]);
		}
		if (_gameSurface._surface[x][y]._vehicles[1][0]!=null) {
			_vehiclesToDelete.add(_gameSurface._surface[x][y]._vehicles[1][0]);
		}
		if (_gameSurface._surface[x][y]._vehicles[1][1]!=null) {
			_vehiclesToDelete.add(_gameSurface._surface[x][y]._vehicles[1][1]);
		}
		_gameSurface._surface[x][y].removeAllVehicle();
	}
    
	/**
	 * Empty: grid, cars and pending edits stay in memory across pause and resume, and nothing is
	 * released on dispose.
	 */
	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() {
		
	}

	
	/**
	 * Turns a pinch into one zoom step, whatever the pinch size. The direction is whichever of
	 * growing or shrinking callbacks happened more often.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Counts whether the cumulative factor rose or fell since the previous callback; an
         * unchanged factor counts for neither.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            if (mScaleFactor>_scaleCurrent) {
            	_scaleInCounter++;
            }
            if (mScaleFactor<_scaleCurrent) {
            	_scaleOutCounter++;
            }
            _scaleCurrent = mScaleFactor;
            return true;
        }

        /**
         * Blocks touch handling and starts fresh counts for this pinch.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _mScalingInProzess=true;
            _scaleInCounter = 0;
            _scaleOutCounter = 0;
            return true;
        }

        /**
         * Ends the pinch and starts the 800 ms touch lockout. Pinches with fewer than 3 growing
         * and 3 shrinking callbacks change nothing.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            _mScalingInProzess=false;
            _mScalingFinished = System.currentTimeMillis();
            
            if (_scaleInCounter < 3 && _scaleOutCounter < 3) {
            	return;
            }

            // Spreading shows one cell fewer, never fewer than MAX_ZOOM_IN, keeping the offsets.
            // Pinching shows one more, up to the whole surface.
            if (_scaleInCounter > _scaleOutCounter) {
            	_visualSurfaceSizeTmp = _gameSurface._visualSurfaceSize-1;
            	if (_visualSurfaceSizeTmp < GameSurface.MAX_ZOOM_IN) {
            		_visualSurfaceSizeTmp = GameSurface.MAX_ZOOM_IN;
            	}
            } else {
            	_visualSurfaceSizeTmp = _gameSurface._visualSurfaceSize+1;
            	if (_visualSurfaceSizeTmp > _gameSurface._surfaceSize) {
            		_visualSurfaceSizeTmp = _gameSurface._surfaceSize;
            		return;
            	}
            	// When the larger window would pass the surface edge, the offset is moved back by
            	// one. Example: surface 20, view 10, X offset 10 gives new size 11 and X offset 9.
            	// The other pending offset keeps its last pending value.
            	if (_visualSurfaceSizeTmp+_gameSurface._visualSurfaceOffsetX > _gameSurface._surfaceSize) {
    				_visualSurfaceOffsetXTmp = _gameSurface._visualSurfaceOffsetX-1;
    			}
    			if (_visualSurfaceSizeTmp+_gameSurface._visualSurfaceOffsetY > _gameSurface._surfaceSize) {
    				_visualSurfaceOffsetYTmp = _gameSurface._visualSurfaceOffsetY-1;
    			}            	
            }
        }
    }
	
	/**
	 * Measures the text at 48 px and scales the size linearly to reach the wanted width. Example:
	 * text 480 px wide at 48 with 480 px wanted stays 48; with 240 wanted it becomes 24. Text with
	 * zero measured width would divide by zero.
	 */
	private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        // Pick a reasonably large value for the test.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }
	
}
