// Stand-in for the RenderScript Intrinsics Replacement Toolkit: only blur(), done in plain Java.
package com.google.android.renderscript;

import android.graphics.Bitmap;

public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {
    }

    /**
     * Blurs an ARGB_8888 bitmap with the given radius (1..25, as the toolkit allows) and returns a new bitmap;
     * the input is left unchanged. Three box-blur passes per axis approximate a Gaussian.
     */
    public Bitmap blur(Bitmap inputBitmap, int radius) {
        if (inputBitmap == null) {
            throw new IllegalArgumentException("inputBitmap is null");
        }
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("The radius should be between 1 and 25. " + radius + " provided.");
        }
        // Only ARGB_8888 input is accepted here, while the real toolkit's blur also takes ALPHA_8
        // bitmaps.
        if (inputBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("blur only supports ARGB_8888 bitmaps, got " + inputBitmap.getConfig());
        }
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        // Box half-width is radius / 2, at least 1, so radius 5 gives 2 and a 5-pixel window.
        // Three box passes per axis only approximate the toolkit's true Gaussian, so the output
        // pixels differ from it.
        int box = Math.max(1, radius / 2);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, width, height, box, true);
            boxBlur(tmp, pixels, width, height, box, false);
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /** One box pass along rows (horizontal) or columns, with edge pixels repeated. */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int len = horizontal ? width : height;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                int p = src[index(line, clamp(k, len), width, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = src[index(line, clamp(i - r, len), width, horizontal)];
                int pIn = src[index(line, clamp(i + r + 1, len), width, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
