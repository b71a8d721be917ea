/*
 * Plays each job through taps and gestures on the game GameTestBase starts, then checks model
 * fields and pixels of the last drawn frame. Grid taps add streets until a button picks another
 * edit mode, such as CAR, CAR_DEL or STREET_DEL. Each tap also runs one frame, so what it changed
 * is drawn before the asserts. The traffic tests then run frames or ticks and watch cars, lights
 * and the cross's tile.
 */
package de.lorletix.streetpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.widget.TextView;

import de.lorletix.streetpilot.SurfaceCell.CELL_TYPE;
import de.lorletix.streetpilot.SurfaceCell.STREET_ORIENT;
import de.lorletix.streetpilot.SurfaceCell.STREET_TYPE;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** One test a job of ../shared/JOBS.md (job 1 is SplashTest), played with touches as a player. */
public class StreetPilotTest extends GameTestBase
{
  static final int GROUND = Color.rgb(96, 128, 56), GROUND_OPT = Color.rgb(200, 220, 130), GREEN = Color.rgb(0, 200, 0),
                   BLUE = Color.rgb(30, 60, 220), LIGHT_BLUE = Color.rgb(168, 203, 255);

  /**
   * The cell must be a street of the given shape; a failure names the type and the cell.
   */
  void assertCell(int p_i, int p_j, STREET_TYPE p_type, STREET_ORIENT p_orient)
  {
    SurfaceCell t_cell = _surface._surface[p_i][p_j];
    assertEquals(CELL_TYPE.STREET, t_cell._cellType);
    assertEquals(p_type + " at " + p_i + "," + p_j, p_type, t_cell._streetType);
    assertEquals(p_type + " at " + p_i + "," + p_j, p_orient, t_cell._streetOrient);
  }

  /**
   * Returns the first listed car whose current cell is (p_i, p_j), or null.
   */
  Vehicle carAt(int p_i, int p_j)
  {
    for(Vehicle t_v : _factory._vehicles)
      if(t_v._currentCell.equals(p_i, p_j))
        return t_v;
    return null;
  }

  @Test
  public void gameScreenShowsTitleGridPlatformAndButtons()
  {
    assertColor(Color.rgb(20, 40, 110), 210, 90);            // title
    assertColor(GROUND_OPT, 640, 360);                       // grid, street mode
    assertColor(Color.rgb(65, 38, 19), 110, 380);            // platform
    assertColor(Color.rgb(230, 140, 20), 1150, 45);          // pause (the game plays)
    assertColor(Color.rgb(50, 90, 200), 50, 585);            // car
    assertColor(Color.rgb(50, 90, 200), 200, 585);           // car delete
    assertColor(Color.rgb(200, 200, 200), 1000, 585);        // street
    assertColor(Color.rgb(200, 200, 200), 1150, 585);        // street delete
    assertColor(GREEN, 983, 630);                            // street mode is active
    assertColor(LIGHT_BLUE, 1150, 165);                      // no bin yet
    // A tap in the default mode adds a street, after which the bin is drawn.
    tapCell(5, 5);
    assertColor(Color.rgb(70, 70, 70), 1150, 165);           // bin
  }

  @Test
  public void streetsReshapeByTheirNeighbours()
  {
    // (1,1) has only (2,1) and becomes straight; (2,1) has (1,1), (3,1) and (2,2) and becomes
    // BRANCH SOUTH; (2,3) has (2,2) and (3,3) and becomes a corner.
    tapCells(1, 1, 2, 1, 3, 1, 2, 2, 2, 3, 3, 3);
    assertCell(1, 1, STREET_TYPE.STRAIGTH, STREET_ORIENT.EAST);
    assertCell(2, 1, STREET_TYPE.BRANCH, STREET_ORIENT.SOUTH);
    assertCell(2, 2, STREET_TYPE.STRAIGTH, STREET_ORIENT.NORTH);
    assertCell(2, 3, STREET_TYPE.CORNER, STREET_ORIENT.EAST);
    // (2,0) gives (2,1) its fourth neighbour, making it a cross drawn with the go tile.
    tapCell(2, 0);
    assertCell(2, 1, STREET_TYPE.CROSS, STREET_ORIENT.SOUTH);
    assertSame(_surface._bm_cross_go, _surface._surface[2][1]._surfaceBitmap);
    Point t_corner = _surface._surface[2][3]._middlePoint;
    assertColor(Color.rgb(165, 135, 100), t_corner.x, t_corner.y);

    // ground where a street would close a 2 x 2 block keeps the first ground tile, and stays ground
    Point t_closed = _surface._surface[3][2]._middlePoint, t_open = _surface._surface[6][6]._middlePoint;
    // A street at (3,2) would close the block of (2,1), (3,1), (2,2) and (3,2), so that cell is
    // drawn GROUND, while the open (6,6) is drawn GROUND_OPT.
    assertColor(GROUND, t_closed.x, t_closed.y);
    assertColor(GROUND_OPT, t_open.x, t_open.y);
    tapCell(3, 2);
    assertEquals(CELL_TYPE.GROUND, _surface._surface[3][2]._cellType);
  }

  @Test
  public void deletingAStreetRemovesItsCarsAndReshapesNeighbours()
  {
    // A car is put on (2,2), and that street is then deleted in STREET_DEL mode.
    tapCells(1, 1, 2, 1, 3, 1, 2, 2);
    tap(CAR);
    tapCell(2, 2);
    tap(STREET_DEL);
    tapCell(2, 2);
    assertEquals(CELL_TYPE.GROUND, _surface._surface[2][2]._cellType);
    assertTrue(_factory._vehicles.isEmpty());
    // The cell's 2 x 2 lane slots are all empty again, and (2,1), now without (2,2), is straight.
    assertEquals("[[null, null], [null, null]]", Arrays.deepToString(_surface._surface[2][2]._vehicles));
    assertCell(2, 1, STREET_TYPE.STRAIGTH, STREET_ORIENT.EAST);
  }

  @Test
  public void carAddedOnAFreeStreetDrivesFromTheNextTick()
  {
    tapCells(2, 2, 3, 2);
    tap(CAR);
    // CAR mode lights its button green.
    assertColor(GREEN, 33, 630);
    tapCell(5, 5);                                           // ground
    assertTrue(_factory._vehicles.isEmpty());
    tapCell(2, 2);
    // A second tap on a cell that already has a car adds no car.
    tapCell(2, 2);                                           // has a car already
    assertEquals(1, _factory._vehicles.size());
    Vehicle t_car = _factory._vehicles.get(0);
    assertEquals(Vehicle.DRIVE_TYPE.RANDOM, t_car._driveType);
    assertEquals(new Point(2, 2), t_car._currentCell);
    // The car sits in its cell's slot at its own inner position.
    assertSame(t_car, _surface._surface[2][2]._vehicles[t_car._innerCellPos.x][t_car._innerCellPos.y]);
    // One frame is enough for the car to pick a next cell.
    frame();
    assertNotNull(t_car._nextCell);
  }

  @Test
  public void trafficDrivesCellToCellAndLightsCycle()
  {
    // Builds a plus of streets crossing at (3,3), each arm two cells long, with cars at the arm
    // ends (3,1) and (1,3).
    tapCells(3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 1, 3, 2, 3, 4, 3, 5, 3);
    tap(CAR);
    tapCells(3, 1, 1, 3);
    SurfaceCell t_cross = _surface._surface[3][3];
    assertEquals(STREET_TYPE.CROSS, t_cross._streetType);
    Set<Bitmap> t_tiles = new HashSet<>();
    Set<Point> t_cells = new HashSet<>();
    // 1002 frames cover a whole light cycle, so the cross shows all three tiles, and the cars must
    // reach at least four cells.
    for(int t_frame = 0; t_frame < 1002; t_frame++)
    {
      frame();
      t_tiles.add(t_cross._surfaceBitmap);
      for(Vehicle t_v : _factory._vehicles)
        t_cells.add(new Point(t_v._currentCell));
    }
    assertEquals(new HashSet<>(Arrays.asList(_surface._bm_cross_go, _surface._bm_cross_neutral, _surface._bm_cross_go2)), t_tiles);
    assertTrue(t_cells.toString(), t_cells.size() >= 4);
  }

  @Test
  public void deletingCarsEmptiesTheTappedCellOnly()
  {
    tapCells(2, 2, 3, 2, 4, 2);
    tap(CAR);
    // Cars go on (2,2) and (4,2); deleting at (4,2) keeps the car at (2,2).
    tapCells(2, 2, 4, 2);
    tap(CAR_DEL);
    assertColor(GREEN, 183, 630);
    tapCell(4, 2);
    assertEquals(1, _factory._vehicles.size());
    assertNull(carAt(4, 2));
  }

  @Test
  public void pauseStopsCarsAndLightsUntilPlayIsTappedAgain()
  {
    // (3,2) becomes a cross with a car at (3,1); PLAY then pauses the game.
    tapCells(2, 2, 3, 2, 4, 2, 3, 1, 3, 3);
    tap(CAR);
    tapCell(3, 1);
    tap(PLAY);
    assertEquals(RenderView.SPEED.pause, RenderView._speed);
    assertColor(Color.rgb(40, 150, 60), 1150, 45);           // play
    Vehicle t_car = _factory._vehicles.get(0);
    // Joins cell, inner position and progress so that one assert compares all three.
    String t_before = t_car._currentCell + " " + t_car._innerCellPos + " " + t_car._progress;
    int t_light = _surface._surface[3][2]._trafficProgress;
    frames(30);
    assertEquals(t_before, t_car._currentCell + " " + t_car._innerCellPos + " " + t_car._progress);
    assertEquals(t_light, _surface._surface[3][2]._trafficProgress);
    tap(PLAY);
    assertEquals(RenderView.SPEED.max, RenderView._speed);
    frames(30);
    assertNotEquals(t_before, t_car._currentCell + " " + t_car._innerCellPos + " " + t_car._progress);
    // The counter gains one per tick while the game plays: 30 frames plus the one inside tap(PLAY)
    // make 31.
    assertEquals(t_light + 31, _surface._surface[3][2]._trafficProgress);
  }

  @Test
  public void resetAsksThenClearsEverythingOrKeepsAllOnCancel() throws Exception
  {
    tapCells(2, 2, 3, 2);
    tap(CAR);
    tapCell(2, 2);
    // Zooms in first, so the reset can be seen to bring back all 11 cells.
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 100, 300);
    frame();
    Thread.sleep(800);

    tap(BIN);
    AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(t_dialog.isShowing());
    assertEquals(_game.getString(R.string.alert_question), ((TextView) t_dialog.findViewById(R.id.texttoast)).getText().toString());
    // Cancel keeps the street and the car.
    t_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    frame();
    assertTrue(_surface.hasStreets());
    assertEquals(1, _factory._vehicles.size());

    tap(BIN);
    // Confirming clears streets, cars and slots, shows all 11 cells and returns to adding streets.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    frame();
    assertFalse(_surface.hasStreets());
    assertTrue(_factory._vehicles.isEmpty());
    assertEquals("[[null, null], [null, null]]", Arrays.deepToString(_surface._surface[2][2]._vehicles));
    assertEquals(11, _surface._visualSurfaceSize);
    assertEquals(SurfaceScreen.EDIT_MODE.ADD_STREET, _screen._editMode);
  }

  @Test
  public void spreadShowsOneCellFewerWithAMinimapAndPinchOneMore()
  {
    // Before zooming, this pixel shows the light-blue backdrop; one spread draws the minimap
    // there, and one pinch removes it.
    assertColor(LIGHT_BLUE, 908, 71);
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 100, 300);
    frame();
    assertEquals(10, _surface._visualSurfaceSize);
    assertColor(Color.rgb(193, 189, 79), 908, 71);           // minimap, a visible ground cell
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 300, 100);
    frame();
    assertEquals(11, _surface._visualSurfaceSize);
    assertColor(LIGHT_BLUE, 908, 71);
  }

  @Test
  public void swipeMovesTheZoomedWindowByOneCell() throws Exception
  {
    // Two spreads leave 9 cells shown.
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 100, 300);
    frame();
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 100, 300);
    frame();
    Thread.sleep(800);
    assertEquals(9, _surface._visualSurfaceSize);
    // The west swipe moves X by one; the north-east swipe moves Y by one and leaves X unchanged.
    PlayStreetPilot.swipe(_game._renderView, 900, 360, 600, 360);      // west
    frame();
    assertEquals(new Point(1, 0), new Point(_surface._visualSurfaceOffsetX, _surface._visualSurfaceOffsetY));
    PlayStreetPilot.swipe(_game._renderView, 640, 500, 900, 240);      // north-east diagonal
    frame();
    assertEquals(new Point(1, 1), new Point(_surface._visualSurfaceOffsetX, _surface._visualSurfaceOffsetY));
  }

  @Test
  public void routedCarShuttlesOnTheShortestRouteThroughBranches()
  {
    // (2,1) is a west branch, (2,4) a north branch; on the way back from (4,4) the route enters
    // the north branch from the east and leaves north, and the west branch from the south and
    // leaves west
    tapCells(0, 0, 0, 1, 1, 1, 2, 1, 2, 0, 2, 2, 2, 3, 2, 4, 1, 4, 3, 4, 4, 4);
    assertCell(2, 1, STREET_TYPE.BRANCH, STREET_ORIENT.WEST);
    assertCell(2, 4, STREET_TYPE.BRANCH, STREET_ORIENT.NORTH);
    Set<Point> t_route = new HashSet<>(Arrays.asList(new Point(0, 0), new Point(0, 1), new Point(1, 1), new Point(2, 1),
      new Point(2, 2), new Point(2, 3), new Point(2, 4), new Point(3, 4), new Point(4, 4)));

    // createVehicle lists the car, whose colour is Color.BLUE; the car is then placed in its lane
    // slot of (0,0).
    Vehicle t_car = _factory.createVehicle();
    t_car._currentCell = new Point(0, 0);
    _surface._surface[0][0].addVehicle(t_car, t_car._innerCellPos);
    assertTrue(_factory._vehicles.contains(t_car));
    assertEquals(Color.BLUE, t_car._color);

    Point t_goal = new Point(4, 4);
    int t_trips = 0;
    // Runs up to 60000 ticks and ends after 12 arrivals, as the goal swaps between (4,4) and
    // (0,0). On every tick the car must be on one of the nine route cells, never on the stubs
    // (2,0) or (1,4).
    for(int t_tick = 0; t_tick < 60000 && t_trips < 12; t_tick++)
    {
      _screen.update(25);
      assertTrue("off the route at " + t_car._currentCell, t_route.contains(t_car._currentCell));
      if(t_car._currentCell.equals(t_goal))
      {
        t_trips++;
        t_goal = t_goal.x == 4 ? new Point(0, 0) : new Point(4, 4);
      }
    }
    assertEquals(12, t_trips);
  }
}
