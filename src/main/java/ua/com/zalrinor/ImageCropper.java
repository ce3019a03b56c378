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
                // callback fires. A box that reaches past the bitmap edge is cut at the edge; one
                // wholly outside the bitmap throws, which is only logged, so again no callback.
                if (original != null) {
                    Rect box = new Rect(boundingBox);
                    box.intersect(0, 0, original.getWidth(), original.getHeight());
                    Bitmap cropped = Bitmap.createBitmap(original, box.left, box.top, box.width(), box.height());
                    InputImage croppedImage = InputImage.fromBitmap(cropped, 0);
                    onCropped.onCropped(croppedImage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
}
