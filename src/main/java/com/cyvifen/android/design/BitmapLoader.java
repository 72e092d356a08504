/*
 * Turns raw image bytes into a Bitmap or Drawable turned upright according to the EXIF orientation
 * tag. decodeBitmap decodes the bytes, then applyExifRotation reads the tag through
 * readExifRotation. It rotates with rotateBitmap only for 90, 180 or 270 degrees. decodeDrawable
 * wraps the result using the application's resources.
 */
package com.cyvifen.android.design;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.exifinterface.media.ExifInterface;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class BitmapLoader {

    /**
     * Any throwable, e.g. null bytes reaching data.length, yields null instead of a drawable.
     */
    static Drawable decodeDrawable(byte[] logo) { // This will take a byte array, transform it to an image and rotate it according to its EXIF orientation
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPurgeable = true;
            final Bitmap bitmap = decodeBitmap(logo);
            return new BitmapDrawable(CyviFenApplication.instance.getResources(), bitmap);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Reads the tag from the same bytes. Mirrored, transposed, normal and missing orientations all
     * give 0, as does an unreadable stream.
     */
    private static int readExifRotation(byte[] data) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) { }
        return 0;
    }

    /**
     * If the bytes don't decode, the null bitmap is returned as is when the angle is 0; a nonzero
     * angle would then fail in rotateBitmap.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return applyExifRotation(BitmapFactory.decodeByteArray(data, 0, data.length), data);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        //TODO: should use  Bitmap.Config.ARGB_8888 ?
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        // Rotates the whole source with filtering. For 90 or 270 the result's width and height
        // swap, e.g. 400x300 becomes 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    private static Bitmap applyExifRotation(Bitmap bmp, byte[] data) {
        int angle = readExifRotation(data);
        // An angle of 0 returns the decoded bitmap itself, with no copy made.
        return angle > 0 ? rotateBitmap(bmp, angle) : bmp;
    }
}
