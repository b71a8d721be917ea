/*
 * Keeps the shared list of vehicles that take part in collision checks, reached through a lazily
 * created single instance. changeVehiclePos is the move gate: it first applies the traffic light
 * of a cross or branch cell the vehicle is about to enter, then refuses a target cell and
 * sub-position already held or claimed by a listed vehicle, and only on success writes the pending
 * move into the vehicle.
 */
package de.lorletix.streetpilot;

import android.graphics.Point;

import java.util.ArrayList;

public class VehicleFactory {
	
	ArrayList<Vehicle> _vehicles = null;
	
	static VehicleFactory _instance = null;
	
	private  VehicleFactory() {
		if (this._vehicles == null) {
			this._vehicles = new ArrayList<Vehicle>();
		}
	}
	
	public static VehicleFactory getInstance() {
		if (_instance == null) {
			_instance = new VehicleFactory();
		}
		return _instance;
	}
	
	public Vehicle createVehicle() {
		Vehicle vehicle = new Vehicle();
		this._vehicles.add(vehicle);
		
		return vehicle;
	}

	/**
	 * Unlike the no-argument overload, does not add the vehicle to _vehicles, so the occupancy
	 * checks here do not see it.
	 */
	public Vehicle createVehicle(Vehicle.DRIVE_TYPE driveType) {
		return new Vehicle(driveType);
	}
	
	public void removeVehicle(Vehicle vehicle) {
		this._vehicles.remove(vehicle);
	}
	
	public boolean changeVehiclePos(Vehicle vehicle, Point nextCell, Point nextInnerCellPos, Vehicle.DRIVE_DIR nextDriveDir) {
		// is it a cross?
		if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetType == SurfaceCell.STREET_TYPE.CROSS) {
			// Lights only apply when entering from another cell; moving between sub-positions of
			// the same cell is never held.
			if (vehicle._currentCell.equals(nextCell.x, nextCell.y) == false) {
				// is it trafficlight?
				if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficLight == true) {
					// A move that keeps x passes only in HORIZONTAL mode, one that keeps y only in
					// VERTICAL mode.
					if (vehicle._currentCell.x == nextCell.x) {
						if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.HORIZONTAL) {
							return false;
						}
					} else if (vehicle._currentCell.y == nextCell.y) {
						if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.VERTICAL) {
							return false;
						}
					}
				}
			}
		}
		
		// is it a branch?
		if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetType == SurfaceCell.STREET_TYPE.BRANCH) {
			if (vehicle._currentCell.equals(nextCell.x, nextCell.y) == false) {
				if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficLight == true) {
					// Branch mapping depends on orientation: for NORTH or SOUTH a move keeping y
					// needs HORIZONTAL and one keeping x needs VERTICAL, the reverse of a cross;
					// for EAST or WEST it matches a cross. A move changing both x and y is not
					// held.
					if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetOrient == SurfaceCell.STREET_ORIENT.NORTH 
					|| 	GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetOrient == SurfaceCell.STREET_ORIENT.SOUTH) {
						if (vehicle._currentCell.y == nextCell.y && vehicle._currentCell.x != nextCell.x) {
							if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.HORIZONTAL) {
								return false;
							}
						} else if (vehicle._currentCell.x == nextCell.x && vehicle._currentCell.y != nextCell.y) {
							if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.VERTICAL) {
								return false;
							}							
						}
					} else if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetOrient == SurfaceCell.STREET_ORIENT.EAST
					|| 	GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._streetOrient == SurfaceCell.STREET_ORIENT.WEST ) {
						if (vehicle._currentCell.x == nextCell.x && vehicle._currentCell.y != nextCell.y) {
							if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.HORIZONTAL) {
								return false;
							}
						} else if (vehicle._currentCell.y == nextCell.y && vehicle._currentCell.x != nextCell.x) {
							if (GameSurface.getInstance()._surface[nextCell.x][nextCell.y]._trafficMode != SurfaceCell.CROSS_MODE.VERTICAL) {
								return false;
							}
						}
					}
				}
			}
		}		
		
		// is there a vehicle?
		if (isVehicleAtCell(nextCell, nextInnerCellPos)) {
			// Blocked by another vehicle: wait 100 / 10 * 2 = 20 cycles before retrying.
			vehicle._collitionWaitCicle = Vehicle.PROGRESS_MAX / Vehicle.PROGRESS_INC * 2;
			return false;
		}

		// A new Point is needed because nextCellReached sets _nextCell to null.
		vehicle._nextCell  = new Point(0, 0);
		vehicle._nextCell.x = nextCell.x;
		vehicle._nextCell.y = nextCell.y;
		vehicle._nextInnerCellPos.x = nextInnerCellPos.x;
		vehicle._nextInnerCellPos.y = nextInnerCellPos.y;
		vehicle._driveDir = nextDriveDir;
		vehicle._collitionWaitCicle = 0;
		return true;
	}
	
	/**
	 * Matches any vehicle in or moving into the cell, whatever its sub-position; every listed
	 * vehicle needs a non-null _currentCell.
	 */
	public boolean isVehicleAtCell(Point nextCell) {
		if (this._vehicles.isEmpty() == false) {
			for (Vehicle v : this._vehicles) {
				if (v._currentCell.equals(nextCell.x, nextCell.y)) return true;
				if (v._nextCell != null) {
					if (v._nextCell.equals(nextCell.x, nextCell.y)) return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Matches only when cell and sub-position both agree, so two vehicles can share a cell at
	 * different sub-positions.
	 */
	private boolean isVehicleAtCell(Point nextCell, Point nextInnerCellPos) {
		if (this._vehicles.isEmpty() == false) {
			for (Vehicle v : this._vehicles) {
				if (v._currentCell.equals(nextCell.x, nextCell.y) && v._innerCellPos.equals(nextInnerCellPos.x, nextInnerCellPos.y)) return true;
				if (v._nextCell != null) {
					if (v._nextCell.equals(nextCell.x, nextCell.y) && v._nextInnerCellPos.equals(nextInnerCellPos.x, nextInnerCellPos.y)) return true;
				}
			}
		}
		
		return false;
	}
}
