/*
 * Holds a stage's checkpoint nodes in static arrays and tests cars against them. loadGrid reads
 * node rectangles and stores them grouped by grid cell, and loadRoute reads the route as
 * file-order indices. remapRoute must follow both: it translates those indices and sets one
 * pending bit per car on each route node. In mode 1 each car must pass the route in order; in mode
 * 0 any node still flagged for that car counts. checkHit removes the car's bit when it enters a
 * box (shapeType 1) or crosses a line (shapeType 0).
 */
package bto.midtown;

import java.io.DataInputStream;
import java.io.IOException;

public final class RouteMap
{
  public static int collisionRadius;
  public static int segmentTotal;
  public static int[] nodeX;
  public static int[] nodeY;
  public static int[] nodeX2;
  public static int[] nodeY2;
  /**
   * Bit n is set while car n still has to pass that node.
   */
  public static int[] nodeFlags;
  /**
   * Maps a node's position in the file to its index after grid grouping.
   */
  private static int[] nodeIndexMap;
  public static int routeLength = 0;
  public static int[] route;
  public static int target;
  public static int bestDistance;
  public static byte mode;
  public static byte shapeType;

  public static final void clearFlags() {
    for (int i = 0; i < nodeFlags.length; ++i) {
      nodeFlags[i] = 0;
    }
  }

  /**
   * Counts at most one node per call, returning at the first hit.
   */
  public static final boolean tryCaptureTarget(Car car) {
    if ((mode == 1) && (car.nextCheckpoint < routeLength)) {
      // Only here is just the next route node tested and nextCheckpoint advanced, and the shared
      // target follows car 0.
      if (checkHit(car, route[car.nextCheckpoint], car.index)) {
        car.progress += 1;
        car.nextCheckpoint += 1;
        if ((car.index == 0) && (car.nextCheckpoint < routeLength)) {
          target = route[car.nextCheckpoint];
        }
        return true;
      }
    } else if (mode == 0) {
      if (car.index == 0) {
        // Car 0 tests only nodes of the four visible cells, using their contiguous ranges from
        // loadGrid; other cars scan every node for their own bit.
        for (int i = 0; i < 4; ++i) {
          int j = SaveData.visibleCells[i];

          for (int k = 0; k < bto.midtown.SaveData.segmentCount[j]; ++k) {
            int m = SaveData.segmentStart[j] + k;

            if (((nodeFlags[m] & 0x1) != 0) &&
              (checkHit(car, m, 0))) {
              car.progress += 1;
              return true;
            }

          }

        }

      }
      else
      {
        for (int i = 0; i < segmentTotal; ++i) {
          if (((nodeFlags[i] & 1 << car.index) != 0) &&
            (checkHit(car, i, car.index))) {
            car.progress += 1;
            return true;
          }

        }

      }

    }

    return false;
  }

  public static final void chooseTarget(Car car) {
    if ((mode == 1) && (car.nextCheckpoint < routeLength)) {
      target = route[car.nextCheckpoint];
      return;
    }

    // Car positions carry 16 fraction bits; node coordinates are whole units.
    int i = car.x >> 16;
    int j = car.y >> 16;

    // If no flagged route node remains, target keeps its old value and bestDistance stays at
    // Integer.MAX_VALUE.
    bestDistance = Integer.MAX_VALUE;

    // nearest route node not yet taken, by Manhattan distance
    for (int k = 0; k < routeLength; ++k) {
      int m = route[k];

      // Only car 0's bit is tested here.
      if ((nodeFlags[m] & 0x1) != 0) {
        int n = Math.abs(i - nodeX[m]) + Math.abs(j - nodeY[m]);
        if (n < bestDistance) {
          target = m;
          bestDistance = n;
        }
      }

    }

  }

  public static final boolean checkHit(Car car, int node, int carIndex)
  {
    int x1 = nodeX[node];
    int y1 = nodeY[node];
    int x2 = nodeX2[node];
    int y2 = nodeY2[node];

    // Box mode collapses the node to its midpoint and accepts a car strictly within
    // collisionRadius on both axes.
    if (shapeType == 1) {
      x1 = (x1 + x2) / 2;
      y1 = (y1 + y2) / 2;
      x2 = x1;
      y2 = y1;
    }

    boolean hit = false;
    int carX = car.x >> 16;
    int carY = car.y >> 16;

    if (shapeType == 1) {
      if ((carX > x1 - collisionRadius) && 
        (carX < x1 + collisionRadius) && 
        (carY > y1 - collisionRadius) && 
        (carY < y1 + collisionRadius))
        hit = true;

    } else if (shapeType == 0) {
      int minX = Math.min(x1, x2);
      int minY = Math.min(y1, y2);
      int maxX = Math.max(x1, x2);
      int maxY = Math.max(y1, y2);

      // Outside the padded box the car's side is not recorded, so a crossing needs two calls on
      // the same node while inside it.
      if ((carX < minX - collisionRadius) || 
        (carX > maxX + collisionRadius) || 
        (carY < minY - collisionRadius) || 
        (carY > maxY + collisionRadius)) {
        return false;
      }

      // the line counts as crossed when the car changes sides of it
      boolean side = (y1 - y2) * (carX - x1) + (x2 - x1) * (carY - y1) >= 0;

      // The side is the sign of a cross product: for a line from (0,0) to (10,0) it is 10*carY >=
      // 0, so moving from carY -1 to 1 flips it and counts as a hit.
      if ((car.lastLineNode == node) && (car.lastLineSide != side)) {
        hit = true;
      }

      car.lastLineNode = node;
      car.lastLineSide = side;
    }

    if (hit) {
      // Subtracting the car's bit clears it when it was set.
      bto.midtown.RouteMap.nodeFlags[node] -= (1 << carIndex);
      return true;
    }

    return false;
  }

  public static final void loadGrid(DataInputStream dis, int gridSize, int cellSize, boolean rawBounds) throws IOException {
    // Each node is four signed shorts: x1, y1, x2, y2.
    short nodeCount = dis.readShort();

    int[] tempX1 = new int[nodeCount];
    int[] tempY1 = new int[nodeCount];
    int[] tempX2 = new int[nodeCount];
    int[] tempY2 = new int[nodeCount];

    for (int i = 0; i < nodeCount; ++i) {
      tempX1[i] = dis.readShort();
      tempY1[i] = dis.readShort();
      tempX2[i] = dis.readShort();
      tempY2[i] = dis.readShort();
    }

    nodeX = new int[nodeCount];
    nodeY = new int[nodeCount];
    nodeX2 = new int[nodeCount];
    nodeY2 = new int[nodeCount];
    nodeFlags = new int[nodeCount];
    nodeIndexMap = new int[nodeCount];

    int nodeIndex = 0;

    // Nodes are bucketed by integer midpoint, for example with cellSize 64 midpoint (130,70) lands
    // in cell x 2, y 1, index gridSize+2. Each cell's nodes end up contiguous from segmentStart,
    // the SaveData arrays need gridSize*gridSize entries, and nodes whose midpoint lies outside
    // the grid are dropped.
    for (int cellY = 0; cellY < gridSize; ++cellY) {
      for (int cellX = 0; cellX < gridSize; ++cellX) {
        SaveData.segmentStart[(cellY * gridSize + cellX)] = nodeIndex;

        for (int k = 0; k < nodeCount; ++k) {
          int midX = (tempX1[k] + tempX2[k]) / 2;
          int midY = (tempY1[k] + tempY2[k]) / 2;

          if ((midX >= cellX * cellSize) && 
            (midX < (cellX + 1) * cellSize) && 
            (midY >= cellY * cellSize) && 
            (midY < (cellY + 1) * cellSize)) {
            // Without rawBounds both ends become the midpoint.
            if (rawBounds) {
              nodeX[nodeIndex] = tempX1[k];
              nodeY[nodeIndex] = tempY1[k];
              nodeX2[nodeIndex] = tempX2[k];
              nodeY2[nodeIndex] = tempY2[k];
            } else {
              nodeX[nodeIndex] = midX;
              nodeY[nodeIndex] = midY;
              nodeX2[nodeIndex] = midX;
              nodeY2[nodeIndex] = midY;
            }

            nodeFlags[nodeIndex] = 0;
            nodeIndexMap[k] = nodeIndex;
            ++nodeIndex;
          }
        }

        SaveData.segmentCount[(cellY * gridSize + cellX)] = (nodeIndex - bto.midtown.SaveData.segmentStart[(cellY * gridSize + cellX)]);
      }
    }

    // Counts only nodes whose midpoint fell inside the grid.
    segmentTotal = nodeIndex;
    target = 0;
  }

  public static final void loadRoute(DataInputStream dis) throws IOException {
    // Count and entries are signed bytes, so neither can exceed 127.
    byte routeCount = dis.readByte();

    route = new int[routeCount];

    for (int i = 0; i < routeCount; ++i) {
      route[i] = dis.readByte();
    }

    routeLength = routeCount;
  }

  /**
   * Call once after loadGrid and loadRoute; a second call would map indices that are already
   * mapped.
   */
  public static final void remapRoute(int carCount)
  {
    for (int i = 0; i < route.length; ++i) {
      route[i] = nodeIndexMap[route[i]];
    }

    for (int i = 0; i < nodeFlags.length; ++i) {
      nodeFlags[i] = 0;
    }

    // one bit per car still to pass the node
    int fullMask = (1 << carCount) - 1;

    // With 4 cars the mask is 15.
    for (int i = 0; i < routeLength; ++i) {
      nodeFlags[route[i]] = fullMask;
    }

    if (mode == 1)
      target = route[0];
  }
}
