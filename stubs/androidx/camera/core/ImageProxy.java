// Stand-in for CameraX's androidx.camera.core.ImageProxy (the real library needs a device camera):
// one frame handed to an ImageAnalysis analyzer. getImage() gives a BitmapImage carrying the
// decoded picture. Closing the frame lets the stand-in camera hand over the next one.
package androidx.camera.core;

import android.media.Image;

/**
 * Unlike CameraX's, this has no getPlanes() or getFormat().
 */
public interface ImageProxy extends AutoCloseable {

    /** The frame as an android.media.Image (a BitmapImage for the stand-in camera). */
    Image getImage();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    /** Releases the frame; calling it again does nothing. */
    @Override
    void close();
}
