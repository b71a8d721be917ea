/*
 * Checks the game's rules on the fresh game GameTestBase starts for each test, calling its objects
 * directly. tapCells shapes streets as taps do and reshapes their neighbours, while streets and
 * cell write cell fields straight into the grid and reshape nothing. Time runs as update(25) ticks
 * or frames, after which the tests read traffic modes, routes, touched cells, lane moves and
 * window offsets.
 */
package de.lorletix.streetpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import de.lorletix.streetpilot.SurfaceCell.CELL_TYPE;
import de.lorletix.streetpilot.SurfaceCell.CROSS_MODE;
import de.lorletix.streetpilot.SurfaceCell.STREET_ORIENT;
import de.lorletix.streetpilot.SurfaceCell.STREET_TYPE;
import de.lorletix.streetpilot.Vehicle.DRIVE_DIR;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on. */
public class GameRulesTest extends GameTestBase
{
  /** Makes the cells, given as i,j pairs, streets without shaping them. */
  void streets(int... p_cells)
  {
    // p_cells needs an even count, each i followed by its j; only _cellType changes.
    for(int t_c = 0; t_c < p_cells.length; t_c += 2)
      _surface._surface[p_cells[t_c]][p_cells[t_c + 1]]._cellType = CELL_TYPE.STREET;
  }

  /**
   * Sets a cell's shape in place and returns the cell so a test can set its light fields.
   */
  SurfaceCell cell(int p_i, int p_j, STREET_TYPE p_type, STREET_ORIENT p_orient)
  {
    SurfaceCell t_cell = _surface._surface[p_i][p_j];
    t_cell._cellType = CELL_TYPE.STREET;
    t_cell._streetType = p_type;
    t_cell._streetOrient = p_orient;
    return t_cell;
  }

  String shape(int p_i, int p_j)
  {
    return _surface._surface[p_i][p_j]._streetType + " " + _surface._surface[p_i][p_j]._streetOrient;
  }

  @Test
  public void everyCornerBranchAndCrossFollowsItsNeighboursAlsoAtTheBorder()
  {
    // A ring around (2,2): for example (1,1) has street neighbours (2,1) and (1,2) and becomes
    // CORNER SOUTH.
    tapCells(1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2);
    assertEquals("CORNER SOUTH", shape(1, 1));
    assertEquals("CORNER WEST", shape(3, 1));
    assertEquals("CORNER NORTH", shape(3, 3));
    assertEquals("CORNER EAST", shape(1, 3));
    // A street beyond each ring middle gives it a third neighbour, and the orientation names that
    // one: (2,1) gains (2,0) and becomes BRANCH NORTH.
    tapCells(2, 0, 4, 2, 2, 4, 0, 2);
    assertEquals("BRANCH NORTH", shape(2, 1));
    assertEquals("BRANCH EAST", shape(3, 2));
    assertEquals("BRANCH SOUTH", shape(2, 3));
    assertEquals("BRANCH WEST", shape(1, 2));
    tapCells(5, 7, 7, 7, 6, 6, 6, 8, 6, 7);
    assertEquals("CROSS NORTH", shape(6, 7));
    // a cell on the border with three street neighbours is a branch, never a cross
    tapCells(8, 0, 10, 0, 9, 1, 9, 0, 0, 5, 0, 7, 1, 6, 0, 6);
    // (9,0) has (8,0), (10,0) and (9,1), with its fourth side off the grid; (10,0) has only one
    // street neighbour and becomes a STRAIGTH.
    assertEquals("BRANCH SOUTH", shape(9, 0));
    assertEquals("STRAIGTH EAST", shape(10, 0));
    assertEquals("BRANCH EAST", shape(0, 6));
  }

  /**
   * Empties the grid on each call, so the cases share no streets.
   */
  boolean possibleWith(int p_i, int p_j, int... p_streets)
  {
    _surface.generateEmptySurface();
    streets(p_streets);
    return _surface.IS_STREET_POSSIBLE(p_i, p_j);
  }

  @Test
  public void aStreetMayNotCloseATwoByTwoBlockInAnyQuadrant()
  {
    // Each of these four cases fills the other three cells of one 2 x 2 block that holds (5,5).
    assertFalse(possibleWith(5, 5, 4, 4, 5, 4, 4, 5));
    assertFalse(possibleWith(5, 5, 5, 4, 6, 4, 6, 5));
    assertFalse(possibleWith(5, 5, 6, 5, 6, 6, 5, 6));
    assertFalse(possibleWith(5, 5, 5, 6, 4, 6, 4, 5));
    // Each block here still misses a cell; for example, the (4,4) block lacks (4,5).
    assertTrue(possibleWith(5, 5, 4, 4, 6, 4, 6, 6, 4, 6, 5, 4));         // every quadrant one short
    assertFalse(possibleWith(0, 0, 1, 0, 0, 1, 1, 1));
    assertTrue(possibleWith(10, 10, 9, 10, 10, 9));
    assertFalse(possibleWith(5, 5, 5, 5));                             // already a street
  }

  @Test
  public void touchedCellIsTheOneWhoseMiddleIsHitInsideTheGrid()
  {
    Point t_middle = _surface._surface[3][4]._middlePoint;
    int t_w = _screen._routeWidth, t_h = _screen._routeHeight;
    assertEquals(new Point(3, 4), _surface.findTouchedCell(t_middle.x, t_middle.y, t_w, t_h));
    assertEquals(new Point(3, 4), _surface.findTouchedCell(t_middle.x + t_h / 2 - 1, t_middle.y, t_w, t_h));
    assertEquals(new Point(3, 4), _surface.findTouchedCell(t_middle.x, t_middle.y + t_h / 2 - 1, t_w, t_h));  // lower quarter
    // Both offsets at once land in (4,4), so the hit area is no upright rectangle around the
    // middle: one holding the two points above would also hold this one.
    assertEquals(new Point(4, 4), _surface.findTouchedCell(t_middle.x + t_h / 2 - 1, t_middle.y + t_h / 2 - 1, t_w, t_h));
    assertNull(_surface.findTouchedCell(5, 5, t_w, t_h));
  }

  List<Point> route(int p_fromI, int p_fromJ, int p_toI, int p_toJ)
  {
    GameSurface.Route t_route = _surface.findNearestRoute(p_fromI, p_fromJ, p_toI, p_toJ);
    return t_route == null ? null : new ArrayList<>(t_route._points);
  }

  @Test
  public void nearestRouteIsTheShortestStreetPathOrNone()
  {
    // two ways from (0,0) to (4,4): down and right (9 cells), or right along row 0 to (6,0)
    streets(0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 1, 4, 2, 4, 3, 4, 4, 4,
            1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 6, 1, 6, 2, 6, 3, 6, 4, 5, 4);
    // Nine cells, ends included: (0,0) to (0,3), then (0,4) to (4,4).
    List<Point> t_expected = new ArrayList<>();
    for(int t_j = 0; t_j < 4; t_j++)
      t_expected.add(new Point(0, t_j));
    for(int t_i = 0; t_i <= 4; t_i++)
      t_expected.add(new Point(t_i, 4));
    assertEquals(t_expected, route(0, 0, 4, 4));

    // With (0,2) gone only the long way is left: (0,0) to (6,0) is 7 cells, (6,1) to (6,4) is 4,
    // then (5,4) and (4,4), 13 in all.
    _surface._surface[0][2]._cellType = CELL_TYPE.GROUND;
    assertEquals(13, route(0, 0, 4, 4).size());
    _surface._surface[6][2]._cellType = CELL_TYPE.GROUND;
    assertNull(route(0, 0, 4, 4));
    assertNull(route(0, 0, 4, 5));                                     // ground end
    assertNull(route(-1, 0, 4, 4));                                    // off the grid
  }

  @Test
  public void lightsCycleOnBranchesAndCrossesOnlyWhileTheGamePlays()
  {
    SurfaceCell t_cross = cell(3, 3, STREET_TYPE.CROSS, STREET_ORIENT.NORTH);
    SurfaceCell t_branch = cell(5, 5, STREET_TYPE.BRANCH, STREET_ORIENT.WEST);
    SurfaceCell t_straight = cell(7, 7, STREET_TYPE.STRAIGTH, STREET_ORIENT.NORTH);
    StringBuilder t_modes = new StringBuilder();
    for(int t_tick = 0; t_tick <= 1001; t_tick++)
    {
      _screen.update(25);
      if(t_tick == 0 || t_tick == 399 || t_tick == 400 || t_tick == 499 || t_tick == 500 || t_tick == 899
         || t_tick == 900 || t_tick == 1000 || t_tick == 1001)
        t_modes.append(t_cross._trafficMode.name().charAt(0));
    }
    // By pass index the mode is HORIZONTAL up to 399, NEUTRAL 400 to 499, VERTICAL 500 to 899,
    // NEUTRAL 900 to 1000 and HORIZONTAL at 1001, when the counter is back at 0.
    assertEquals("HHNNVVNNH", t_modes.toString());
    assertEquals(0, t_cross._trafficProgress);
    assertEquals(CROSS_MODE.HORIZONTAL, t_branch._trafficMode);
    // A straight's counter still reads -1 after all the ticks.
    assertEquals(-1, t_straight._trafficProgress);
    // While paused, five frames leave the cross's counter at 0.
    RenderView._speed = RenderView.SPEED.pause;
    frames(5);
    assertEquals(0, t_cross._trafficProgress);
  }

  /**
   * Moves a car from the first cell to slot (0,0) of the second, always facing SOUTH, so only the
   * cells and the light decide the result.
   */
  boolean enter(int p_fromI, int p_fromJ, int p_toI, int p_toJ)
  {
    Vehicle t_car = new Vehicle(Vehicle.DRIVE_TYPE.RANDOM);
    t_car._currentCell = new Point(p_fromI, p_fromJ);
    return _factory.changeVehiclePos(t_car, new Point(p_toI, p_toJ), new Point(0, 0), DRIVE_DIR.SOUTH);
  }

  @Test
  public void lightsLetCarsIntoCrossesAndBranchesByDirection()
  {
    SurfaceCell t_cross = cell(3, 3, STREET_TYPE.CROSS, STREET_ORIENT.NORTH);
    t_cross._trafficMode = CROSS_MODE.HORIZONTAL;
    // HORIZONTAL admits the step along j from (3,2) and holds the step along i from (2,3);
    // VERTICAL swaps them, and NEUTRAL holds both.
    assertTrue(enter(3, 2, 3, 3));
    assertFalse(enter(2, 3, 3, 3));
    t_cross._trafficMode = CROSS_MODE.VERTICAL;
    assertFalse(enter(3, 2, 3, 3));
    assertTrue(enter(2, 3, 3, 3));
    t_cross._trafficMode = CROSS_MODE.NEUTRAL;
    assertFalse(enter(3, 2, 3, 3));
    assertFalse(enter(2, 3, 3, 3));
    assertTrue(enter(3, 3, 3, 3));                                     // inside the cross
    // With _trafficLight off, the NEUTRAL cross admits the car from (2,3).
    t_cross._trafficLight = false;
    assertTrue(enter(2, 3, 3, 3));

    // north and south branches take the modes the other way round, east and west ones as crosses
    SurfaceCell t_north = cell(5, 5, STREET_TYPE.BRANCH, STREET_ORIENT.NORTH);
    SurfaceCell t_east = cell(7, 5, STREET_TYPE.BRANCH, STREET_ORIENT.EAST);
    t_north._trafficMode = t_east._trafficMode = CROSS_MODE.HORIZONTAL;
    // The north branch admits the step along i from (4,5) and holds the step from (5,4), the
    // reverse of a cross; the east branch behaves as a cross does.
    assertTrue(enter(4, 5, 5, 5));
    assertFalse(enter(5, 4, 5, 5));
    assertFalse(enter(6, 5, 7, 5));
    assertTrue(enter(7, 4, 7, 5));
  }

  @Test
  public void aCarWaitsForAnOccupiedLanePosition()
  {
    cell(2, 2, STREET_TYPE.STRAIGTH, STREET_ORIENT.EAST);
    Vehicle t_parked = new Vehicle(Vehicle.DRIVE_TYPE.RANDOM);
    t_parked._currentCell = new Point(2, 2);
    t_parked._innerCellPos.set(0, 0);
    _factory._vehicles.add(t_parked);
    Vehicle t_car = new Vehicle(Vehicle.DRIVE_TYPE.RANDOM);
    t_car._currentCell = new Point(1, 2);
    // The parked car holds slot (0,0), so this move is refused: no next cell is set and the wait
    // count becomes 20.
    assertFalse(_factory.changeVehiclePos(t_car, new Point(2, 2), new Point(0, 0), DRIVE_DIR.EAST));
    assertNull(t_car._nextCell);
    assertEquals(20, t_car._collitionWaitCicle);
    // Slot (0,1) is free, so the move succeeds and the wait count is cleared.
    assertTrue(_factory.changeVehiclePos(t_car, new Point(2, 2), new Point(0, 1), DRIVE_DIR.EAST));
    assertEquals(new Point(2, 2), t_car._nextCell);
    assertEquals(0, t_car._collitionWaitCicle);
  }

  /** The visible window's offsets after the next frame. */
  Point window()
  {
    frame();
    return new Point(_surface._visualSurfaceOffsetX, _surface._visualSurfaceOffsetY);
  }

  /** Swipes p_times from (x1,y1) to (x2,y2), a frame after each. */
  Point swipes(int p_times, int p_x1, int p_y1, int p_x2, int p_y2)
  {
    for(int t_swipe = 0; t_swipe < p_times; t_swipe++)
    {
      PlayStreetPilot.swipe(_game._renderView, p_x1, p_y1, p_x2, p_y2);
      frame();
    }
    return window();
  }

  @Test
  public void zoomAndScrollStayInsideTheGrid() throws Exception
  {
    // Eight spreads take the view from 11 cells to 3; the ninth leaves it at 3.
    for(int t_spread = 0; t_spread < 9; t_spread++)
    {
      PlayStreetPilot.fingers(_game._renderView, 640, 360, 100, 300);
      frame();
    }
    assertEquals(3, _surface._visualSurfaceSize);
    Thread.sleep(800);
    // With 3 of 11 cells shown, an offset can reach 8: ten west swipes of one cell each stop
    // there.
    assertEquals(new Point(8, 0), swipes(10, 900, 360, 600, 360));     // west
    assertEquals(new Point(8, 8), swipes(10, 500, 500, 700, 300));     // north-east
    assertEquals(new Point(7, 8), swipes(1, 600, 360, 900, 360));      // east

    // one more cell shown would overrun the bottom edge, so the window moves back
    PlayStreetPilot.fingers(_game._renderView, 640, 360, 300, 100);
    // With 4 cells shown, X at 7 still fits (7 + 4 = 11), but Y at 8 would need 12, so Y falls
    // back to 7.
    assertEquals(new Point(7, 7), window());
    // Seven pinches reach 11 cells and the eighth stays there; with the whole grid shown, both
    // offsets are 0.
    for(int t_pinch = 0; t_pinch < 8; t_pinch++)
    {
      PlayStreetPilot.fingers(_game._renderView, 640, 360, 300, 100);
      frame();
    }
    assertEquals(11, _surface._visualSurfaceSize);
    assertEquals(new Point(0, 0), window());
  }

  @Test
  public void inSampleSizeHalvesWhileBothHalvesStayAboveTheRequest()
  {
    BitmapFactory.Options t_options = new BitmapFactory.Options();
    t_options.outWidth = 1024;
    t_options.outHeight = 1024;
    // Both halves are 512: 512 and 256 exceed 200, so the size doubles to 4, and 128 does not
    // exceed it.
    assertEquals(4, ResourceManager.calculateInSampleSize(t_options, 200, 200));
    // 512 is not above 512, so the size stays 1.
    assertEquals(1, ResourceManager.calculateInSampleSize(t_options, 512, 512));
    t_options.outHeight = 100;
    assertEquals(1, ResourceManager.calculateInSampleSize(t_options, 200, 200));
  }
}
