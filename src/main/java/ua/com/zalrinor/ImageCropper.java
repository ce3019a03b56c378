package ua.com.zalrinor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;

public class ImageCropper {

        /**
         * Receives the cropped region as a new InputImage with rotation 0.
         */
        public interface OnCropped {
            void onCropped(InputImage bitmap);
        }

        public static void cropImage(InputImage image, Rect boundingBox, OnCropped onCropped) {
            try {
                Bitmap original = image.getBitmapInternal();
                // getBitmapInternal gives null for images not built from a Bitmap, and then no
                // callback fires. A box that reaches past the bitmap edge throws, which is only
                // logged, so again no callback.
                if (original != null) {
                    Bitmap cropped = Bitmap.createBitmap(original, boundingBox.left, boundingBox.top, boundingBox.width(), boundingBox.height());
                    InputImage croppedImage = InputImage.fromBitmap(cropped, 0);
                    onCropped.onCropped(croppedImage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
}
