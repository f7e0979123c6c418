/*
 * Draws the race view each frame: a tile background kept in a ring buffer that follows the camera,
 * effects stamped into that buffer, car sprites, route markers, the HUD and minimap, and a result
 * or menu panel chosen by game state. setViewport, setGame and setMap must run before painting;
 * each frame centerOn moves the camera and paint draws. redraw keeps an off-screen image one tile
 * larger than the view on each axis, repaints only the column or row that scrolls in, and blits it
 * in up to four pieces around the ring's wrap point. Camera, view size, message and dirty-tile
 * fields are public static, so code outside this class can read or fill them.
 */
package bto.midtown;

import game.mobiles.nokia_7250.GameImages;
import game.mobiles.nokia_7250.MenuCanvas;
import bto.sh.DirectionTable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {

    /**
     * When false, drawHud skips the minimap; it starts on.
     */
    public static boolean showMinimap = true;
    private int frameCount;
    /**
     * World pixel coordinates of the view's top-left corner, set by centerOn and read by every
     * drawing step.
     */
    public static int cameraX;
    public static int cameraY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Visible area in pixels; setViewport sets these equal to screenWidth and screenHeight.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Screen offset of the view, used only when redraw blits the tile buffer; sprites, markers and
     * the HUD draw from screen zero.
     */
    private int originX;
    private int originY;
    /**
     * Ring buffer size in tiles, one more than the view needs so a partly scrolled edge tile still
     * fits.
     */
    public static int bufferColumns;
    public static int bufferRows;
    // The tile buffer is used as a ring; these mark where it wraps.
    private int firstColumn = 0;
    private int firstRow = 0;
    /**
     * Tile the camera was on at the last redraw. Integer.MIN_VALUE makes wx - lastColumn overflow
     * to a value below -1 for any non-negative wx, so the first paint repaints the whole buffer.
     */
    private int lastColumn = 0x80000000;
    private int lastRow = 0x80000000;
    private RaceController game;
    /**
     * Tile ids in row-major order, mapWidth per row; each id picks a 16-pixel cell of tileImage.
     */
    private byte[] tileData;
    private int mapWidth;
    private int mapHeight;
    private Image tileImage;
    private Image buffer;
    private Graphics bufferGraphics;
    private int lastX;
    private int lastY;
    /**
     * Tiles queued for repainting into the buffer on the next paint; dirtyCount says how many of
     * the six slots are in use and flushDirty clears it. As bytes, coordinates above 127 turn
     * negative.
     */
    public static byte[] dirtyX = new byte[6];
    public static byte[] dirtyY = new byte[6];
    public static byte dirtyCount = 0;
    /**
     * Position in tiles, remaining time and text of the time message set by showMessage; paint
     * draws it while messageTimer is positive.
     */
    public static byte messageX;
    public static byte messageY;
    public static short messageTimer;
    public static String messageText;
    /**
     * Half the map's tile counts, so one minimap pixel covers two tiles, 32 world pixels.
     */
    private int minimapWidth;
    private int minimapHeight;
    private Image minimapImage;

    public TileMapRenderer() {
        frameCount = 0;
    }

    /**
     * Example: a 176 by 208 view gives 11 + 1 = 12 columns and 13 + 1 = 14 rows, a 192 by 224
     * buffer. The buffer image is created only on the first call; later calls keep it.
     */
    public final void setViewport(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        screenWidth = w;
        screenHeight = h;
        viewWidth = w;
        viewHeight = h;
        bufferColumns = (w + 16 - 1) / 16 + 1;
        bufferRows = (h + 16 - 1) / 16 + 1;
        if (buffer == null) {
            buffer = Image.createImage(bufferColumns * 16, bufferRows * 16);
            bufferGraphics = buffer.getGraphics();
        }
        tileImage = GameImages.getImage(12);
    }

    public final void setGame(RaceController g) {
        game = g;
    }

    /**
     * Keeps a reference to the map's tile array, not a copy, so tile changes made through the map
     * show when those tiles are next drawn.
     */
    public final void setMap(TileMap map) {
        tileData = map.tiles;
        mapWidth = map.width;
        mapHeight = map.height;
        minimapWidth = map.width / 2;
        minimapHeight = map.height / 2;
        minimapImage = TileMap.previewImage;
    }

    /**
     * Puts the ring back to its unshifted state and sets the last tile to -2; since the camera is
     * clamped at zero or above, the next redraw sees a jump of at least two tiles and repaints
     * everything.
     */
    public final void reset() {
        firstColumn = 0;
        firstRow = 0;
        lastColumn = -2;
        lastRow = -2;
    }

    /**
     * The car position is shifted right 16 bits to world pixels and placed mid-view, then clamped
     * so the view stays inside the map, whose width in pixels is the tile count times 16.
     */
    public final void centerOn(Car c) {
        int cx = c.x >> 16;
        int cy = c.y >> 16;
        int oldX = cameraX;
        int oldY = cameraY;
        cameraX = cx - (viewWidth >> 1);
        cameraY = cy - (viewHeight >> 1);
        int maxX = (mapWidth << 4) - viewWidth - 1;
        if (cameraX > maxX) {
            cameraX = maxX;
        } else if (cameraX < 0) {
            cameraX = 0;
        }
        int maxY = (mapHeight << 4) - viewHeight - 1;
        if (cameraY > maxY) {
            cameraY = maxY;
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        // Large jumps are halved to smooth the camera movement.
        if (Math.abs(cameraX - oldX) > 8 || Math.abs(cameraY - oldY) > 8) {
            // Precedence makes this (oldX + cameraX) >> 1, the midpoint: old 100 and target 130
            // give 115. Both axes are averaged when either jumps by more than 8.
            cameraX = oldX + cameraX >> 1;
            cameraY = oldY + cameraY >> 1;
        }
    }

    /**
     * Shows the clipW by clipH region at (srcX, srcY) of img at screen point (dx, dy) by clipping
     * to that rectangle and offsetting the image; anchor 20 is top-left. Regions wholly outside
     * the view return before the clip is touched, and the clip is left set afterwards.
     */
    private final void drawClipped(Graphics g, Image img, int dx, int dy, int clipW, int clipH,
                                    int srcX, int srcY) {
        if (dx <= -clipW || dx >= viewWidth || dy <= -clipH || dy >= viewHeight) return;
        g.setClip(dx, dy, clipW, clipH);
        g.drawImage(img, dx - srcX, dy - srcY, 20);
    }

    // Draws an image into the ring buffer, splitting it across the wrap edges.
    private final void drawWrapped(Image img, int wx, int wy, int clipW, int clipH,
                                    int srcX, int srcY) {
        // Draws into the tile buffer rather than the screen, so the image stays until its tiles
        // are repainted by scrolling, a full redraw or flushDirty.
        int offX = 0;
        int offY = 0;
        int fineX = cameraX & 0xf;
        int fineY = cameraY & 0xf;
        int visW = (bufferColumns - firstColumn) << 4;
        int leftW = firstColumn << 4;
        int visH = (bufferRows - firstRow) << 4;
        int topH = firstRow << 4;
        int wrapW = visW - fineX;
        int wrapH = visH - fineY;
        boolean needSecondX = wrapW < viewWidth;
        boolean needSecondY = wrapH < viewHeight;
        // Left edge in world pixels of the camera's tile; a world x maps to buffer x as buffLeft +
        // wx - tileBaseX until it passes the buffer's right edge.
        int tileBaseX = (cameraX >> 4) << 4;
        int tileBaseY = (cameraY >> 4) << 4;
        int buffLeft = firstColumn << 4;
        int buffTop = firstRow << 4;
        int buffRight = bufferColumns << 4;
        int buffBottom = bufferRows << 4;
        // First piece: the part inside the columns from firstColumn to the right edge, clipped to
        // that area.
        int visX = buffLeft + wx - tileBaseX;
        int visY = buffTop + wy - tileBaseY;
        if (visX > -clipW && visX < buffRight && visY > -clipH && visY < buffBottom) {
            bufferGraphics.setClip(buffLeft + wx - tileBaseX, buffTop + wy - tileBaseY, clipW, clipH);
            bufferGraphics.clipRect(buffLeft, buffTop, visW, visH);
            bufferGraphics.drawImage(img, buffLeft + wx - tileBaseX - srcX,
                    buffTop + wy - tileBaseY - srcY, 20);
        }
        // Part past the right edge, moved back by visW into columns 0 to firstColumn - 1. Example:
        // 12 columns with firstColumn 3 give visW 144 and leftW 48, so a point 150 pixels past
        // tileBaseX lands at buffer x 6.
        if (needSecondX) {
            visX = wx - tileBaseX - visW;
            visY = buffTop + wy - tileBaseY;
            if (visX > -clipW && visX < buffRight && visY > -clipH && visY < buffBottom) {
                bufferGraphics.setClip(wx - tileBaseX - visW, buffTop + wy - tileBaseY, clipW, clipH);
                bufferGraphics.clipRect(0, buffTop, leftW, visH);
                bufferGraphics.drawImage(img, wx - tileBaseX - visW - srcX,
                        buffTop + wy - tileBaseY - srcY, 20);
            }
            // Corner piece when the view wraps on both axes, moved back on both into the top-left
            // leftW by topH block.
            if (needSecondY) {
                visX = wx - tileBaseX - visW;
                visY = wy - tileBaseY - visH;
                if (visX > -clipW && visX < buffRight && visY > -clipH && visY < buffBottom) {
                    bufferGraphics.setClip(wx - tileBaseX - visW, wy - tileBaseY - visH, clipW, clipH);
                    bufferGraphics.clipRect(0, 0, leftW, topH);
                    bufferGraphics.drawImage(img, wx - tileBaseX - visW - srcX,
                            wy - tileBaseY - visH - srcY, 20);
                }
            }
        }
        // Part below the bottom edge, moved up by visH into rows 0 to firstRow - 1.
        if (needSecondY) {
            visX = buffLeft + wx - tileBaseX;
            visY = wy - tileBaseY - visH;
            if (visX > -clipW && visX < buffRight && visY > -clipH && visY < buffBottom) {
                bufferGraphics.setClip(buffLeft + wx - tileBaseX, wy - tileBaseY - visH, clipW, clipH);
                bufferGraphics.clipRect(leftW, 0, visW, topH);
                bufferGraphics.drawImage(img, buffLeft + wx - tileBaseX - srcX,
                        wy - tileBaseY - visH - srcY, 20);
            }
        }
    }

    /**
     * t is read as hundredths of a second: -1234 gives "-12.3s". Zero gets "-" because only
     * positive values get "+". Each call restarts the timer at 1000 and replaces the previous
     * message.
     */
    public static final void showMessage(int tx, int ty, int t) {
        messageTimer = 1000;
        messageX = (byte) tx;
        messageY = (byte) ty;
        messageText = t > 0 ? "+" : "-";
        t = Math.abs(t);
        messageText = messageText + Integer.toString(t / 100) + "." + Integer.toString(t / 10 % 10) + "s";
    }

    /**
     * Each queued tile goes through drawWrapped because its buffer position depends on the ring
     * offset; the tile id selects source x id * 16. The count resets afterwards, so entries
     * outside the buffer are dropped.
     */
    private final void flushDirty() {
        for (int r = 0; r < dirtyCount; r++) {
            int idx = dirtyX[r] + dirtyY[r] * mapWidth;
            byte tileId = tileData[idx];
            int x = dirtyX[r] << 4;
            int y = dirtyY[r] << 4;
            drawWrapped(tileImage, x, y, 16, 16, tileId * 16, 0);
        }
        dirtyCount = 0;
    }

    /**
     * redraw blits the buffer first, so the skid stamp and dirty-tile repaints written into the
     * buffer afterwards appear from the next frame, while sprites, markers, text and panels go
     * straight onto g above the blit.
     */
    public final void paint(Graphics g) {
        frameCount++;
        redraw(g);
        // A skid frame is stamped while sideways speed exceeds 2000000 in magnitude. The frame is
        // the direction moved since the last paint, y taken as lastY minus y, reduced to one of 8
        // cells 16 pixels apart. 589824 is 9 << 16, so the stamp sits 9 pixels left of and 2 above
        // the car.
        if (Math.abs(game.playerCar.sideSpeed) > 2000000) {
            int sx = game.playerCar.x - 589824 >> 16;
            int sy = (game.playerCar.y - 589824 >> 16) + 9 - 2;
            int dir = DirectionTable.directionIndex(game.playerCar.x - lastX >> 16, lastY - game.playerCar.y >> 16) % 8;
            drawWrapped(GameImages.getImage(31), sx, sy, 16, 16, dir * 16, 0);
        }
        lastX = game.playerCar.x;
        lastY = game.playerCar.y;
        if (dirtyCount > 0) {
            flushDirty();
        }
        // Drawn back to front: traffic car, opponents, then the player on top.
        if (game.trafficCar.placed) {
            drawSprite(g, game.trafficCar);
        }
        // Opponents are drawn only while their centre is within 18 pixels of the view; the traffic
        // car and player are not culled here.
        for (int n = 0; n < SaveData.opponentCount; n++) {
            Car nc = SaveData.opponents[n];
            int nx = (nc.x >> 16) - cameraX;
            int ny = (nc.y >> 16) - cameraY;
            if (nx + 18 >= 0 && nx - 18 < viewWidth && ny + 18 >= 0 && ny - 18 < viewHeight) {
                drawSprite(g, nc);
            }
        }
        drawSprite(g, game.playerCar);
        for (int lane = 0; lane < 4; lane++) {
            drawPathsFor(g, SaveData.visibleCells[lane]);
        }
        // Earlier drawing can leave a small clip, so it is widened to the view before the message
        // and overlays.
        g.setColor(16776960);
        g.setClip(0, 0, viewWidth, viewHeight);
        if (messageTimer > 0) {
            g.drawString(messageText, (messageX << 4) - cameraX, (messageY << 4) - cameraY, 20);
        }
        // 0 draws the HUD with a countdown, 1 the HUD and checkpoint message, 2 and 3 panels
        // titled from wonTitles and lostTitles, 4 a three-item menu from pauseItems.
        switch(game.state) {
            case 0:
                drawHud(g, game.playerCar);
                // Whole seconds left of a 4000 ms countdown, truncated: 2500 ms left shows "2",
                // and under 1000 ms the value is 0 and lines[24] shows instead.
                long secs = (game.startTime + 4000L - System.currentTimeMillis()) / 1000L;
                MenuCanvas.drawOutlinedText(g, screenWidth / 2, screenHeight / 3,
                        secs != 0L ? "" + secs : TextLoader.lines[24],
                        16251046, SaveData.largeBoldFont, 3);
                break;
            case 1:
                drawHud(g, game.playerCar);
                // Shown while the timer is positive and its bit 3 is clear, 8 ticks on and 8 off;
                // in mode 1 only while the player's progress is odd.
                if (SaveData.checkpointMessageTimer > 0 && (SaveData.checkpointMessageTimer >> 2 & 2) == 0
                        && (game.mode != 1 || (game.playerCar.progress & 1) != 0)) {
                    drawMessage(g);
                }
                break;
            case 2:
                if (game.panelDelay <= 0) {
                    int panelH = 4 + 7 + SaveData.largeBoldFont.getHeight()
                            + (SaveData.smallFont.getHeight() + 1) * (SaveData.opponentCount + 2);
                    int panelW = screenWidth - 6;
                    if (game.mode == 2 || game.mode == 3) {
                        panelH += 30;
                    } else {
                        panelH += 4;
                    }
                    MenuCanvas.drawBox(g, screenWidth / 2, screenHeight / 2, panelW, panelH);
                    int ty = (screenHeight - panelH) / 2 + 3;
                    MenuCanvas.drawOutlinedText(g, screenWidth / 2, ty,
                            TextLoader.lines[TextLoader.wonTitles[game.mode]],
                            16248684, SaveData.largeBoldFont, 1);
                    MenuCanvas.drawBoxedText(g, screenWidth, screenHeight, TextLoader.lines[22], SaveData.boldFont, 40);
                    ty += SaveData.largeBoldFont.getHeight() + 2 + 3;
                    if (game.mode == 2 || game.mode == 3) {
                        int rx = screenWidth - 6;
                        MenuCanvas.drawShadowText(g, 6, ty, TextLoader.lines[75], 16248684, SaveData.boldFont, 20);
                        MenuCanvas.drawShadowText(g, rx, ty, MenuCanvas.formatTime(game.raceTime), 16777215, SaveData.boldFont, 24);
                        MenuCanvas.drawShadowText(g, 6, ty + 13, TextLoader.lines[76], 16248684, SaveData.boldFont, 20);
                        // Reads scoreTable row 1 in mode 2 and row 0 in mode 3, at column
                        // SaveData.selected.
                        MenuCanvas.drawShadowText(g, rx, ty + 13, MenuCanvas.formatTime(SaveData.scoreTable[game.mode == 2 ? 1 : 0][SaveData.selected]), 16777215, SaveData.boldFont, 24);
                        ty += 27;
                    }
                    drawRows(g, ty, panelW);
                }
                break;
            case 3:
                if (game.panelDelay <= 0) {
                    // Padding works out to 4 + 4 + 3 = 11, equal to the win panel's 4 + 7 before
                    // its extra 4 or 30.
                    int panelH = 4 + 4 + SaveData.largeBoldFont.getHeight()
                            + (SaveData.smallFont.getHeight() + 1) * (SaveData.opponentCount + 2);
                    panelH += 7 - 4;
                    int panelW = screenWidth - 6;
                    MenuCanvas.drawBox(g, screenWidth / 2, screenHeight / 2, panelW, panelH);
                    int ty = (screenHeight - panelH) / 2 + 3;
                    MenuCanvas.drawOutlinedText(g, screenWidth / 2, ty,
                            TextLoader.lines[TextLoader.lostTitles[game.mode]],
                            16711680, SaveData.largeBoldFont, 1);
                    ty += SaveData.largeBoldFont.getHeight() + 2 + 3;
                    MenuCanvas.drawBoxedText(g, screenWidth, screenHeight, TextLoader.lines[22], SaveData.boldFont, 40);
                    // lines[23] is added only when the game is not timed.
                    if (!game.isTimed()) {
                        MenuCanvas.drawBoxedText(g, screenWidth, screenHeight, TextLoader.lines[23], SaveData.boldFont, 36);
                    }
                    drawRows(g, ty, panelW);
                }
                break;
            case 4:
                int panelH = 8 + SaveData.largeBoldFont.getHeight() + (SaveData.smallFont.getHeight() + 2) * 3;
                int panelW = screenWidth - 6;
                int ty = (screenHeight - panelH) / 2 + 3;
                MenuCanvas.drawBox(g, screenWidth / 2, screenHeight / 2, panelW, panelH);
                MenuCanvas.drawOutlinedText(g, screenWidth / 2, ty, TextLoader.lines[25], 16251046, SaveData.largeBoldFont, 1);
                ty += 3 + SaveData.largeBoldFont.getHeight();
                for (int lap = 0; lap < 3; lap++) {
                    // The item at SaveData.cursor gets the highlight colour.
                    int col = SaveData.cursor == lap ? 16159488 : 16251046;
                    MenuCanvas.drawShadowText(g, screenWidth / 2, ty, TextLoader.lines[TextLoader.pauseItems[lap]], col, SaveData.boldFont, 1);
                    ty += SaveData.smallFont.getHeight() + 1;
                }
                MenuCanvas.drawBoxedText(g, screenWidth, screenHeight, TextLoader.lines[17], SaveData.boldFont, 40);
                break;
        }
    }

    /**
     * Writes a three-column header, then one row per car in game.cars order, numbered from 1, with
     * car.progress on the right. Columns sit at the panel's left edge px + 2, the screen centre
     * and the right edge.
     */
    private final void drawRows(Graphics g, int ty, int pw) {
        int px = (screenWidth - pw) / 2;
        MenuCanvas.drawShadowText(g, px + 2, ty, TextLoader.lines[32], 16251046, SaveData.boldFont, 20);
        MenuCanvas.drawShadowText(g, screenWidth / 2, ty, TextLoader.lines[33], 16251046, SaveData.boldFont, 17);
        MenuCanvas.drawShadowText(g, screenWidth - px - 2, ty, TextLoader.lines[34], 16251046, SaveData.boldFont, 24);
        ty += SaveData.boldFont.getHeight() + 4;
        for (int row = 0; row < SaveData.opponentCount + 1; row++) {
            Car car = game.cars[row];
            String nm;
            // The player row uses the profile name, or lines[33] when it is empty. Opponent names
            // come from driverNames[index >> 1], so indexes 2k and 2k + 1 share a name.
            if (car == game.playerCar) {
                if (SaveData.playerProfile.getName().equals("")) {
                    nm = TextLoader.lines[33];
                } else {
                    nm = SaveData.playerProfile.getName();
                }
            } else {
                nm = SaveData.driverNames[car.index >> 1];
            }
            MenuCanvas.drawShadowText(g, px + 2 + 5, ty, "" + (row + 1), 16777215, SaveData.boldFont, 20);
            // The player's name is hidden while bit 2 of frameCounter is set, blinking 4 frames
            // on, 4 off.
            if (car != game.playerCar || (SaveData.frameCounter & 4) == 0) {
                MenuCanvas.drawShadowText(g, screenWidth / 2, ty, nm, 16777215, SaveData.boldFont, 17);
            }
            MenuCanvas.drawShadowText(g, screenWidth - px - 2 - 5, ty, "" + car.progress, 16777215, SaveData.boldFont, 24);
            ty += SaveData.boldFont.getHeight();
        }
    }

    /**
     * In RouteMap.mode 1 only the player's next checkpoint is drawn, whatever n is, and only while
     * checkpoints remain. Otherwise each segment of cell n, from segmentStart[n] for
     * segmentCount[n] entries, with nodeFlags bit 0 set gets a marker.
     */
    private final void drawPathsFor(Graphics g, int n) {
        if (RouteMap.mode == 1 && game.playerCar.nextCheckpoint < RouteMap.routeLength) {
            int m = game.playerCar.nextCheckpoint;
            drawPath(g, RouteMap.route[m]);
            return;
        }
        for (int j = 0; j < SaveData.segmentCount[n]; j++) {
            int m = SaveData.segmentStart[n] + j;
            if ((RouteMap.nodeFlags[m] & 1) != 0) {
                drawPath(g, m);
            }
        }
    }

    /**
     * Untimed games draw the segment as three one-pixel lines, two shifted left and up for
     * thickness; every game then puts a marker at the segment's midpoint.
     */
    private final void drawPath(Graphics g, int idx) {
        int sy;
        int sx;
        int ex;
        int ey;
        if (!game.isTimed()) {
            sx = RouteMap.nodeX[idx] - cameraX;
            sy = RouteMap.nodeY[idx] - cameraY;
            ex = RouteMap.nodeX2[idx] - cameraX;
            ey = RouteMap.nodeY2[idx] - cameraY;
            g.setColor(65280);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawLine(sx, sy, ex, ey);
            g.drawLine(sx - 1, sy, ex - 1, ey);
            g.drawLine(sx, sy - 1, ex, ey - 1);
        }
        sx = (RouteMap.nodeX[idx] + RouteMap.nodeX2[idx]) / 2 - cameraX;
        sy = (RouteMap.nodeY[idx] + RouteMap.nodeY2[idx]) / 2 - cameraY;
        int z;
        if (game.isTimed()) {
            // Timed games use a 31 by 19 image shifted by about half its size, picked by whether
            // mode is 0.
            sx -= 15;
            sy -= 10;
            drawClipped(g, game.mode == 0 ? GameImages.getImage(19) : GameImages.getImage(20),
                    sx, sy, 31, 19, 0, 0);
        } else {
            sx -= 7;
            sy -= 29;
            // (frameCounter >> 1) % 4 runs 0, 1, 2, 3 every two frames; mapping 3 to 1 gives 0, 1,
            // 2, 1, a bob of up to 2 pixels.
            if ((z = (SaveData.frameCounter >> 1) % 4) == 3) {
                z = 1;
            }
            drawClipped(g, GameImages.getImage(18), sx, sy + z, 15, 26, 0, 0);
        }
    }

    /**
     * Screen position is 9 pixels left of and above the car, less the camera; rotation and frame
     * are left to GameImages.
     */
    private final void drawSprite(Graphics g, Car car) {
        GameImages.drawRotatedSprite(g, (car.x - 589824 >> 16) - cameraX,
                (car.y - 589824 >> 16) - cameraY, car.angle, car.imageIndex);
    }

    /**
     * Brings the buffer to the camera's tile, then blits it so the view starts at (cameraX,
     * cameraY) with the fine 0 to 15 pixel offset.
     */
    private final void redraw(Graphics g) {
        int wx = cameraX >> 4;
        int wy = cameraY >> 4;
        int fineX = cameraX & 0xf;
        int fineY = cameraY & 0xf;
        int dx = wx - lastColumn;
        int dy = wy - lastRow;
        // A move of more than one tile on either axis, including the forced case after
        // construction or reset, repaints the whole buffer from tile (wx, wy); step skips the rest
        // of each map row, and the ring restarts at column and row 0.
        if (dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            int idx = wx + wy * mapWidth;
            int step = mapWidth - bufferColumns;
            for (int row = 0; row < bufferRows; row++) {
                for (int col = 0; col < bufferColumns; col++) {
                    drawTile(bufferGraphics, idx, col << 4, row << 4);
                    idx++;
                }
                idx += step;
            }
            firstColumn = 0;
            firstRow = 0;
        } else {
            // The column fill uses lastRow because the buffer still holds the old rows; the row
            // fill then uses the new wx so it matches the columns after the horizontal shift.
            if (dx == 1) {
                scrollRight(bufferGraphics, wx, lastRow);
            } else if (dx == -1) {
                scrollLeft(bufferGraphics, wx, lastRow);
            }
            if (dy == 1) {
                scrollDown(bufferGraphics, wx, wy);
            } else if (dy == -1) {
                scrollUp(bufferGraphics, wx, wy);
            }
        }
        lastColumn = wx;
        lastRow = wy;
        // The block from (firstColumn, firstRow) to the bottom-right corner goes at the origin
        // less the fine offset; when it falls short of the view, wrapped columns and rows follow
        // right of and below it. Example: 12 columns, firstColumn 3, fineX 5 and a 176-pixel view
        // give visW 144 and wrapW 139, so the right piece covers the last 37 pixels.
        int drawX = originX - fineX;
        int drawY = originY - fineY;
        int visW = (bufferColumns - firstColumn) << 4;
        int lx = firstColumn << 4;
        int visH = (bufferRows - firstRow) << 4;
        int ty = firstRow << 4;
        int wrapW = visW - fineX;
        int wrapH = visH - fineY;
        boolean vw = wrapW < viewWidth;
        boolean vh = wrapH < viewHeight;
        g.setClip(originX, originY, Math.min(wrapW, viewWidth), Math.min(wrapH, viewHeight));
        g.drawImage(buffer, drawX - lx, drawY - ty, 20);
        if (vw) {
            g.setClip(originX + wrapW, originY, viewWidth - wrapW, Math.min(wrapH, viewHeight));
            g.drawImage(buffer, drawX + visW, drawY - ty, 20);
            if (vh) {
                g.setClip(originX + wrapW, originY + wrapH, viewWidth - wrapW, viewHeight - wrapH);
                g.drawImage(buffer, drawX + visW, drawY + visH, 20);
            }
        }
        if (vh) {
            g.setClip(originX, originY + wrapH, Math.min(wrapW, viewWidth), viewHeight - wrapH);
            g.drawImage(buffer, drawX - lx, drawY + visH, 20);
        }
    }

    /**
     * firstColumn steps back first, wrapping to the last slot, so it is the slot for new leftmost
     * map column wx. Rows go from firstRow to the end and then from 0, keeping map rows in ring
     * order.
     */
    private final void scrollLeft(Graphics g, int wx, int wy) {
        firstColumn--;
        if (firstColumn == -1) {
            firstColumn = bufferColumns - 1;
        }
        int idx = wx + wy * mapWidth;
        int destX = firstColumn << 4;
        int r;
        for (r = firstRow; r < bufferRows; r++) {
            drawTile(g, idx, destX, r << 4);
            idx += mapWidth;
        }
        for (r = 0; r < firstRow; r++) {
            drawTile(g, idx, destX, r << 4);
            idx += mapWidth;
        }
    }

    /**
     * The slot at firstColumn holds the column leaving on the left; it is refilled with the new
     * rightmost map column wx + bufferColumns - 1, then firstColumn advances. Example: 12 columns,
     * firstColumn 11: slot 11 is filled and firstColumn wraps to 0.
     */
    private final void scrollRight(Graphics g, int wx, int wy) {
        int idx = wx + bufferColumns - 1 + wy * mapWidth;
        int destX = firstColumn << 4;
        int r;
        for (r = firstRow; r < bufferRows; r++) {
            drawTile(g, idx, destX, r << 4);
            idx += mapWidth;
        }
        for (r = 0; r < firstRow; r++) {
            drawTile(g, idx, destX, r << 4);
            idx += mapWidth;
        }
        firstColumn++;
        if (firstColumn == bufferColumns) {
            firstColumn = 0;
        }
    }

    /**
     * Row form of scrollLeft: firstRow steps back, wrapping to bufferRows - 1, and the slot gets
     * map row wy from column wx in ring column order.
     */
    private final void scrollUp(Graphics g, int wx, int wy) {
        firstRow--;
        if (firstRow == -1) {
            firstRow = bufferRows - 1;
        }
        int idx = wx + wy * mapWidth;
        int destY = firstRow << 4;
        int c;
        for (c = firstColumn; c < bufferColumns; c++) {
            drawTile(g, idx, c << 4, destY);
            idx++;
        }
        for (c = 0; c < firstColumn; c++) {
            drawTile(g, idx, c << 4, destY);
            idx++;
        }
    }

    /**
     * Row form of scrollRight: the top slot gets map row wy + bufferRows - 1, then firstRow
     * advances, wrapping to 0.
     */
    private final void scrollDown(Graphics g, int wx, int wy) {
        int idx = wx + (wy + bufferRows - 1) * mapWidth;
        int destY = firstRow << 4;
        int c;
        for (c = firstColumn; c < bufferColumns; c++) {
            drawTile(g, idx, c << 4, destY);
            idx++;
        }
        for (c = 0; c < firstColumn; c++) {
            drawTile(g, idx, c << 4, destY);
            idx++;
        }
        firstRow++;
        if (firstRow == bufferRows) {
            firstRow = 0;
        }
    }

    /**
     * Indices outside tileData leave that buffer cell as it was, as when the buffer reaches past
     * the map's last row.
     */
    private final void drawTile(Graphics g, int idx, int destX, int destY) {
        if (idx < 0 || idx >= tileData.length) return;
        byte tileId = tileData[idx];
        g.setClip(destX, destY, 16, 16);
        // tileImage is a horizontal strip: shifting it left by id * 16 and clipping to 16 by 16
        // shows cell id.
        g.drawImage(tileImage, destX - (tileId << 4), destY, 20);
    }

    /**
     * Speed maps to 0 to 7 steps of topSpeed; half topSpeed gives 3. The gauge's top half is drawn
     * whole, then its bottom half over it, clipped to 4 + 3 pixels per step, so half speed fills
     * 13 pixels.
     */
    private final void drawHud(Graphics g, CarPhysics car) {
        int absSpeed = Math.abs(car.forwardSpeed);
        int barW = absSpeed * 7 / car.topSpeed;
        Image gauge = GameImages.getImage(14);
        int barH = gauge.getHeight() / 2;
        g.setClip(1, viewHeight - barH - 1, gauge.getWidth(), barH);
        g.drawImage(gauge, 1, viewHeight - barH - 1, 20);
        g.setClip(1, viewHeight - barH - 1, 4 + barW * 3, barH);
        g.drawImage(gauge, 1, viewHeight - 2 * barH - 1, 20);
        int baseX = 0;
        // The clock blinks in mode 2 during the last ten seconds.
        if (game.mode != 2 || game.timeLeft > 10000 || (SaveData.frameCounter >> 3 & 1) == 0) {
            drawClipped(g, GameImages.getImage(17), 9, 3, 4, 10, 70, baseX);
            drawClipped(g, GameImages.getImage(17), 27, 3, 4, 10, 70, baseX);
            // Minutes, seconds clamped at zero, then hundredths from timeLeft / 10 % 100: 83450 ms
            // shows 1, 23, 45. Separators come from source x 70 of image 17.
            GameImages.drawNumber(g, game.timeLeft / 60000, 2, 2, 17, 7, 1, false);
            GameImages.drawNumber(g, Math.max(0, game.timeLeft / 1000 % 60), 12, 2, 17, 7, 2, true);
            GameImages.drawNumber(g, game.timeLeft / 10 % 100, 30, 2, 17, 7, 2, true);
        }
        // Mode 1 halves progress and total, so 5 of 12 shows 2 of 6; a two-digit total starts 6
        // pixels further right.
        int pos = car.progress;
        int total = RouteMap.routeLength;
        if (game.mode == 1) {
            pos /= 2;
            total /= 2;
        }
        GameImages.drawNumber(g, pos, 2, 15, 17, 7, 1, false);
        drawClipped(g, GameImages.getImage(17), 10, 15, 4, 10, 74, baseX);
        GameImages.drawNumber(g, total, (total < 10 ? 28 : 34) - 13, 15, 17, 7, 1, false);
        // Hidden once the player's progress reaches routeLength and in mode 2. It points from the
        // car to node RouteMap.target: its midpoint when shapeType is 0, else its first point.
        if (game.playerCar.progress < RouteMap.routeLength && game.mode != 2) {
            int idx = RouteMap.target;
            int dx;
            int dy;
            if (RouteMap.shapeType == 0) {
                dx = (RouteMap.nodeX[idx] + RouteMap.nodeX2[idx] >> 1) - (car.x >> 16);
                dy = (RouteMap.nodeY[idx] + RouteMap.nodeY2[idx] >> 1) - (car.y >> 16);
            } else {
                dx = RouteMap.nodeX[idx] - (car.x >> 16);
                dy = RouteMap.nodeY[idx] - (car.y >> 16);
            }
            int dir = DirectionTable.directionIndex(dx, dy);
            // Halved rounding up, taken from 8 and wrapped to 0 to 7; index 3 gives 8 - 2 = 6.
            dir = 8 - (dir + 1 >> 1);
            dir %= 8;
            g.setClip(0, 0, viewWidth, viewHeight);
            GameImages.drawMarker(g, viewWidth - 15 - 5, 5, dir);
        }
        if (showMinimap) {
            drawMinimap(g, car);
        }
    }

    /**
     * Sits in the view's bottom-right with a 1-pixel margin at 32 world pixels per minimap pixel:
     * car positions shift right 21 (16 fixed-point bits plus 5), node pixels shift right 5.
     */
    private final void drawMinimap(Graphics g, CarPhysics car) {
        if (minimapImage == null) return;
        int rx = viewWidth - minimapWidth - 1;
        int ry = viewHeight - minimapHeight - 1;
        g.setClip(rx + 1, ry + 1, minimapWidth, minimapHeight);
        int px = car.x >> 21;
        int py = car.y >> 21;
        g.drawImage(minimapImage, rx + 1, ry, 20);
        g.setColor(65280);
        // Outside mode 1 each route node with nodeFlags bit 0 set gets a dot, the target
        // highlighted; in mode 1 only the next checkpoint, highlighted.
        if (RouteMap.mode != 1) {
            for (int m = 0; m < RouteMap.routeLength; m++) {
                int i = RouteMap.route[m];
                if ((RouteMap.nodeFlags[i] & 1) != 0) {
                    drawMinimapDot(g, i, rx, ry, i == RouteMap.target);
                }
            }
        } else if (game.playerCar.nextCheckpoint < RouteMap.routeLength) {
            int m = game.playerCar.nextCheckpoint;
            drawMinimapDot(g, RouteMap.route[m], rx, ry, true);
        }
        g.setClip(rx + 1, ry + 1, viewWidth, viewHeight);
        g.setColor(16728128);
        // Opponents are 3 by 3 outlines; the player's is drawn last to stay on top.
        for (int i = 0; i < SaveData.opponentCount; i++) {
            Car n = SaveData.opponents[i];
            g.drawRect(rx + (n.x >> 21) - 1, ry + (n.y >> 21) - 1, 2, 2);
        }
        g.setColor(0);
        g.drawRect(rx + px - 1, ry + py - 1, 2, 2);
    }

    /**
     * A highlighted dot switches between 3 and 5 pixels every 8 frames; others stay 3. Subtracting
     * size >> 1 centres it on the segment midpoint.
     */
    private final void drawMinimapDot(Graphics g, int i, int rx, int ry, boolean dot) {
        int cx = (RouteMap.nodeX[i] + RouteMap.nodeX2[i]) / 2 >> 5;
        int cy = (RouteMap.nodeY[i] + RouteMap.nodeY2[i]) / 2 >> 5;
        int size = dot ? (SaveData.frameCounter >> 3 & 1) == 0 ? 3 : 5 : 3;
        g.setClip(rx + 1, ry + 1, viewWidth, viewHeight);
        g.fillRect(rx + cx - (size >> 1), ry + cy - (size >> 1), size, size);
    }

    private final void drawMessage(Graphics g) {
        // Text is the mode's checkpointMessages entry, centred a third of the way down.
        int m = TextLoader.checkpointMessages[game.mode];
        String s = TextLoader.lines[m];
        int y = viewHeight / 3;
        int x = viewWidth / 2;
        int w = viewWidth * 5 / 6;
        Font f = SaveData.boldFont;
        // Long messages are split at a space near the middle.
        if (f.stringWidth(s) > w) {
            // The space search starts two characters before the middle; the second line keeps the
            // space as its first character and sits a font height plus 4 lower. With no space the
            // string stays on one line.
            int idx = s.indexOf(" ", s.length() / 2 - 2);
            if (idx != -1) {
                MenuCanvas.drawShadowText(g, x, y, s.substring(0, idx), 16248684, f, 3);
                s = s.substring(idx);
                y += SaveData.boldFont.getHeight() + 4;
            }
        }
        MenuCanvas.drawShadowText(g, x, y, s, 16248684, f, 3);
    }
}
