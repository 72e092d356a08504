/*
 * Pre-filter that decides by skin share: it reuses a skin percentage already on the answer and
 * runs a SkinColorFilter with the same threshold only when that value is negative.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;

public class FallbackFilter extends ImageClassifier.BaseFilter {
    private SkinColorFilter skinFilter;
    public FallbackFilter(int threshold) {
        super(threshold);
        this.skinFilter = new SkinColorFilter(threshold);
    }

    @Override
    public void prepareBitmap(ImageClassifier.BitmapManipulation manipulation) {
    }

    @Override
    public void score(Bitmap bitmap, ImageClassifier.ImgAns ans) {
        int skinPercentage = ans.skinPercentage;
        // A share already on the answer is compared directly, so a share below the threshold marks
        // it detected. For example, 12 against 30 sets detected true, matching what
        // SkinColorFilter leaves for a low share.
        if (skinPercentage < 0) {
            this.skinFilter.score(bitmap, ans);
        } else {
            // skin percentage is already known, only compare it
            ans.detected = (skinPercentage < threshold);
        }
    }
}
