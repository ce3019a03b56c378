// Part of the CameraX stand-in (androidx.camera.core; the real library needs a device camera).
// Not a class of the real library: an android.media.Image that carries a Bitmap, so that the
// frames of the stand-in camera can travel through ImageProxy.getImage() and the ML Kit stand-in's
// InputImage.fromMediaImage(image, rotation) can get the Bitmap back with getBitmap().
// Its single plane holds the pixels as RGBA bytes (4 bytes a pixel), matching getFormat().
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class BitmapImage extends Image {

    private final Bitmap bitmap;
    private final long timestampNanos;
    private Plane[] planes;
    private boolean closed;

    public BitmapImage(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        // Unlike images from ImageReader, format, size and timestamp here still answer after
        // close().
        this.bitmap = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Taken when the object is built, not from the camera's sensor clock as in ImageReader
        // frames.
        this.timestampNanos = System.nanoTime();
    }

    /** The picture of this frame (kept usable after close()). */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public int getFormat() {
        return PixelFormat.RGBA_8888;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public long getTimestamp() {
        return timestampNanos;
    }

    // Abstract in android.media.Image of the full platform classes; no transform, no scaling.
    public int getTransform() {
        return 0;
    }

    public int getScalingMode() {
        return 0;
    }

    @Override
    public synchronized Plane[] getPlanes() {
        if (closed) {
            throw new IllegalStateException("Image is already closed");
        }
        if (planes == null) {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(buffer);
            buffer.rewind();
            planes = new Plane[] {new RgbaPlane(buffer, bitmap.getRowBytes())};
        }
        return planes.clone();
    }

    @Override
    public synchronized void close() {
        closed = true;
        planes = null;
    }

    private static final class RgbaPlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        RgbaPlane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 4;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
