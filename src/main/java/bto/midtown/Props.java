/*
 * Knocks over props on the tile map when a car touches them and lets them fall in two steps, with
 * a six-slot list of falling props shared by knockOver and updateFalling. Tile codes 47 and up
 * count as standing; knockOver lowers a hit tile by 2, queues it with a timer of 4 and marks it in
 * TileMapRenderer's dirty list, and updateFalling lowers it by 2 more when the timer runs out.
 * standAll puts every prop back upright and empties the list.
 */
package bto.midtown;

public final class Props {
   private static byte[] fallingX = new byte[6];
   private static byte[] fallingY = new byte[6];
   private static byte[] fallingTimer = new byte[6];
   private static byte fallingCount = 0;
   /**
    * Time bonus per hittable tile code: 150 for 47 and 200 for 48.
    */
   private static final short[] timeBonuses = new short[]{150, 200};

   public static final boolean knockOver(TileMap map, Car car, RaceController race) {
      boolean hit = false;
      // Car coordinates carry 16 fraction bits and tiles are 16 units wide, so >> 20 gives a tile
      // index; the 2-by-2 block checked starts one forward step behind the car.
      int tileX = car.x - car.forwardX >> 20;
      int tileY = car.y - car.forwardY >> 20;

      for(int dx = 0; dx < 2; ++dx) {
         for(int dy = 0; dy < 2; ++dy) {
            byte tile;
            if((tile = map.tiles[(tileY + dy) * map.width + tileX + dx]) >= 47) {
               int distX = (tileX + dx << 4) + 8 - (car.x >> 16);
               int distY = (tileY + dy << 4) + 8 - (car.y >> 16);
               // A hit needs the tile centre within the car's width plus 5; a width of 6 gives
               // radius 11, so a tile centre up to 121 squared units away is hit.
               int radius = (car.carWidth >> 16) + 5;
               if(distX * distX + distY * distY <= radius * radius) {
                  fallingX[fallingCount] = (byte)(tileX + dx);
                  fallingY[fallingCount] = (byte)(tileY + dy);
                  fallingTimer[fallingCount] = 4;
                  TileMapRenderer.dirtyX[TileMapRenderer.dirtyCount] = fallingX[fallingCount];
                  TileMapRenderer.dirtyY[TileMapRenderer.dirtyCount] = fallingY[fallingCount];
                  TileMapRenderer.dirtyCount++;
                  ++fallingCount;
                  // Lowering the code by 2 takes it below 47, so the same tile is not hit again.
                  map.tiles[(tileY + dy) * map.width + tileX + dx] -= 2;
                  // Each hit scales velocity by carSettings[type][4] / 256; a setting of 192 keeps
                  // 75 percent.
                  car.velocityX = car.velocityX * SaveData.carSettings[car.type][4] / 256;
                  car.velocityY = car.velocityY * SaveData.carSettings[car.type][4] / 256;
                  hit = true;
                  if(car.index == 0) {
                     // Only car 0 earns the bonus; it is subtracted in modes 0 and 3, and timeLeft
                     // changes by ten times it, e.g. 1500 for tile 47. The early return limits car
                     // 0 to one prop per call.
                     int score = timeBonuses[tile - 47];
                     if(race.mode == 0 || race.mode == 3) {
                        score = -score;
                     }

                     race.timeLeft += score * 10;
                     TileMapRenderer.showMessage(tileX, tileY, score);
                     return true;
                  }
               }
            }
         }
      }

      return hit;
   }

   public static final void updateFalling(TileMap map, int elapsed) {
      for(int i = 0; i < fallingCount; ++i) {
         fallingTimer[i]--;
         if(fallingTimer[i] == 0) {
            map.tiles[fallingY[i] * map.width + fallingX[i]] -= 2;
            TileMapRenderer.dirtyX[TileMapRenderer.dirtyCount] = fallingX[i];
            TileMapRenderer.dirtyY[TileMapRenderer.dirtyCount] = fallingY[i];
            TileMapRenderer.dirtyCount++;

            // Removes the finished entry by shifting later ones down, and --i re-checks the entry
            // moved into slot i.
            for(int k = i; k < fallingCount - 1; ++k) {
               fallingX[k] = fallingX[k + 1];
               fallingY[k] = fallingY[k + 1];
               fallingTimer[k] = fallingTimer[k + 1];
            }

            --fallingCount;
            --i;
         }
      }

      if(TileMapRenderer.messageTimer > 0) {
         TileMapRenderer.messageTimer -= elapsed;
      }

   }

   public static final void standAll(TileMap map) {
      for(int i = 0; i < map.tiles.length; ++i) {
         byte tile;
         // Raises every code from 43 upward to 47 or 48 in steps of 2, keeping its parity: 43 and
         // 45 become 47, 44 and 46 become 48, and 47 or more is left as is.
         if((tile = map.tiles[i]) >= 43) {
            while(tile < 47) {
               tile += 2;
            }

            map.tiles[i] = tile;
         }
      }

      TileMapRenderer.messageTimer = -1;
      fallingCount = 0;
   }
}
