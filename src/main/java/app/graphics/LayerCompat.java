package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

public abstract class LayerCompat {
	/** Saves a layer with the given alpha; up to API 21 the all-layers save flag is passed explicitly. */
	public static int saveLayerAlphaCompat(Canvas canvas, float left, float top,
			float right, float bottom, int alpha) {
		// Strictly greater, so API 21 itself still uses the deprecated overload with
		// ALL_SAVE_FLAG.
		if (Build.VERSION.SDK_INT > 21) {
			return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
		}
		//noinspection deprecation
		return canvas.saveLayerAlpha(left, top, right, bottom, alpha,
				Canvas.ALL_SAVE_FLAG);
	}

	public interface Painter {
        void draw(Canvas canvas);
    }
}
