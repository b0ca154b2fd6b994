// Stand-in for pdfium-android's Size (com.github.mhiew:pdfium-android, whose native code does not
// run under Robolectric; see PdfiumCore): a width and a height in whole units.
package com.shockwave.pdfium.util;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
