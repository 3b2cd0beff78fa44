// Stand-in for the phone's Nokia UI API, on top of MicroEmulator: its mutable images are RGB
// without alpha, so the decoded ARGB pixels of each image made here are kept beside it. Its
// Graphics (J2SEDisplayGraphics) is reached by reflection, as the MIDlet's class loader may hold
// another copy of that class.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    private static final Map<Image, int[]> argbPixels = new WeakHashMap<Image, int[]>();

    /**
     * Decodes PNG data (bytes after the image are ignored) into a mutable image.
     */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        try {
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(imageData, imageOffset, imageLength));
            int w = png.getWidth(), h = png.getHeight();
            int[] argb = png.getRGB(0, 0, w, h, null, 0, w);
            Image img = Image.createImage(w, h);
            img.getGraphics().drawRGB(argb, 0, w, 0, 0, w, h, false);
            synchronized (argbPixels) {
                argbPixels.put(img, argb);
            }
            return img;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        private Object call(String name) {
            try {
                return g.getClass().getMethod(name).invoke(g);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }

        /**
         * Unlike the Nokia API, format is ignored: pixels always come out as 4444 ARGB, read from
         * the copy kept by createImage rather than from what was drawn onto the image since.
         */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            Image img = (Image) call("getImage");
            int[] argb;
            synchronized (argbPixels) {
                argb = argbPixels.get(img);
            }
            int w = img.getWidth();
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = argb[(y + j) * w + x + i];
                    pixels[offset + j * scanlength + i] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
                }
            }
        }

        /**
         * Only FLIP_HORIZONTAL is applied here, while the Nokia API also flips vertically and
         * rotates.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] argb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = pixels[offset + j * scanlength + i];
                    int a = alpha ? (p >> 12 & 15) * 0x11 : 0xFF;
                    int rgb = (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    int col = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - i : i;
                    argb[j * width + col] = a << 24 | rgb;
                }
            }
            ((java.awt.Graphics) call("getGraphics")).drawImage(img, x, y, null);
        }

        public void setARGBColor(int argbColor) {
            ((java.awt.Graphics) call("getGraphics")).setColor(new java.awt.Color(argbColor, true));
        }
    }
}
