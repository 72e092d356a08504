/*
 * Pre-filter that estimates the share of skin-coloured pixels by testing every fourth pixel in
 * both directions against an RGB rule. It stops early once the share passes the threshold.
 * prepareBitmap only copies hardware bitmaps to RGB_565, and score copies to ARGB_8888 before
 * reading pixels.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;
import android.os.Build;

public class SkinColorFilter extends ImageClassifier.BaseFilter {
    /**
     * Bitmap.Config.HARDWARE exists only from API 26, so this check guards the reference to it.
     */
    private static final boolean hardwareSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    public SkinColorFilter(int threshold) {
        super(threshold);
    }

    @Override
    public void prepareBitmap(ImageClassifier.BitmapManipulation manipulation) {
        if (hardwareSupported) {
            if (manipulation.config == Bitmap.Config.HARDWARE) {
                manipulation.bitmap = manipulation.bitmap.copy(Bitmap.Config.RGB_565, true);
                manipulation.config = Bitmap.Config.RGB_565;
            }
        }
    }

    @Override
    public void score(Bitmap bitmap, ImageClassifier.ImgAns ans) {
        Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        ans.detector = ImageClassifier.ImgAns.DetectorType.PRE_MODEL;
        int width = bmp.getWidth(), height = bmp.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        // About size/16 pixels are sampled, so size*threshold/1600 is threshold percent of them.
        // Example: 224x224 is 50176 pixels and 3136 samples; threshold 30 gives a limit of 940.8,
        // so the 941st skin sample stops with 941*1600/50176 = 30.
        double skinThreshold = (double)size * threshold;
        skinThreshold /= 1600;
        int skinCount = 0;
        for (int yp=0; yp < height; yp+=4) {
            int off = yp * width;
            for (int xp=0; xp < width; xp+=4) {
                int R = (pixels[off] >> 16) & 0xff;
                int G = (pixels[off] >> 8) & 0xff;
                int B = pixels[off] & 0xff;
                // The skin test requires R > G >= B, G-B under five sixths of R-B, and R-B above
                // 40/255 of R.
                if(R > G && G >= B && (G - B) * 60 < 50.0F * (float)(R - B) && (float)(R - B) * 255 > R * 40)
                    if (++skinCount > skinThreshold) {
                        ans.skinPercentage = skinCount * 1600 / size;
                        // Passing the limit clears detected; below it, detected is left as it
                        // arrived, which on a fresh ImgAns is true and ends classify.
                        ans.detected = false;
                        return;
                    }
                off += 4;
            }
        }
        ans.skinPercentage = skinCount * 1600 / size;
    }
}
