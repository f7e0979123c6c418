/*
 * Caches the game's PNG resources in a static array indexed like imagePaths, and draws sprite
 * cells, markers and digit strings from them through Nokia's DirectGraphics. getImage loads a slot
 * lazily, loadImage and unloadImage manage slots explicitly, and the group methods load or drop
 * fixed sets of slots. loadRecoloredImage builds a channel-swapped copy of a sprite strip, which
 * loadCarImages stores in a slot of its own.
 */
package game.mobiles.nokia_7250;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImages {

    private static Image[] images;
    /**
     * Positions here are the image indices every caller uses, so inserting or reordering shifts
     * them all; there are 32 entries.
     */
    private static final String[] imagePaths = new String[] {
        "/res/intro1.png", "/res/intro2.png", "/res/intro3.png", "/res/car_mini.png", "/res/car_ambulance.png",
        "/res/car_avalanche.png", "/res/car_majestic.png", "", "", "", "", "",
        "/res/tiles_commun.png", "/res/crash.png", "/res/speed_bar.png", "/res/speed_unit.png", "/res/stopwatch.png", "/res/yellow_digits.png",
        "/res/checkpoint.png", "/res/checkpoint_deliv.png", "/res/checkpoint_para.png", "/res/checkpoint_icon.png",
        "/res/arrows.png", "/res/pattern.png", "/res/logo.png", "/res/icones_race.png",
        "/res/minimap_arrows.png", "/res/menu_title_grdt.png", "/res/menu_border_grdt.png", "/res/menu_tiles.png",
        "/res/car_previews.png", "/res/tires.png"
    };
    /**
     * Used by drawRotatedSprite when dir % 4 is 3 and chosen by dir / 4; each code combines a flip
     * flag with a rotation in degrees.
     */
    private static final int[] rotationCodes = new int[] { DirectGraphics.FLIP_HORIZONTAL | 90, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL | 270, DirectGraphics.FLIP_VERTICAL };

    public GameImages() {
    }

    static {
        images = new Image[imagePaths.length];
        for (int i = 0; i < 32; i++) {
            images[i] = null;
        }
    }

    /**
     * If the load fails, the slot stays null, null is returned, and the next call tries again.
     */
    public static final Image getImage(int index) {
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    /**
     * Clips to the 18x18 box at (x, y) and shifts the sheet so that the cell at (xOffsets[dir],
     * yOffsets[dir]) fills it. Directions other than 3 modulo 4 rotate by (dir / 4) * 90 degrees.
     * For example, dir 5 uses cell (0, 18) rotated 90, while dir 7 uses rotationCodes[1].
     */
    public static final void drawRotatedSprite(Graphics g, int x, int y, int dir, int imgIndex) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int rotationCode;
        if (dir % 4 == 3) {
            rotationCode = rotationCodes[dir / 4];
        } else {
            rotationCode = (dir / 4) * 90;
        }
        g.setClip(x, y, 18, 18);
        dg.drawImage(getImage(imgIndex), x - xOffsets[dir], y - yOffsets[dir], 20, rotationCode);
    }

    /**
     * Draws image 22's 15-pixel cell for direction 0 to 7, rotated 90 degrees per pair of
     * directions; the clip is centred on x, but its top is fixed at row 5.
     */
    public static final void drawMarker(Graphics g, int x, int y, int direction) {
        g.setClip(x - 7, 5, 15, 15);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(getImage(22), x - 7 - markerXOffsets[direction], y - markerYOffsets[direction], 20, 90 * (direction / 2));
    }

    /**
     * Keeps only the top-left 54x18 area of the image, which is three 18-pixel cells, and swaps
     * two colour channels according to colorMode; returns null if the resource cannot be read.
     */
    public static final Image loadRecoloredImage(int index, int colorMode) {
        Image imgRaw;
        String imgPath = imagePaths[index];
        try {
            imgRaw = Image.createImage(imgPath);
        } catch (IOException e) {
            return null;
        }
        
        final int width = 18 * 3;
        final int imageSize = width * 18;

        Image imgRecolored = DirectUtils.createImage(width, 18, 0);
        Graphics g = imgRecolored.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Array that will hold the image's pixels, one 16-bit ARGB4444 value each
        short[] pixels = new short[imageSize];

        System.gc();

        // Convert raw image data into ARGB4444,
        // thanks to DirectUtils
        Image imgCopy = DirectUtils.createImage(imgRaw.getWidth(), imgRaw.getHeight(), 0);
        DirectGraphics dgRaw = DirectUtils.getDirectGraphics(imgCopy.getGraphics());

        dgRaw.drawImage(imgRaw, 0, 0, 20, 0);
        
        System.gc();

        dgRaw.getPixels(pixels, 0, width, 0, 0, width, 18, 4444);

        System.gc();

        // Recolor each pixel
        for (int i = 0; i < pixels.length; i++) {
            // Alpha stays in the top nibble, while the three colour nibbles are shifted down to
            // 0-15 so they can be placed elsewhere.
            int a = pixels[i] & 0xF000;
            int red = (pixels[i] & 0x0F00) >> 8;
            int green = (pixels[i] & 0x00F0) >> 4;
            int blue = pixels[i] & 0x000F;

            // For image 3 only, darken pixels where red dominates green
            if (index == 3) {
                if (red > green) {
                    red >>= 1;
                    green >>= 1;
                }
            }

            // Any other colorMode leaves the pixel exactly as read, darkening included. Example
            // for mode 1: 0xF840 has red 8, green 4 and blue 0, and becomes 0xF480.
            switch (colorMode) {
                case 1: // swap red and green
                    pixels[i] = (short) (a | green << 8 | red << 4 | blue);
                    break;
                case 2: // swap red and blue
                    pixels[i] = (short) (a | blue << 8 | green << 4 | red);
                    break;
                case 3: // swap green and blue
                    pixels[i] = (short) (a | red << 8 | blue << 4 | green);
            }
        }

        System.gc();

        // The true flag makes the alpha nibble count when writing into the new image, which was
        // created filled with ARGB 0.
        dg.drawPixels(pixels, true, 0, width, 0, 0, width, 18, 0, 4444);

        System.gc();

        return imgRecolored;
    }

    public static final void loadImage(int index) {
        if (images[index] != null) {
            return;
        }
        String imgPath = imagePaths[index];
        try {
            images[index] = Image.createImage(imgPath);
        } catch (IOException e) {
            // thrown away
        }
    }

    /**
     * Only the cache reference is dropped; a caller still holding the Image keeps it alive.
     */
    public static final void unloadImage(int index) {
        images[index] = null;
        System.gc();
    }

    /**
     * Draws number right-aligned in a field maxDigits wide, from a strip whose digit d starts at d
     * * digitWidth; each step left is digitWidth - 1, so neighbouring digits overlap by a pixel.
     * Example: 42 at x 0, width 8, 3 digits puts '2' at 16, '4' at 9 and a padding '0' at 2. Zero
     * still prints one digit.
     */
    public static final void drawNumber(Graphics g, int number, int x, int y, int index, int digitWidth, int maxDigits, boolean displayZeroes) {
        Image img = getImage(index);
        int fullWidth = maxDigits * digitWidth;
        g.setClip(x, y, fullWidth, img.getHeight());
        int currentX = x + fullWidth - 1;
        int printedDigits = 0;
        do {
            int digit = number % 10;
            number /= 10;
            // Move left by one digit (-1 for overlap)
            currentX -= digitWidth - 1;
            printedDigits++;
            g.setClip(currentX, y, digitWidth, img.getHeight());
            g.drawImage(img, currentX - digit * digitWidth, y, 20);
        } while (number > 0);
        if (displayZeroes) {
            // Padding draws the strip unshifted, which shows its digit-0 cell.
            for (int i = printedDigits; i < maxDigits; i++) {
                currentX -= digitWidth - 1;
                g.setClip(currentX, y, digitWidth, img.getHeight());
                g.drawImage(img, currentX, y, 20);
            }
        }
    }

    public static final void unloadHudImages() {
        unloadImage(24);
        unloadImage(25);
        unloadImage(27);
        unloadImage(28);
        unloadImage(29);
        unloadImage(30);
    }

    /**
     * Frees slots 3 to 11 and 18 to 20, which cover everything loadCarImages fills, plus slot 31.
     */
    public static final void unloadMenuImages() {
        for (int i = 3; i < 11; i++) {
            unloadImage(i);
        }
        unloadImage(11);
        unloadImage(19);
        unloadImage(20);
        unloadImage(18);
        unloadImage(31);
    }

    public static final void loadHudImages() {
        loadImage(12);
        loadImage(17);
        loadImage(21);
        loadImage(22);
        loadImage(27);
        loadImage(28);
        loadImage(29);
        loadImage(30);
    }

    /**
     * carType indexes imagePaths for the car sheet, and its mode-1 recoloured copy goes to slot
     * carType + 4, so type 4 fills slot 8. Slot 11 gets an uncached load of image 3 for type 6 and
     * of image 6 otherwise. A colorIndex of 0, 1 or anything else loads slot 19, 20 or 18.
     */
    public static final void loadCarImages(int carType, int colorIndex) {
        images[carType + 4] = loadRecoloredImage(carType, 1);
        int previewIndex = carType == 6 ? 3 : 6;
        try {
            images[11] = Image.createImage(imagePaths[previewIndex]);
        } catch (IOException e) {
            // thrown away
        }
        loadImage(carType);
        if (colorIndex == 0) {
            loadImage(19);
        } else if (colorIndex == 1) {
            loadImage(20);
        } else {
            loadImage(18);
        }
        System.gc();
        System.gc();
    }

    /**
     * Indexed by dir 0 to 15: the cell's source position inside the sheet, which is subtracted
     * from the draw point so the cell lands in the clip.
     */
    private static final int[] xOffsets = {
        0, 18, 36, 0, 0, 0, 0,
        18, 36, 18, 0, 0, 0, 0,
        0, 18
    };
    private static final int[] yOffsets = {
        0, 0, 0, 18, 36, 18, 0,
        0, 0, 0, 0, 18, 0, 18,
        36, 0
    };
    /**
     * The same for drawMarker's 15-pixel cells, indexed by direction 0 to 7.
     */
    private static final int[] markerXOffsets = {
        0, 15, 0, 0, 15, 0, 0, 0
    };
    private static final int[] markerYOffsets = {
        0, 0, 15, 0, 0, 0, 0, 15
    };
}
