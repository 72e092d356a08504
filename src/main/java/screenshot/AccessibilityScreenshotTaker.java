package screenshot;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.view.Display;

import androidx.annotation.RequiresApi;

import com.cyvifen.android.accessibility.MyAccessibilityService;

import app.log2.LogWorker;
import app.screenfilter.ScreenFilter;

/**
 * Screenshots through the running accessibility service (AccessibilityService.takeScreenshot, API 30+).
 */
@RequiresApi(30)
public class AccessibilityScreenshotTaker extends ScreenshotTaker {
    private final MyAccessibilityService service;

    public AccessibilityScreenshotTaker(ScreenFilter screenFilter, MyAccessibilityService service) {
        super(screenFilter, ScreenFilter.ScreenshotMode.ACCESSIBILITY);
        this.service = service;
    }

    @Override
    public boolean canStart() {
        return Build.VERSION.SDK_INT >= 30 && service != null;
    }

    @Override
    protected void capture(Callback onCaptured) {
        service.takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new AccessibilityService.TakeScreenshotCallback() {
            @Override
            public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
                HardwareBuffer buffer = screenshot.getHardwareBuffer();
                try {
                    Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
                    // a software copy, so the buffer can be closed before the bitmap is analysed
                    Bitmap bitmap = hardware == null ? null : hardware.copy(Bitmap.Config.ARGB_8888, false);
                    onCaptured.onCaptured(bitmap);
                } finally {
                    buffer.close();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                LogWorker.debug("ScreenshotTaker", "accessibility takeScreenshot failed: " + errorCode);
            }
        });
    }
}
