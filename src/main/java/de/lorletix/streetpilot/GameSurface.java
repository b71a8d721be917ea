/*
 * Holds the game's square grid of SurfaceCell objects as one shared instance, together with tile
 * bitmaps scaled to the current cell size and a recursive route search over street cells. Callers
 * create it once through getInstance(int) and fill the grid with one of the generate methods. They
 * then call prepareScaledBitmaps before CELL2BITMAP, which reads the cached tiles and also writes
 * a cell's traffic-light bitmap state. The grid is indexed as _surface[i][j], and the neighbour
 * checks treat i-1 and i+1 as left and right and j-1 and j+1 as top and bottom. findNearestRoute
 * clears and refills the shared _routes list through traverseNextNode, which prunes paths longer
 * than the shortest route currently held.
 */
package de.lorletix.streetpilot;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import de.lorletix.streetpilot.SurfaceCell.CELL_TYPE;
import de.lorletix.streetpilot.SurfaceCell.CROSS_MODE;
import de.lorletix.streetpilot.SurfaceCell.STREET_ORIENT;
import de.lorletix.streetpilot.SurfaceCell.STREET_TYPE;

import java.util.ArrayList;
import java.util.Iterator;

public class GameSurface 
{
	// CONSTANTS ...
    public final static int   MAX_ZOOM_IN = 3;
	
	// CLASS MEMBER ...
	static GameSurface     _instance        = null;
	/**
	 * Grid cells addressed as [i][j], with i horizontal and j vertical; after the constructor
	 * every slot holds a SurfaceCell, and each generate method replaces all of them with new
	 * objects.
	 */
	SurfaceCell[][]        _surface         = null;
	public int             _surfaceSize     = 0;  
	/**
	 * Width and height in cells of the visible window that findTouchedCell scans; it starts equal
	 * to the whole grid. With the offsets added it must stay within _surfaceSize, or
	 * findTouchedCell indexes past the array.
	 */
	public int             _visualSurfaceSize    = 0;
	/**
	 * Grid index of the window's first column and first row; findTouchedCell adds them to its loop
	 * counters so it can return absolute cell coordinates.
	 */
	public int             _visualSurfaceOffsetX = 0;
	public int             _visualSurfaceOffsetY = 0;
	
	/**
	 * Shared by prepareScaledBitmaps and CELL2BITMAP, and each of them resets it before posting
	 * its own scale.
	 */
	Matrix _matrix = null;
	
	/**
	 * Tiles built by prepareScaledBitmaps at 1.05 times the cell scale; they stay null until that
	 * method runs with a nonzero cell size, and CELL2BITMAP hands them out unchanged.
	 */
	Bitmap _bm_ground           = null;
	Bitmap _bm_ground_opt       = null;
	Bitmap _bm_straight_hor     = null;
	Bitmap _bm_straight_ver     = null;
	Bitmap _bm_corner_tl        = null;
	Bitmap _bm_corner_tr        = null;
	Bitmap _bm_corner_br        = null;
	Bitmap _bm_corner_bl        = null;
	Bitmap _bm_branch_top       = null;
	Bitmap _bm_branch_top_go    = null;
	Bitmap _bm_branch_top_go2   = null;
	Bitmap _bm_branch_top_neutral = null;
	Bitmap _bm_branch_bottom    = null;
	Bitmap _bm_branch_bottom_go = null;
	Bitmap _bm_branch_bottom_go2= null;
	Bitmap _bm_branch_bottom_neutral= null;	
	Bitmap _bm_branch_left      = null;
	Bitmap _bm_branch_left_go   = null;
	Bitmap _bm_branch_left_go2  = null;
	Bitmap _bm_branch_left_neutral= null;	
	Bitmap _bm_branch_right     = null;
	Bitmap _bm_branch_right_go  = null;
	Bitmap _bm_branch_right_go2 = null;
	Bitmap _bm_branch_right_neutral= null;	
	Bitmap _bm_cross            = null;
	Bitmap _bm_cross_go         = null;
	Bitmap _bm_cross_go2        = null;
	Bitmap _bm_cross_neutral    = null;	
	/**
	 * Built at 0.7 times the cell scale, so each car is smaller than a cell.
	 */
	Bitmap _bm_robo_top         = null;
	Bitmap _bm_robo_right       = null;
	Bitmap _bm_robo_bottom      = null;
	Bitmap _bm_robo_left        = null;
	
	Bitmap _bm_street           = null;
	Bitmap _bm_street_del       = null;
	Bitmap _bm_auto             = null;
	Bitmap _bm_speed            = null;
	Bitmap _bm_zoom             = null;
    Bitmap _bm_marker_add       = null;
    Bitmap _bm_marker_del       = null;
    Bitmap _bm_marker_del_big   = null;
    Bitmap _bm_car              = null;
    Bitmap _bm_street_sym       = null;
    Bitmap _bm_frame_act        = null;
    Bitmap _bm_frame_dact       = null;
    Bitmap _bm_play             = null;
    Bitmap _bm_pause            = null;
    Bitmap _bm_reset             = null;
    Bitmap _bm_arrow_down       = null;
	
	/**
	 * Scale of the current tile set, where 0 means none has been built yet; prepareScaledBitmaps
	 * compares against it to skip rebuilding.
	 */
	float  _scale               = 0.0f;
	
	/**
	 * Candidate routes of the latest findNearestRoute call, finished and unfinished;
	 * traverseNextNode adds and removes entries while it searches.
	 */
	ArrayList<Route> _routes    = null;
	
	/**
	 * Number of route copies registered through routeAdd since the last findNearestRoute call,
	 * including copies that were dropped later.
	 */
	int _neededRoutes           = 0;
	
	
	/**
	 * Private, so the single instance comes only from getInstance(int). Every cell starts as a
	 * default SurfaceCell, and the visible window covers the whole grid with zero offsets.
	 */
	private GameSurface(int surfaceSize) 
	{
		_surfaceSize = surfaceSize;
		_visualSurfaceSize = surfaceSize;
		_surface = new SurfaceCell[_surfaceSize][_surfaceSize];
	
        generateEmptySurface();
        
        _routes = new ArrayList<Route>();
        _matrix = new Matrix();
	}
	

	/**
	 * Returns the existing instance without creating one, so it yields null, after logging a
	 * warning, if getInstance(int) has not been called yet.
	 */
	static public GameSurface getInstance()
	{
		if( _instance == null )
			Log.d("streetpilot", "ATTENTION: GameSurface is null!");
		
		return _instance;
	}
	

	/**
	 * Creates the instance on the first call only; later calls return the existing grid and ignore
	 * surfaceSize, so getInstance(12) after getInstance(8) still gives an 8 by 8 grid.
	 */
	static public GameSurface getInstance(int surfaceSize)
	{
		if( _instance == null )
			_instance = new GameSurface(surfaceSize);
		
		return _instance;
	}
	
	
    /**
     * Replaces every cell with a fresh default SurfaceCell, so any state held by the old cell
     * objects is dropped.
     */
    public void generateEmptySurface()
    {
        for( int i=0; i<_surfaceSize; i++ )
        {
        	for( int j=0; j<_surfaceSize; j++ )
        	{
        		_surface[i][j] = new SurfaceCell();
        	}
        }
    }
    
    
    /**
     * Rebuilds the grid with independent random draws per cell. (int)(Math.random()*2) is 0 or 1
     * and 1 makes ground, so about half the cells become streets; ground cells keep SurfaceCell's
     * default street type and orientation.
     */
    public void generateRandomSurface()
    {
    	// random-grid ...
        for( int i=0; i<_surfaceSize; i++ )
        {
        	for( int j=0; j<_surfaceSize; j++ )
        	{
        		_surface[i][j] = new SurfaceCell();
        		
        		int iRand = (int) (Math.random() * 2);
        		if(iRand==1)
        			_surface[i][j]._cellType = CELL_TYPE.GROUND;
        		else
	        		_surface[i][j]._cellType = CELL_TYPE.STREET;
        		
        		// what type of street?
        		if( _surface[i][j]._cellType == CELL_TYPE.STREET )
        		{
        			// The draw of 0 to 3 maps 1 to STRAIGTH, 2 to CORNER, 3 to BRANCH and 0 to
        			// CROSS, so each covers about a quarter of the streets.
        			int streetType = (int)(Math.random()*4);
        			if( streetType == 1 )
        			{
        				_surface[i][j]._streetType = STREET_TYPE.STRAIGTH;
        			} else
        			if( streetType == 2 )
        			{
        				_surface[i][j]._streetType = STREET_TYPE.CORNER;
        			} else
            		if( streetType == 3 )
            		{
            			_surface[i][j]._streetType = STREET_TYPE.BRANCH;	
            		}
            		else
            			_surface[i][j]._streetType = STREET_TYPE.CROSS;
        			
	        		// what orientation of the street?
        			int streetOrient = (int)(Math.random()*4);
        			// Orientation uses the same scheme: 1 is NORTH, 2 EAST, 3 SOUTH and 0 WEST. No
        			// neighbour is consulted, so adjacent random streets need not connect.
        			if( streetOrient == 1 )
        			{
        				_surface[i][j]._streetOrient = STREET_ORIENT.NORTH;
        			} else
        			if( streetOrient == 2 )
        			{
        				_surface[i][j]._streetOrient = STREET_ORIENT.EAST;
        			} else
            		if( streetOrient == 3 )
            		{
            			_surface[i][j]._streetOrient = STREET_ORIENT.SOUTH;	
            		}
            		else
            			_surface[i][j]._streetOrient = STREET_ORIENT.WEST;
        		}
        		
        		
        	}
        }
    }

    
    /**
     * Builds a fixed layout in which every cell sharing index i gets the same piece. i=0 is
     * ground, 1 and 2 are straights, 3 to 6 are corners, 7 to 10 are branches in NORTH, EAST,
     * SOUTH, WEST order and 11 is a cross. Cells with i of 12 or more stay STREET with
     * SurfaceCell's default type and orientation, and a smaller grid simply stops early.
     */
    public void generateSpecialSurface()
    {
    	// one street variant per row ...
        for( int i=0; i<_surfaceSize; i++ )
        {
        	for( int j=0; j<_surfaceSize; j++ )
        	{
        		_surface[i][j] = new SurfaceCell();
        		
        		_surface[i][j]._cellType = CELL_TYPE.STREET;
        		
        		if( i == 0 )
        			_surface[i][j]._cellType = CELL_TYPE.GROUND;
        		else
        		if( i == 1 )
        		{
        			_surface[i][j]._streetType  = STREET_TYPE.STRAIGTH;
        			_surface[i][j]._streetOrient= STREET_ORIENT.NORTH;
        		}
        		else
        		if( i == 2 )
        		{
        			_surface[i][j]._streetType  = STREET_TYPE.STRAIGTH;
        			_surface[i][j]._streetOrient= STREET_ORIENT.EAST;
        		}
        		else
            	if( i == 3 )
            	{
            		_surface[i][j]._streetType  = STREET_TYPE.CORNER;
                    _surface[i][j]._streetOrient= STREET_ORIENT.NORTH;
            	}
        		else
            	if( i == 4 )
            	{
            		_surface[i][j]._streetType  = STREET_TYPE.CORNER;
                    _surface[i][j]._streetOrient= STREET_ORIENT.EAST;
            	}
        		else
                if( i == 5 )
                {
                	_surface[i][j]._streetType  = STREET_TYPE.CORNER;
                	_surface[i][j]._streetOrient= STREET_ORIENT.SOUTH;
                }
                else
                if( i == 6 )
                {
                	_surface[i][j]._streetType  = STREET_TYPE.CORNER;
                	_surface[i][j]._streetOrient= STREET_ORIENT.WEST;
                }
                else
                if( i == 7 )
                {	
        			_surface[i][j]._streetType  = STREET_TYPE.BRANCH;
	        		_surface[i][j]._streetOrient= STREET_ORIENT.NORTH;
        		}
                else
                if( i == 8 )
                {
        			_surface[i][j]._streetType  = STREET_TYPE.BRANCH;
        			_surface[i][j]._streetOrient= STREET_ORIENT.EAST;
        		}
                else
                if( i == 9 )
                {
        			_surface[i][j]._streetType  = STREET_TYPE.BRANCH;
        			_surface[i][j]._streetOrient= STREET_ORIENT.SOUTH;
        		}
                else
                if( i == 10 )
                {
        			_surface[i][j]._streetType  = STREET_TYPE.BRANCH;
        			_surface[i][j]._streetOrient= STREET_ORIENT.WEST;
        		}
                else
                if( i == 11 )
                {
        			_surface[i][j]._streetType  = STREET_TYPE.CROSS;
        		}
        	}
        }
    }


    /**
     * Builds the cached tiles for cellSize pixels per cell. The scale is cellSize over the ground
     * image's height, so a 100 px ground image and cellSize 40 give 0.4, and the tiles come out at
     * 0.42, about 42 px. The ResourceManager images must be loaded before this call.
     */
    public void prepareScaledBitmaps( int cellSize )
    {
    	Bitmap ground         = ResourceManager._img_ground;          
    	Bitmap ground_opt     = ResourceManager._img_ground_opt;          

    	Bitmap street1a_img   = ResourceManager._img_street1a;
    	Bitmap street1b_img   = ResourceManager._img_street1b;
    	Bitmap street2a_img   = ResourceManager._img_street2a;
        Bitmap street2b_img   = ResourceManager._img_street2b;
    	Bitmap street2c_img   = ResourceManager._img_street2c;
    	Bitmap street2d_img   = ResourceManager._img_street2d;
		Bitmap street3a_img   = ResourceManager._img_street3a;
		Bitmap street3a_go_img= ResourceManager._img_street3a_go;
		Bitmap street3a_go2_img= ResourceManager._img_street3a_go2;
		Bitmap street3a_neutral_img= ResourceManager._img_street3a_neutral;
		Bitmap street3b_img   = ResourceManager._img_street3b;
		Bitmap street3b_go_img= ResourceManager._img_street3b_go;
		Bitmap street3b_go2_img= ResourceManager._img_street3b_go2;
		Bitmap street3b_neutral_img= ResourceManager._img_street3b_neutral;
		Bitmap street3c_img   = ResourceManager._img_street3c;
		Bitmap street3c_go_img= ResourceManager._img_street3c_go;
		Bitmap street3c_go2_img= ResourceManager._img_street3c_go2;
		Bitmap street3c_neutral_img= ResourceManager._img_street3c_neutral;
		Bitmap street3d_img   = ResourceManager._img_street3d;
		Bitmap street3d_go_img= ResourceManager._img_street3d_go;
		Bitmap street3d_go2_img= ResourceManager._img_street3d_go2;
		Bitmap street3d_neutral_img= ResourceManager._img_street3d_neutral;		
		Bitmap street4_img    = ResourceManager._img_street4;
		Bitmap street4_go_img = ResourceManager._img_street4_go;
		Bitmap street4_go2_img= ResourceManager._img_street4_go2;
		Bitmap street4_neutral_img= ResourceManager._img_street4_neutral;
		Bitmap car1_img       = ResourceManager._img_car1;
		Bitmap car2_img       = ResourceManager._img_car2;
		Bitmap car3_img       = ResourceManager._img_car3;
		Bitmap car4_img       = ResourceManager._img_car4;		
        Bitmap car_img        = ResourceManager._img_car;
        Bitmap street_sym_img = ResourceManager._img_street_sym;
        Bitmap frame_act_img  = ResourceManager._img_frame_act;
        Bitmap frame_dact_img = ResourceManager._img_frame_dact;
        Bitmap adder_img       = ResourceManager._img_marker_add;
        Bitmap deler_img       = ResourceManager._img_marker_del;
        Bitmap play_img       = ResourceManager._img_play;
        Bitmap pause_img      = ResourceManager._img_pause;
        Bitmap reset_img      = ResourceManager._img_reset;
        Bitmap arrow_down_img = ResourceManager._img_arrow_down;
		
    	float scale = (1.0f*cellSize)/(1.0f*ground.getHeight());
    	
    	// Skips all work when the scale has not changed since the last build. A cellSize of 0
    	// gives scale 0, which equals the initial _scale, so nothing is built and the tiles stay
    	// null.
    	if( scale == _scale )
    		return;
    	
    	Log.d("StreetPilot", "prepareScaledBitmaps ... (active)" );
    	
    	_matrix.reset();
    	
		_scale = scale;
    	// Street and ground tiles are enlarged 5% beyond the cell scale, so each tile comes out
    	// slightly bigger than its cell.
    	_matrix.postScale( 1.05f*scale, 1.05f*scale );
    	
    	// Every tile crops its source to the ground image's width and height, so each street image
    	// must be at least that large, or createBitmap throws IllegalArgumentException.
    	_bm_ground     = Bitmap.createBitmap(ground, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_ground_opt = Bitmap.createBitmap(ground_opt, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	
    	_bm_straight_hor = Bitmap.createBitmap(street1a_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_corner_tl    = Bitmap.createBitmap(street2a_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_top   = Bitmap.createBitmap(street3a_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_top_go= Bitmap.createBitmap(street3a_go_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_top_go2= Bitmap.createBitmap(street3a_go2_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_top_neutral= Bitmap.createBitmap(street3a_neutral_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	_bm_cross        = Bitmap.createBitmap(street4_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_cross_go     = Bitmap.createBitmap(street4_go_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	_bm_cross_go2    = Bitmap.createBitmap(street4_go2_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_cross_neutral= Bitmap.createBitmap(street4_neutral_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	
    	_bm_straight_ver = Bitmap.createBitmap(street1b_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_corner_tr    = Bitmap.createBitmap(street2b_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_corner_br    = Bitmap.createBitmap(street2c_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_corner_bl    = Bitmap.createBitmap(street2d_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_right = Bitmap.createBitmap(street3b_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_right_go= Bitmap.createBitmap(street3b_go_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_right_go2= Bitmap.createBitmap(street3b_go2_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_right_neutral= Bitmap.createBitmap(street3b_neutral_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	_bm_branch_bottom= Bitmap.createBitmap(street3c_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_bottom_go= Bitmap.createBitmap(street3c_go_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_bottom_go2= Bitmap.createBitmap(street3c_go2_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_bottom_neutral= Bitmap.createBitmap(street3c_neutral_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	_bm_branch_left  = Bitmap.createBitmap(street3d_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_left_go= Bitmap.createBitmap(street3d_go_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_left_go2= Bitmap.createBitmap(street3d_go2_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);
    	_bm_branch_left_neutral= Bitmap.createBitmap(street3d_neutral_img, 0, 0, ground.getWidth(), ground.getHeight(), _matrix, true);    	
    	// The arrow is cropped to its own size but uses the same 1.05 tile scale.
    	_bm_arrow_down  = Bitmap.createBitmap(arrow_down_img, 0, 0, arrow_down_img.getWidth(), arrow_down_img.getHeight(), _matrix, true);
    	// The reset is needed because postScale multiplies onto whatever the matrix already holds;
    	// without it the car scale would be applied on top of the tile scale.
    	_matrix.reset();
    	_matrix.postScale( 0.7f*scale, 0.7f*scale );
    	// All four car images are cropped to car1's dimensions.
    	_bm_robo_top     = Bitmap.createBitmap(car1_img, 0, 0, car1_img.getWidth(), car1_img.getHeight(), _matrix, true);  
    	_bm_robo_right   = Bitmap.createBitmap(car2_img, 0, 0, car1_img.getWidth(), car1_img.getHeight(), _matrix, true);  
    	_bm_robo_bottom  = Bitmap.createBitmap(car3_img, 0, 0, car1_img.getWidth(), car1_img.getHeight(), _matrix, true);  
    	_bm_robo_left    = Bitmap.createBitmap(car4_img, 0, 0, car1_img.getWidth(), car1_img.getHeight(), _matrix, true);  
    	
        // The interface images get a null matrix, so they are copied at source size whatever
        // cellSize is. Each is cropped to car_img's width, and the two marker images take their
        // heights from the frame images, so each must be at least that large.
        _bm_car        = Bitmap.createBitmap(car_img, 0, 0, car_img.getWidth(), car_img.getHeight(), null, true);
        _bm_street_sym = Bitmap.createBitmap(street_sym_img, 0, 0, car_img.getWidth(), car_img.getHeight(), null, true);
        _bm_frame_act  = Bitmap.createBitmap(frame_act_img, 0, 0, car_img.getWidth(), frame_act_img.getHeight(), null, true);
        _bm_frame_dact = Bitmap.createBitmap(frame_dact_img, 0, 0, car_img.getWidth(), frame_dact_img.getHeight(), null, true);
        _bm_marker_add   = Bitmap.createBitmap(adder_img, 0, 0, car_img.getWidth(), frame_act_img.getHeight(), null, true);
        _bm_marker_del   = Bitmap.createBitmap(deler_img, 0, 0, car_img.getWidth(), frame_dact_img.getHeight(), null, true);
        _bm_play         = Bitmap.createBitmap(play_img, 0, 0, car_img.getWidth(), car_img.getHeight(), null, true);
        _bm_pause        = Bitmap.createBitmap(pause_img, 0, 0, car_img.getWidth(), car_img.getHeight(), null, true);
        _bm_reset        = Bitmap.createBitmap(reset_img, 0, 0, car_img.getWidth(), car_img.getHeight(), null, true);
    }

    
    private void setBitmapMipMap( Bitmap bm )
    {
    	Log.d("streetpilot", "ENTERED setBitmapMipMap");
    }
    
    
    /**
     * Chooses the cached tile for cell (i,j), so prepareScaledBitmaps must have run first or the
     * result is null. It also returns null for a cell type other than GROUND or STREET, and for a
     * street whose type, or a branch whose orientation, matches none of the cases.
     */
    public Bitmap CELL2BITMAP( Game game, int i, int j, int cellSize, boolean npcMode, boolean npcMapLook )
    {
    	// Leaves the shared _matrix holding the plain cell scale; the returned bitmap comes from
    	// the cache and is not scaled here.
    	_matrix.reset();

    	float scale = (1.0f*cellSize)/(1.0f*ResourceManager._img_ground.getHeight());
    	_matrix.postScale( scale, scale );
    	
    	Bitmap bitmap = null;
    	
    	if(_surface[i][j]._cellType==CELL_TYPE.GROUND)
    	{
    		bitmap = _bm_ground;
    		// in map-look, highlight ground where a street may be placed ...
    		if( npcMapLook && IS_STREET_POSSIBLE(i,j) )
    			bitmap = _bm_ground_opt;
    	} else
    	if(_surface[i][j]._cellType==CELL_TYPE.STREET)  
    	{
    		// For straights, NORTH and SOUTH pick the vertical tile and any other orientation
    		// picks the horizontal one.
    		if( _surface[i][j]._streetType == STREET_TYPE.STRAIGTH )
    		{
    			bitmap = _bm_straight_hor;
    			if( _surface[i][j]._streetOrient == STREET_ORIENT.NORTH ||
    				_surface[i][j]._streetOrient == STREET_ORIENT.SOUTH )
    				bitmap = _bm_straight_ver;
    		} else
    		if( _surface[i][j]._streetType == STREET_TYPE.CORNER )
    		{
    			// Corners default to top-left, which also covers NORTH; EAST, SOUTH and WEST pick
    			// the other three tiles.
    			bitmap = _bm_corner_tl;
    			if( _surface[i][j]._streetOrient == STREET_ORIENT.EAST )
    				bitmap = _bm_corner_tr;
    			if( _surface[i][j]._streetOrient == STREET_ORIENT.SOUTH )
    				bitmap = _bm_corner_br;
    			if( _surface[i][j]._streetOrient == STREET_ORIENT.WEST )
    				bitmap = _bm_corner_bl;
    		} else
        	if( _surface[i][j]._streetType == STREET_TYPE.BRANCH )
        	{
        		if( _surface[i][j]._streetOrient == STREET_ORIENT.NORTH )
        		{
                	// With a traffic light, the tile depends on _trafficMode: HORIZONTAL picks
                	// _go2, VERTICAL picks _go and anything else picks _neutral. The choice is
                	// stored in the cell's _surfaceBitmap and _trafficStateChange is cleared, so
                	// the call changes the cell as well as reading it. The other three
                	// orientations repeat this.
                	if( _surface[i][j]._trafficLight )
                	{ 
                		if( _surface[i][j]._trafficMode == CROSS_MODE.HORIZONTAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_top_go2;
                		else
                		if( _surface[i][j]._trafficMode == CROSS_MODE.VERTICAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_top_go;
                		else
                			_surface[i][j]._surfaceBitmap = _bm_branch_top_neutral;
                	 	_surface[i][j]._trafficStateChange = false;
                 		
                 		bitmap = _surface[i][j]._surfaceBitmap;
                 	} else
        			bitmap = _bm_branch_top;
        		} else
        		if( _surface[i][j]._streetOrient == STREET_ORIENT.EAST )
        		{
        			if( _surface[i][j]._trafficLight )
                	{ 
        				if( _surface[i][j]._trafficMode == CROSS_MODE.HORIZONTAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_right_go2;
                		else
                		if( _surface[i][j]._trafficMode == CROSS_MODE.VERTICAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_right_go;
                		else
                			_surface[i][j]._surfaceBitmap = _bm_branch_right_neutral;
                	 	_surface[i][j]._trafficStateChange = false;
                 		
                 		bitmap = _surface[i][j]._surfaceBitmap;
                 	} else
        			bitmap = _bm_branch_right;
        		} else
            	if( _surface[i][j]._streetOrient == STREET_ORIENT.SOUTH )
            	{
            		if( _surface[i][j]._trafficLight )
                	{ 
            			if( _surface[i][j]._trafficMode == CROSS_MODE.HORIZONTAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_bottom_go2;
                		else
                		if( _surface[i][j]._trafficMode == CROSS_MODE.VERTICAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_bottom_go;
                		else
                			_surface[i][j]._surfaceBitmap = _bm_branch_bottom_neutral;
                	 	_surface[i][j]._trafficStateChange = false;
                 		
                 		bitmap = _surface[i][j]._surfaceBitmap;
                 	} else	
            			bitmap = _bm_branch_bottom;
           	 	} else	
                if( _surface[i][j]._streetOrient == STREET_ORIENT.WEST )
                {
                	if( _surface[i][j]._trafficLight )
                	{ 
                		if( _surface[i][j]._trafficMode == CROSS_MODE.HORIZONTAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_left_go2;
                		else
                		if( _surface[i][j]._trafficMode == CROSS_MODE.VERTICAL )
                			_surface[i][j]._surfaceBitmap = _bm_branch_left_go;
                		else
                			_surface[i][j]._surfaceBitmap = _bm_branch_left_neutral;
                	 	_surface[i][j]._trafficStateChange = false;
                 		
                 		bitmap = _surface[i][j]._surfaceBitmap;
                 	} else
            			bitmap = _bm_branch_left;
                } 		
            } else
            if( _surface[i][j]._streetType == STREET_TYPE.CROSS )
            {
            	if( _surface[i][j]._trafficLight )
            	{ 
            		// For a cross the mapping is the reverse of the branches: HORIZONTAL picks
            		// _bm_cross_go and VERTICAL picks _bm_cross_go2.
            		if( _surface[i][j]._trafficMode == CROSS_MODE.HORIZONTAL )
            			_surface[i][j]._surfaceBitmap = _bm_cross_go;
            		else
            		if( _surface[i][j]._trafficMode == CROSS_MODE.VERTICAL )
            			_surface[i][j]._surfaceBitmap = _bm_cross_go2;
            		else
            			_surface[i][j]._surfaceBitmap = _bm_cross_neutral;
            	 	_surface[i][j]._trafficStateChange = false;
             		
             		bitmap = _surface[i][j]._surfaceBitmap;
             	} else
            		bitmap = _bm_cross;
            }
    	}
        
    	return bitmap;
    }
    
    
    /**
     * Stops at the first STREET cell; a grid of size 0, or one with no street cell, gives false.
     */
    public boolean hasStreets()
    {
    	for( int i=0; i<_surfaceSize; i++ )
        {
        	for( int j=0; j<_surfaceSize; j++ )
        	{
        		if( _surface[i][j]._cellType == CELL_TYPE.STREET )
        			return true;
        	}
    	}
    	return false;
    }
    
    
    /**
     * A ground cell may take a street only if that would not complete a 2x2 block of non-ground
     * cells. Each of the four blocks containing (i,j) is tested, so if (4,4), (5,4) and (4,5) are
     * all non-ground, (5,5) is refused. Blocks that reach past the grid edge are skipped, and a
     * cell that is not GROUND is always refused.
     */
    public boolean IS_STREET_POSSIBLE( int i, int j )
    {
    	if( _surface[i][j]._cellType != CELL_TYPE.GROUND )
    		return false;
    	
    	// Check top-left ...
    	if( i>0 && j>0 )
    	{
        	if( _surface[i-1][j-1]._cellType != CELL_TYPE.GROUND &&
        		_surface[i-1][j]._cellType   != CELL_TYPE.GROUND &&
        		_surface[i][j-1]._cellType   != CELL_TYPE.GROUND )
            	return false;
    	}

    	// Check top-right ...
    	if( i<_surfaceSize-1 && j>0 )
    	{
        	if( _surface[i][j-1]._cellType   != CELL_TYPE.GROUND &&
        		_surface[i+1][j-1]._cellType != CELL_TYPE.GROUND &&
        		_surface[i+1][j]._cellType   != CELL_TYPE.GROUND )
            	return false;
    	}

    	// Check bottom-right ...
    	if( i<_surfaceSize-1 && j<_surfaceSize-1 )
    	{
        	if( _surface[i+1][j]._cellType   != CELL_TYPE.GROUND &&
        		_surface[i+1][j+1]._cellType != CELL_TYPE.GROUND &&
        		_surface[i][j+1]._cellType   != CELL_TYPE.GROUND )
            	return false;
    	}

    	// Check bottom-left ...
    	if( i>0 && j<_surfaceSize-1 )
    	{
        	if( _surface[i][j+1]._cellType   != CELL_TYPE.GROUND &&
        		_surface[i-1][j+1]._cellType != CELL_TYPE.GROUND &&
        		_surface[i-1][j]._cellType   != CELL_TYPE.GROUND )
            	return false;
    	}
    	
    	return true;
    }
    
    
    /**
     * True only for an in-grid neighbour of type STREET, so the grid edge counts as no street. The
     * left and right tests move i, and the top and bottom tests move j.
     */
    private boolean HAS_LEFT_STREET( int i, int j )
    {
    	if( i>0 && _surface[i-1][j]._cellType == CELL_TYPE.STREET )
    		return true;
    	else
    		return false;
    }

    
    private boolean HAS_RIGHT_STREET( int i, int j )
    {
    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType == CELL_TYPE.STREET )
    		return true;
    	else
    		return false;
    }
    
    
    private boolean HAS_TOP_STREET( int i, int j )
    {
    	if( j>0 && _surface[i][j-1]._cellType == CELL_TYPE.STREET )
    		return true;
    	else
    		return false;
    }

    
    private boolean HAS_BOTTOM_STREET( int i, int j )
    {
    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType == CELL_TYPE.STREET )
    		return true;
    	else
    		return false;
    }

    
    /**
     * Unlike the HAS_ helpers, this accepts any indices and returns false for ones outside the
     * grid instead of indexing the array.
     */
    public boolean IS_A_STREET( int i, int j )
    {
		if( i>=0 && j>=0 && i<=_surfaceSize-1 && j<=_surfaceSize-1 )
			return ((_surface[i][j]._cellType == CELL_TYPE.STREET) ? true : false);
		else
    		return false;
    }

    
    /**
     * True when all four neighbours are non-ground; the cell itself is not checked. Border cells
     * always fail, and because the border test comes first the neighbour lookups never leave the
     * array.
     */
    public boolean IS_CROSS( int i, int j )
    {
    	
    	// no street at any border in a cross!
    	if( i!=0 && j!=0 && i!=_surfaceSize-1 && j!=_surfaceSize-1 &&
        	_surface[i][j+1]._cellType != CELL_TYPE.GROUND &&
        	_surface[i][j-1]._cellType != CELL_TYPE.GROUND &&
        	_surface[i+1][j]._cellType != CELL_TYPE.GROUND &&
        	_surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		return true;
    	else
    		return false;
    }
    

    /**
     * Despite their names, noBottom and noTop are true when that side is ground or the grid edge,
     * while noRight and noLeft are true when that side is non-ground or the edge. The result is
     * true for ground above and below plus at least one horizontal side that is non-ground or at
     * the edge; an interior cell with ground on all four sides gives false.
     */
    public boolean IS_STRAIGHT_HR( int i, int j )
    {
    	// if no streets to top/down, but/or to left/right
    	// this is a horizontal straight
    	
    	boolean noBottom = false;
    	boolean noTop    = false;
    	boolean noRight  = false;
    	boolean noLeft   = false;

    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noBottom = false;
    	else 
    		noBottom = true;
    		
    	if( j>0 && _surface[i][j-1]._cellType != CELL_TYPE.GROUND )
    		noTop    = false;
    	else
    		noTop    = true;
    	
    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType == CELL_TYPE.GROUND )
    		noRight  = false;
    	else 
    		noRight  = true;
    	
    	if( i>0 && _surface[i-1][j]._cellType == CELL_TYPE.GROUND )
    		noLeft   = false;
    	else 
    		noLeft   = true;
    	
    	return (noBottom && noTop && (noRight || noLeft));
    }
    
    
    /**
     * Mirrors IS_STRAIGHT_HR: left and right must be ground or the edge, and at least one of top
     * and bottom must be non-ground or the edge.
     */
    public boolean IS_STRAIGHT_VR( int i, int j )
    {
    	// if no streets to right/left, but/or to top/down
    	// this is a vertical straight
    	
    	boolean noRight  = false;
    	boolean noLeft   = false;
    	boolean noBottom = false;
    	boolean noTop    = false;
    	
    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noRight  = false;
    	else
    		noRight  = true;
    	
    	if( i>0 && _surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		noLeft   = false;
    	else 
    		noLeft   = true;
    	
    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType == CELL_TYPE.GROUND )
    		noBottom = false;
    	else 
    		noBottom = true;
    	
    	if( j>0 && _surface[i][j-1]._cellType == CELL_TYPE.GROUND )
    		noTop    = false;
    	else
    		noTop    = true;
    	
    	return ((noBottom || noTop) && noRight && noLeft);
    }
    
    
    /**
     * True when top and left are non-ground and right and bottom are ground or the edge; any cell
     * in column i=0 or row j=0 fails through noLR.
     */
    public boolean IS_CORNER_TL( int i, int j )
    {
    	boolean noLR    = false;
    	boolean noRight = false;
    	boolean noBottom= false;
    	
    	if( i!=0 && j!=0 && _surface[i][j-1]._cellType != CELL_TYPE.GROUND && 
    						_surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		noLR = true;
    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noRight = false;
    	else 
    		noRight = true;

    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noBottom = false;
    	else
    		noBottom = true;
    	
    	return (noLR && noRight && noBottom);
    }
    
    
    /**
     * Needs top and right non-ground, with left and bottom ground or the edge. The early return
     * removes the cells whose top or right neighbour would lie outside the grid before those
     * neighbours are read.
     */
    public boolean IS_CORNER_TR( int i, int j )
    {
    	if( i==_surfaceSize-1 || j==0 )
    		return false; 
    	
    	boolean noTR   = false;
    	boolean noLeft = false;
    	boolean noDown = false;

    	if( _surface[i][j-1]._cellType != CELL_TYPE.GROUND && 
    		_surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noTR = true;
    	else
    		noTR = false;

    	if( i>0 && _surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		noLeft = false;
    	else
    		noLeft = true;

    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noDown = false;
    	else
    		noDown = true;
    	
    	return (noTR && noLeft && noDown);
    }

    
    /**
     * Needs right and bottom non-ground, with top and left ground or the edge; the guard keeps the
     * i+1 and j+1 lookups inside the grid.
     */
    public boolean IS_CORNER_BR( int i, int j )
    {
    	if( i==_surfaceSize-1 || j==_surfaceSize-1 )
    		return false;
    	
    	boolean noTop     = false;
    	boolean noLeft    = false;
    	boolean noBR      = false;
    	
    	if( j>0 && _surface[i][j-1]._cellType != CELL_TYPE.GROUND )
    		noTop = false;
    	else
    		noTop = true;

    	if( i>0 && _surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		noLeft = false;
    	else 
    		noLeft = true;
    	
    	if( _surface[i+1][j]._cellType != CELL_TYPE.GROUND && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noBR = true;
    	else
    		noBR = false;
    	
    	return (noTop && noLeft && noBR);
    }

    
    /**
     * Needs left and bottom non-ground, with top and right ground or the edge; the guard keeps the
     * i-1 and j+1 lookups inside the grid.
     */
    public boolean IS_CORNER_BL( int i, int j )
    {
    	if( i==0 || j==_surfaceSize-1 ) 
    		return false;

    	boolean noTop   = false;
    	boolean noRight = false;
    	boolean noBL    = false;

    	if( j>0 && _surface[i][j-1]._cellType != CELL_TYPE.GROUND )
    		noTop = false;
    	else
    		noTop = true;

    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noRight = false;
    	else 
    		noRight = true;

    	if( _surface[i-1][j]._cellType != CELL_TYPE.GROUND && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noBL = true;
    	else
    		noBL = false;
    	
    	return (noTop && noRight && noBL);
    }

    
    /**
     * A T piece with arms up, left and right: those three neighbours must be non-ground and bottom
     * must be ground or the edge. The guard removes the edges those three lookups would cross.
     */
    public boolean IS_BRANCH_TOP( int i, int j )
    {
    	if( i==0 || j==0 || i==_surfaceSize-1 )
    		return false;

    	boolean noBottom  = false;
    	boolean noTLR     = false;

    	if( j<_surfaceSize-1 && _surface[i][j+1]._cellType != CELL_TYPE.GROUND )
    		noBottom = false;
    	else 
    		noBottom = true;

    	if( _surface[i][j-1]._cellType != CELL_TYPE.GROUND && 
    		_surface[i-1][j]._cellType != CELL_TYPE.GROUND &&
    		_surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noTLR = true;
    	else
    		noTLR = false;
    	
    	return (noBottom && noTLR);
    }

    
    /**
     * Arms up, right and down; despite its name, noBottom holds when those three are non-ground.
     * Left must be ground or the edge.
     */
    public boolean IS_BRANCH_RIGHT( int i, int j )
    {
        if( j==0 || i==_surfaceSize-1 || j==_surfaceSize-1 )
        	return false;

        boolean noLeft    = false;
        boolean noBottom  = false;

        if( i>0 && _surface[i-1][j]._cellType != CELL_TYPE.GROUND )
        	noLeft = false;
        else
        	noLeft = true;

        if( _surface[i][j+1]._cellType != CELL_TYPE.GROUND &&
        	_surface[i][j-1]._cellType != CELL_TYPE.GROUND &&
        	_surface[i+1][j]._cellType != CELL_TYPE.GROUND )
        	noBottom = true;
        else
    		noBottom = false;
        
        return (noLeft && noBottom);
    }

    
    /**
     * Arms left, right and down; here noBottom holds when those three are non-ground, and top must
     * be ground or the edge.
     */
    public boolean IS_BRANCH_BOTTOM( int i, int j )
    {
    	if( i==0 || j==_surfaceSize-1 || i==_surfaceSize-1 )
    		return false;
    	
    	boolean noTop       = false;
    	boolean noBottom    = false;
    	
    	if( j>0 && _surface[i][j-1]._cellType != CELL_TYPE.GROUND )
    		noTop = false;
    	else
    		noTop = true;

    	if( _surface[i][j+1]._cellType != CELL_TYPE.GROUND && 
    		_surface[i-1][j]._cellType != CELL_TYPE.GROUND &&
    		_surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noBottom = true;
    	else
    		noBottom = false;
    	
    	return (noTop && noBottom);
    }

    
    /**
     * Arms up, down and left must be non-ground and right must be ground or the edge; the guard
     * keeps i-1, j-1 and j+1 in range.
     */
    public boolean IS_BRANCH_LEFT( int i, int j )
    {
    	if( i==0 || j==0 || j==_surfaceSize-1 )
    		return false;
    	
    	boolean noRight   = false;
    	boolean noTBL     = false;

    	if( i<_surfaceSize-1 && _surface[i+1][j]._cellType != CELL_TYPE.GROUND )
    		noRight = false;
    	else
    		noRight = true;

    	if( _surface[i][j-1]._cellType != CELL_TYPE.GROUND && 
    		_surface[i][j+1]._cellType != CELL_TYPE.GROUND &&
    		_surface[i-1][j]._cellType != CELL_TYPE.GROUND )
    		noTBL = true;
    	else
    		noTBL = false;
    	
    	return (noRight && noTBL);
    }
    
    
    /**
     * Maps a touch position to the absolute grid coordinates of the visible cell whose region
     * around its _middlePoint contains it, or returns null. Cells are scanned with i outer and j
     * inner, so where two regions contain the point, the lower i and then the lower j wins. Every
     * visible cell's _middlePoint must be set before the call.
     */
    public Point findTouchedCell( int mouseX, int mouseY, int offset, int cellSize )
    {
    	for( int i=0; i<_visualSurfaceSize; i++ )
    	{
    		for( int j=0; j<_visualSurfaceSize; j++ )
    		{
    			Point p = _surface[_visualSurfaceOffsetX + i][_visualSurfaceOffsetY + j]._middlePoint;
    			
    			// The bounds are exclusive. Below the middle, y may reach the cell's lower edges,
    			// which fall 2 px per 3 px across in the 3:2 layout, down to the bottom corner. For
    			// cellSize 40 and middle (100,200), x must lie in (80,120) and y in (180,210), or
    			// in (180,220) straight below the middle.
    			if( mouseX > p.x - cellSize/2 && mouseX < p.x + cellSize/2 && 
    				mouseY > p.y - cellSize/2 && mouseY < p.y + Math.max(cellSize/4, cellSize/2 - Math.abs(mouseX - p.x)*2/3) )
    				return new Point( i + _visualSurfaceOffsetX, j + _visualSurfaceOffsetY );
    		}
    	}
    	
    	return null;
    }
    
    
    /**
     * Picks the route with the fewest points and keeps the earlier one on ties; -1 marks that no
     * size has been seen yet. Returns null on an empty list, and routes still being built count
     * too.
     */
    private Route getNearestRoute()
    {
    	Route nearestR = null;
		int minSize = -1;
    	
    	if( !_routes.isEmpty() )
        {
        	for( Route r : _routes )
        	{
        		int rSize = r._points.size();
        		
        		if( rSize < minSize || minSize==-1 )
        		{
        			nearestR = r; 
        			minSize = rSize; 
        		}
        	}
        }
    	
    	return nearestR;
    }
    
    
    /**
     * Searches street paths from (fromI,fromJ) to (toI,toJ) and returns the one with the fewest
     * cells, or null when either end is not a street or no path survives. A returned route lists
     * the cells from start to goal, both included.
     */
    public Route findNearestRoute( int fromI, int fromJ, int toI, int toJ )
    {
    	Log.d("streetpilot", "findNearestRoute ...");
    	
    	_neededRoutes = 0;
    	
    	if( !IS_A_STREET(fromI,fromJ) || !IS_A_STREET(toI,toJ) )
    		return null;	
    	
    	// first clear old routes ...
    	if( _routes != null )
    	{
    		// Old routes are emptied before the list is cleared, so a Route returned by an earlier
    		// call loses its points here.
    		if( !_routes.isEmpty() ) 
	    	{
    			Iterator<Route>iter = _routes.iterator();
    			
		    	while (iter.hasNext()) 
				{
					Route r = iter.next();
					r.delete();
		    	}
	    	}
    		_routes.clear();
    	}
	
    	// then build new routes, add to set ...
    	Route r = new Route();
    	// The seed route is in the list before the search starts, so the pruning step in
    	// traverseNextNode always has something to compare against.
    	_routes.add(r);
    	
    	Route nearestR = null;
    	
    	// A false result means every path was dropped, and nearestR then stays null.
    	if( traverseNextNode( fromI, fromJ, toI, toJ, r ) )
    	{
    		Log.d("streetpilot", "Number of found routes: " + _routes.size());

    		nearestR = getNearestRoute();
    	}
    	
    	Log.d("streetpilot", "nearestR = " + nearestR);
    	
    	return nearestR;
    }
    
    
    /**
     * A depth-first step: it appends (fromI,fromJ) to route and explores each unvisited street
     * neighbour in the order top, right, bottom, left. Routes that reach the target stay in
     * _routes, while routes that dead-end or grow too long are removed. Returns whether any branch
     * from this cell reached the target; recursion uses one stack frame per cell of the path.
     */
    private boolean traverseNextNode( int fromI, int fromJ, int toI, int toJ, Route route )
    {
    	route.addPoint( new Point(fromI, fromJ) );
    	
    	// last one good? get the route ...
    	if( fromI==toI && fromJ==toJ )
    	{
    		// Reaching the target leaves route in _routes as a finished path. With streets at
    		// (0,0), (1,0) and (2,0) and a search from (0,0) to (2,0), only the right neighbour is
    		// open at each step, so the seed route grows to three points and returns here.
    		return true;
    	}
    	
    	// too long, stop traversing further ...
    	if( !_routes.isEmpty() )
    	{
    		// Compares against the shortest route currently held, finished or not, and including
    		// this one; a route is never shorter than itself, so only strictly longer routes are
    		// dropped.
    		Route nearestR = getNearestRoute(); 
    		if( route._points.size() > nearestR._points.size() )
    		{
    			_routes.remove(route);

    			return false;
    		}
    	}
    			
    	boolean hasTop=false, hasRight=false, hasBottom=false, hasLeft=false;
    	int routeCount=0;
    	
    		
    	// A neighbour already on this route is skipped, which stops a path from looping back on
    	// itself.
    	if( HAS_TOP_STREET(fromI, fromJ) && !route.hasPoint(fromI, fromJ-1) )  
    	{ 
    		hasTop=true; 
    		routeCount++; 
    	} else hasTop=false; 

    	if( HAS_RIGHT_STREET(fromI, fromJ) && !route.hasPoint(fromI+1, fromJ) )   
    	{ 
    		hasRight=true; 
    		routeCount++; 
    	} else hasRight=false;    

    	if( HAS_BOTTOM_STREET(fromI, fromJ) && !route.hasPoint(fromI, fromJ+1) ) 
    	{ 
    		hasBottom=true;
    		routeCount++; 
    	} else hasBottom=false;    

    	if( HAS_LEFT_STREET(fromI, fromJ) && !route.hasPoint(fromI-1, fromJ) ) 
    	{ 
    		hasLeft=true;
    		routeCount++; 
    	} else hasLeft=false;    
    	
    		
    	// dead-end? cancel the route ...
    	if( routeCount == 0 )
    	{
    		_routes.remove(route);
    		
    		return false;
    	}

    	
    	// clone the route and traverse next node ...
    	// the first direction taken continues the given route, every further one works on a copy
    	Route route_clone = new Route(route);
    	// route_clone is taken before any recursion, so every copy starts from the path up to this
    	// cell and not from whatever the first branch appended.
    	boolean didGoToNextNode = false;
    	
    	// copyRoute starts as the original route with isCopy false, so the first open direction
    	// extends route itself and no copy is made for it.
    	Route copyRoute = route;
    	boolean isCopy = false;
    	
    	if( hasTop )
    	{
    		didGoToNextNode = traverseNextNode( fromI, fromJ-1, toI, toJ, route );
    		copyRoute = new Route(route_clone);
    		isCopy = true;
    	} 
    	
    	if( hasRight )
    	{
    		
    		// Only copies go through routeAdd, because the original route is already in _routes;
    		// if top was not open, this branch continues the original route instead.
    		if( isCopy )
    			routeAdd( copyRoute );
    		
    		if( traverseNextNode( fromI+1, fromJ, toI, toJ, copyRoute ) )
    			didGoToNextNode = true;
    		else
    			if( isCopy )
    				_routes.remove(copyRoute);
    		
    		copyRoute = new Route(route_clone);
    		isCopy = true;
    	}
    	
    	if( hasBottom )
    	{
    		if( isCopy )
    			routeAdd( copyRoute );
    		
    		if( traverseNextNode( fromI, fromJ+1, toI, toJ, copyRoute ) )
    			didGoToNextNode = true;
    		else
    			if( isCopy )
    				_routes.remove(copyRoute);
    		
    		copyRoute = new Route(route_clone);
    		isCopy = true;
    	}
    	
    	if( hasLeft )
    	{
    		if( isCopy )
    			routeAdd( copyRoute );
    		
    		if( traverseNextNode( fromI-1, fromJ, toI, toJ, copyRoute ) )
    			didGoToNextNode = true;
    		else
    			if( isCopy )
    				_routes.remove(copyRoute);
    	}
    	
    	// Drops this route if no branch reached the target. If the first branch failed but a later
    	// copy succeeded, the deeper call has already removed the original route, so only the
    	// successful copies remain.
    	if( !didGoToNextNode )
    		_routes.remove(route);
   		
   		return didGoToNextNode;
    }
    
    
    /**
     * Registers a branch copy and counts it in _neededRoutes.
     */
    private void routeAdd( Route r )
    {
    	_routes.add(r);
    	_neededRoutes++;
    }
    
    
    /**
     * An ordered list of grid cells stored as Points with x = i and y = j; as an inner class, each
     * Route is tied to the GameSurface instance.
     */
    class Route
    {
    	ArrayList<Point> _points = null;
    	
    	public Route() { _points = new ArrayList<Point>(); }
    	
    	/**
    	 * Copy constructor that makes new Point objects, so later changes to either route's list
    	 * or points do not affect the other.
    	 */
    	public Route(Route r)
    	{
    		_points = new ArrayList<Point>();

    		if( !r._points.isEmpty() )
    		{
    			Iterator<Point>iter = r._points.iterator();
    			
		    	while (iter.hasNext()) 
				{
					Point p = iter.next();
					
					_points.add( new Point(p) );
		    	}
    		}
    	}
    	
    	public void addPoint( Point p )
    	{
    		if( _points == null )
    			return;
    		
    		_points.add(p);
    	}

    	/**
    	 * Empties the list in place, so every holder of this Route sees it empty.
    	 */
    	public void delete()
    	{
    		if( _points == null )
    			return;

    		_points.clear();
    	}
    	
    	/**
    	 * A linear scan, so traverseNextNode's four membership checks per cell cost time in
    	 * proportion to the path length.
    	 */
    	public boolean hasPoint(int i, int j)
    	{
    		if( !_points.isEmpty() )
    		{
    			Iterator<Point>iter = _points.iterator();
    			
		    	while (iter.hasNext()) 
				{
					Point p = iter.next();
					if( p.x == i && p.y == j )
						return true;
		    	}
    		}
    		return false;
    	}
    	
    	/**
    	 * Lists the points as i/j pairs, each followed by ", ", for example "0/0, 1/0, "; an empty
    	 * route gives an empty string.
    	 */
    	@Override
    	public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		
    		if( !_points.isEmpty() )
    		{
    			Iterator<Point>iter = _points.iterator();
    			
		    	while (iter.hasNext()) 
				{
					Point p = iter.next();
					sb.append(p.x + "/" + p.y + ", ");
		    	}
    		}
    		
    		return sb.toString();
    	}
    	
    	/**
    	 * Finds the first occurrence of (fromI,fromJ) and reports whether the very next point is
    	 * (toI,toJ). For points (0,0), (1,0), (2,0), the pair (0,0) to (1,0) gives true and (0,0)
    	 * to (2,0) gives false; a from cell that is last or absent also gives false.
    	 */
    	public boolean isNextPartOfRoute(int fromI, int fromJ, int toI, int toJ)
    	{
    		boolean foundFrom = false;
    		
    		if( !_points.isEmpty() )
    		{
    			Iterator<Point>iter = _points.iterator();
    			
		    	while (iter.hasNext()) 
				{
					Point p = iter.next();
					if( !foundFrom )
					{
						if( p.x == fromI && p.y == fromJ )
							foundFrom = true;
					} else
					{
						if( p.x == toI && p.y == toJ )
							return true;
						else
							return false;
					}
				}
    		}
    		return false;
    	}
    }
}
