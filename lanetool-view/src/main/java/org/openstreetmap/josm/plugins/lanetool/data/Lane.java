package org.openstreetmap.josm.plugins.lanetool.data;

/**
 * One lane of a road: its type ("cycleway", "footway", "vehicle_lane", "bus_lane" or another) and
 * its direction (null when unknown).
 */
public class Lane {

  public enum Direction {
    FORWARD, BACKWARD, BOTH
  }

  private final String laneType;
  private final Direction direction;

  public Lane(String laneType, Direction direction) {
    this.laneType = laneType;
    this.direction = direction;
  }

  public String getLaneType() {
    return laneType;
  }

  public Direction getDirection() {
    return direction;
  }

}
