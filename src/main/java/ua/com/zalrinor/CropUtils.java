/*
 * Crops the bitmap behind an ML Kit InputImage to a rectangle given in rotated-image coordinates,
 * returning null when that bitmap cannot be obtained.
 */
package ua.com.zalrinor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;

public class CropUtils {

    public static Bitmap cropToRect(InputImage inputImage, Rect cropRect, int rotatedWidth,
                                   int rotatedHeight) {
        final Bitmap originBitmap;
        try {
            originBitmap = inputImage.getBitmapInternal();
        } catch (final Exception error) {
            return null;
        }
        if (originBitmap == null) {
            return null;
        }

        // scale rect coordinates to actual size
        final float scaleX = (float) originBitmap.getWidth() / rotatedWidth;
        final float scaleY = (float) originBitmap.getHeight() / rotatedHeight;
        cropRect = new Rect((int) (cropRect.left * scaleX), (int) (cropRect.top * scaleY),
                (int) (cropRect.right * scaleX), (int) (cropRect.bottom * scaleY));

        // The scaled rect must lie inside the bitmap, or createBitmap throws
        // IllegalArgumentException.
        return Bitmap.createBitmap(originBitmap, cropRect.left,
                cropRect.top, cropRect.width(), cropRect.height());
    }
}
