// Stand-in for the phone's Nokia UI API: 16-bit pixel access to a Graphics. DirectUtils makes it.
package com.nokia.mid.ui;

public interface DirectGraphics {
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_USHORT_444_RGB = 444;
    int FLIP_HORIZONTAL = 0x2000;

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void setARGBColor(int argbColor);
}
