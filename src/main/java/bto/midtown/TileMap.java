/*
 * Loads a tile map from a stream and answers queries about single tiles. load checks a two-short
 * header, reads width and height, sizes SaveData's square segment grids from the width, reads the
 * tiles row by row into a byte array and then draws a half-scale preview into the shared
 * previewImage. getTile and getTileFlags index that array as y * width + x.
 */
package bto.midtown;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public int width = 0;
   public int height = 0;
   public byte[] tiles;
   public static Image previewImage;
   private static final int[] palette = new int[]{0, 16748624, 16756832, 16765120, 16777215};

   public final void load(DataInputStream stream) throws IOException {
      if(stream.readShort() != 19789) {
         throw new IOException("Invalid map file");
      } else if(stream.readShort() != 4) {
         throw new IOException("Invalid map file version");
      } else {
         short mapWidth = stream.readShort();
         short mapHeight = stream.readShort();
         // The grid side is the map width in units of 16 per tile divided by cellSize, plus one:
         // width 64 with cellSize 128 gives 9, so both arrays get 81 entries.
         SaveData.gridSize = (mapWidth << 4) / SaveData.cellSize + 1;
         SaveData.segmentStart = new int[SaveData.gridSize * SaveData.gridSize];
         SaveData.segmentCount = new int[SaveData.gridSize * SaveData.gridSize];
         System.gc();
         System.gc();
         byte[] data = new byte[mapWidth * mapHeight];

         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               data[row * mapWidth + col] = stream.readByte();
            }
         }

         // Fields are set only after every byte is read, so a read failure leaves the previous
         // tiles and size in place.
         this.width = mapWidth;
         this.height = mapHeight;
         this.tiles = data;
         this.buildPreview();
      }
   }

   private final void buildPreview() {
      previewImage = Image.createImage(this.width / 2, this.height / 2);
      Graphics graphics;
      (graphics = previewImage.getGraphics()).setClip(0, 0, this.width, this.height);
      graphics.setColor(16743961);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(16711679);

      // Each preview pixel covers a 2-by-2 block of tiles and is coloured by how many of the four
      // equal 40, from palette[1] to palette[4]; blocks with none keep the fill colour, and with
      // odd sizes the last row or column is dropped.
      for(int y = 0; y < this.height / 2; ++y) {
         for(int x = 0; x < this.width / 2; ++x) {
            int count = this.tiles[(2 * y + 0) * this.width + 2 * x + 0] == 40?1:0;
            count += this.tiles[(2 * y + 0) * this.width + 2 * x + 1] == 40?1:0;
            count += this.tiles[(2 * y + 1) * this.width + 2 * x + 1] == 40?1:0;
            count += this.tiles[(2 * y + 1) * this.width + 2 * x + 0] == 40?1:0;
            if(count > 0) {
               graphics.setColor(palette[count]);
               graphics.drawLine(x, y, x, y);
            }
         }
      }

   }

   /**
    * For tile codes up to 33 it starts from four bits set and clears 1, 4, 8 or 2 when the tile
    * above, below, left or right has a code below 33; only the tile above being below 33 gives 14.
    * Codes above 33 give 0. Neighbours are read without bounds checks, so x and y must lie at
    * least one cell from every edge.
    */
   public final int getTileFlags(int x, int y) {
      byte b = tiles[y * width + x];
      int f = 0;
      if (b <= 33) {
         f = 15;
         if (tiles[(y - 1) * width + x] < 33) {
            f--;
         }

         if ((f & 4) != 0 && tiles[(y + 1) * width + x] < 33) {
            f -= 4;
         }

         if ((f & 8) != 0 && tiles[y * width + x - 1] < 33) {
            f -= 8;
         }

         if ((f & 2) != 0 && tiles[y * width + x + 1] < 33) {
            f -= 2;
         }
      }

      return f;
   }

   public final byte getTile(int x, int y) {
      return this.tiles[y * this.width + x];
   }
}
