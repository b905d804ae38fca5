/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws for real on
 * the emulator's MIDP 2.0 Graphics, with only the members that the project calls: images and
 * ARGB4444 pixels (format 4444) under a manipulation, and reading back what was drawn.
 *
 * A manipulation adds up FLIP_HORIZONTAL, FLIP_VERTICAL and 90, 180 or 270
 * (rotate counter-clockwise by that many degrees); the flips are done before the rotation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        draw(argb, w, h, x, y, manipulation);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000
                        | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        draw(argb, width, height, x, y, manipulation);
    }

    public void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        screenImage().getRGB(argb, 0, width,
                x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                        | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
            }
        }
    }

    /**
     * The image behind the emulator's screen Graphics: org.microemu.device.DisplayGraphics#getImage().
     * It is called by name, as the MIDlet's class loader has a copy of that interface of its own.
     */
    private Image screenImage() {
        try {
            return (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private void draw(int[] argb, int w, int h, int x, int y, int manipulation) {
        int[] out = new int[w * h];
        int turns = manipulation % FLIP_HORIZONTAL / ROTATE_90;
        int ow = turns % 2 == 0 ? w : h, oh = turns % 2 == 0 ? h : w;
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? w - 1 - sx : sx;
                int fy = (manipulation & FLIP_VERTICAL) != 0 ? h - 1 - sy : sy;
                int dx = fx, dy = fy, cw = w;
                for (int t = 0; t < turns; t++) {
                    // A quarter turn counter-clockwise sends the right edge to the top.
                    int r = dx;
                    dx = dy;
                    dy = cw - 1 - r;
                    cw = cw == w ? h : w;
                }
                out[dy * ow + dx] = argb[sy * w + sx];
            }
        }
        // An image blends its alpha, where this emulator's drawRGB draws every pixel opaque.
        graphics.drawImage(Image.createRGBImage(out, ow, oh, true), x, y, 0);
    }
}
