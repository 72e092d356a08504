package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Image helpers for video frames: a decoded codec frame (YUV_420_888) to JPEG bytes and back to a
 * bitmap, and the first bytes of a file.
 */
public class ImageUtil {

    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** JPEG bytes (quality 90) of a YUV_420_888 codec image; null when there is no image. */
    public static byte[] imageToBytes(Image image) {
        if (image == null) {
            return null;
        }
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] nv21 = toNv21(image, width, height);
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
            return out.toByteArray();
        } finally {
            image.close();
        }
    }

    private static byte[] toNv21(Image image, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        // Y plane, row by row (the row stride may be wider than the image)
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = yBuffer.get(row * yRowStride + col * yPixelStride);
            }
        }
        // interleaved V,U at half resolution
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(index);
                nv21[pos++] = uBuffer.get(index);
            }
        }
        return nv21;
    }

    /** Up to maxBytes from the start of the file; the buffer's limit is the number read. */
    public static ByteBuffer getFirstBytesFromFile(File file, int maxBytes) throws IOException {
        byte[] data = new byte[(int) Math.min(maxBytes, Math.max(0, file.length()))];
        int read = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.limit(read);
        return buffer;
    }
}
