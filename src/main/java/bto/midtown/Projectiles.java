package bto.midtown;

public final class Projectiles {
   private static byte[] bulletX = new byte[6];
   private static byte[] bulletY = new byte[6];
   private static byte[] bulletTimer = new byte[6];
   private static byte bulletCount = 0;
   private static final short[] scoreValues = new short[]{150, 200};

   public static final boolean hitTarget(TileMap map, Car car, RaceController race) {
      boolean hit = false;
      int tileX = car.x - car.forwardX >> 20;
      int tileY = car.y - car.forwardY >> 20;

      for(int dx = 0; dx < 2; ++dx) {
         for(int dy = 0; dy < 2; ++dy) {
            byte tile;
            if((tile = map.tiles[(tileY + dy) * map.width + tileX + dx]) >= 47) {
               int distX = (tileX + dx << 4) + 8 - (car.x >> 16);
               int distY = (tileY + dy << 4) + 8 - (car.y >> 16);
               int radius = (car.carWidth >> 16) + 5;
               if(distX * distX + distY * distY <= radius * radius) {
                  bulletX[bulletCount] = (byte)(tileX + dx);
                  bulletY[bulletCount] = (byte)(tileY + dy);
                  bulletTimer[bulletCount] = 4;
                  TileMapRenderer.dirtyX[TileMapRenderer.dirtyCount] = bulletX[bulletCount];
                  TileMapRenderer.dirtyY[TileMapRenderer.dirtyCount] = bulletY[bulletCount];
                  TileMapRenderer.dirtyCount++;
                  ++bulletCount;
                  map.tiles[(tileY + dy) * map.width + tileX + dx] -= 2;
                  car.velocityX = car.velocityX * SaveData.carSettings[car.type][4] / 256;
                  car.velocityY = car.velocityY * SaveData.carSettings[car.type][4] / 256;
                  hit = true;
                  if(car.index == 0) {
                     int score = scoreValues[tile - 47];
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

   public static final void updateBullets(TileMap map, int elapsed) {
      for(int i = 0; i < bulletCount; ++i) {
         bulletTimer[i]--;
         if(bulletTimer[i] == 0) {
            map.tiles[bulletY[i] * map.width + bulletX[i]] -= 2;
            TileMapRenderer.dirtyX[TileMapRenderer.dirtyCount] = bulletX[i];
            TileMapRenderer.dirtyY[TileMapRenderer.dirtyCount] = bulletY[i];
            TileMapRenderer.dirtyCount++;

            for(int k = i; k < bulletCount - 1; ++k) {
               bulletX[k] = bulletX[k + 1];
               bulletY[k] = bulletY[k + 1];
               bulletTimer[k] = bulletTimer[k + 1];
            }

            --bulletCount;
            --i;
         }
      }

      if(TileMapRenderer.messageTimer > 0) {
         TileMapRenderer.messageTimer -= elapsed;
      }

   }

   public static final void resetBullets(TileMap map) {
      for(int i = 0; i < map.tiles.length; ++i) {
         byte tile;
         if((tile = map.tiles[i]) >= 43) {
            while(tile < 47) {
               tile += 2;
            }

            map.tiles[i] = tile;
         }
      }

      TileMapRenderer.messageTimer = -1;
      bulletCount = 0;
   }
}
