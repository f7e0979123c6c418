/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no
 * registry serves: only the members Midtown calls, doing the work with MIDP 2.0
 * alone (drawRegion transforms, getRGB, createRGBImage). The images it creates
 * keep their own ARGB pixels, since MIDP's mutable images are opaque; they are
 * drawn into and read back only through DirectGraphics, as Midtown does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    // MIDP transforms for a counter-clockwise rotation by quarter turns,
    // without and with a horizontal flip after it
    private static final int[][] transforms = { { 0, 6, 3, 5 }, { 2, 7, 1, 4 } };

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    // A mutable image filled with argb, transparent where its alpha is 0.
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    private static final class ArgbImage extends Image {
        private final int width;
        private final int height;
        private final int[] pixels;
        private Image drawable;

        ArgbImage(int width, int height, int argb) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMutable() {
            return true;
        }

        public Graphics getGraphics() {
            return new ArgbGraphics(this);
        }

        public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
            for (int row = 0; row < h; row++) {
                System.arraycopy(pixels, (y + row) * width + x, rgb, offset + row * scanlength, w);
            }
        }

        // Lays argb pixels over this image at x, y, as their alpha says.
        void blend(int[] argb, int w, int h, int x, int y) {
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int c = argb[row * w + col];
                    int px = x + col;
                    int py = y + row;
                    if ((c >>> 24) != 0 && px >= 0 && py >= 0 && px < width && py < height) {
                        pixels[py * width + px] = c;
                    }
                }
            }
            drawable = null;
        }

        // An immutable copy that MIDP itself can draw.
        Image drawable() {
            if (drawable == null) {
                drawable = Image.createRGBImage(pixels, width, height, true);
            }
            return drawable;
        }
    }

    private static final class ArgbGraphics extends Graphics {
        final ArgbImage image;

        ArgbGraphics(ArgbImage image) {
            this.image = image;
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        private ArgbImage target() {
            return g instanceof ArgbGraphics ? ((ArgbGraphics) g).image : null;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int w = img.getWidth();
            int h = img.getHeight();
            // Anchor and manipulation are ignored on this path, whereas Nokia's DirectGraphics
            // applies both.
            if (target() != null) {
                // into an image of ours: Midtown copies whole images unturned
                int[] argb = new int[w * h];
                img.getRGB(argb, 0, w, 0, 0, w, h);
                target().blend(argb, w, h, x, y);
                return;
            }
            int quarter = (manipulation & 0x1ff) / 90 % 4;
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            if ((manipulation & FLIP_VERTICAL) != 0) {
                // a vertical flip is half a turn and a horizontal flip
                quarter = (quarter + 2) % 4;
                flipH = !flipH;
            }
            Image source = img instanceof ArgbImage ? ((ArgbImage) img).drawable() : img;
            g.drawRegion(source, 0, 0, w, h, transforms[flipH ? 1 : 0][quarter], x, y, anchor);
        }

        /**
         * format is ignored and only images from createImage can be read. Each channel keeps its
         * top four bits, so 0xFF8040C0 becomes 0xF84C.
         */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                int width, int height, int format) {
            int[] argb = new int[width * height];
            target().getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xf000)
                            | (c >>> 12 & 0x0f00) | (c >>> 8 & 0x00f0) | (c >>> 4 & 0x000f));
                }
            }
        }

        /**
         * manipulation and format are ignored. Each nibble is doubled, so 0xF84C becomes
         * 0xFF8844CC, and without transparency the alpha is forced to 0xFF.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int c = (p & 0xf000) << 12 | (p & 0x0f00) << 8 | (p & 0x00f0) << 4 | (p & 0x000f);
                    argb[row * width + col] = transparency ? c | c << 4 : c | c << 4 | 0xff000000;
                }
            }
            if (target() != null) {
                target().blend(argb, width, height, x, y);
            } else {
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        }
    }
}
