// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (the real detector is Android
// native code). An image to scan, kept as a Bitmap: fromBitmap keeps the given one;
// fromMediaImage takes it from an androidx.camera.core.BitmapImage (the frames of the CameraX
// stand-in) and keeps no Bitmap for any other Image, which then scans as empty.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.camera.core.BitmapImage;

public final class InputImage {

    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        // Any rotation passes here. ML Kit accepts only 0, 90, 180 or 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        Bitmap bitmap = image instanceof BitmapImage ? ((BitmapImage) image).getBitmap() : null;
        return new InputImage(bitmap, rotationDegrees);
    }

    /** The Bitmap of this image, or null when it was built from an Image that carries none. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
