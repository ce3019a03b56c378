// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (the real library needs a device
// camera). Frames come from a picture file instead of a camera:
//   -Dcamera.frame=/path/to/picture.png   picture (any format BitmapFactory decodes) read afresh
//                                          for every frame, so it may be replaced between frames
//   -Dcamera.frame.limit=N                 frames handed over per bind (default 10)
// While the use case is bound (see androidx.camera.lifecycle.ProcessCameraProvider) and its
// lifecycle owner is started, one frame at a time is handed to the analyzer on the analyzer's
// executor: the first when the owner starts (or when an analyzer is set while started), the next
// each time the previous ImageProxy is closed. It stops after N frames of the bind, after
// unbindAll(), when the owner stops or is destroyed, or when the analyzer is cleared. A missing or
// undecodable picture ends the frames of the bind (logged). Frames have rotation 0.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    /** System property naming the picture file used as camera frame. */
    public static final String FRAME_FILE_PROPERTY = "camera.frame";
    /** System property giving the number of frames handed over per bind. */
    public static final String FRAME_LIMIT_PROPERTY = "camera.frame.limit";
    static final int DEFAULT_FRAME_LIMIT = 10;

    /**
     * Stored but never read in this stub, unlike CameraX, where it decides how frames wait while
     * the analyzer is busy.
     */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    private static final String TAG = "ImageAnalysis";

    /** Receives the frames; each ImageProxy must be closed to get the next one. */
    public interface Analyzer {
        /**
         * CameraX's Analyzer also has default methods such as getDefaultTargetResolution(); this
         * one has only analyze().
         */
        void analyze(ImageProxy image);
    }

    private final int backpressureStrategy;

    private final Object lock = new Object();
    private Executor executor;
    private Analyzer analyzer;
    private boolean active;       // bound and owner started
    private int framesLeft;       // remaining frames of the current bind
    private boolean frameOut;     // a frame is on its way or not yet closed

    private ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        if (executor == null || analyzer == null) {
            throw new NullPointerException("executor and analyzer are required");
        }
        synchronized (lock) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
        requestFrame();
    }

    public void clearAnalyzer() {
        synchronized (lock) {
            executor = null;
            analyzer = null;
        }
    }

    @Override
    public void onBoundToCamera() {
        synchronized (lock) {
            framesLeft = frameLimit();
        }
    }

    @Override
    public void onCameraActive(boolean isActive) {
        synchronized (lock) {
            active = isActive;
        }
        requestFrame();
    }

    @Override
    public void onUnboundFromCamera() {
        synchronized (lock) {
            active = false;
            framesLeft = 0;
        }
    }

    /** Hands the next frame to the analyzer if one is allowed now. */
    private void requestFrame() {
        Executor target;
        synchronized (lock) {
            if (!active || analyzer == null || frameOut || framesLeft <= 0) {
                return;
            }
            framesLeft--;
            frameOut = true;
            target = executor;
        }
        target.execute(this::deliverFrame);
    }

    /** Runs on the analyzer's executor. */
    private void deliverFrame() {
        Analyzer current;
        synchronized (lock) {
            current = active ? analyzer : null;
            if (current == null) {
                frameOut = false;
                return;
            }
        }
        Bitmap bitmap = readFrame();
        if (bitmap == null) {
            synchronized (lock) {
                frameOut = false;
                framesLeft = 0;
            }
            return;
        }
        current.analyze(new FrameProxy(new BitmapImage(bitmap)));
    }

    private void frameClosed() {
        synchronized (lock) {
            frameOut = false;
        }
        requestFrame();
    }

    private static int frameLimit() {
        String value = System.getProperty(FRAME_LIMIT_PROPERTY);
        if (value != null) {
            try {
                return Math.max(0, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Ignoring " + FRAME_LIMIT_PROPERTY + "=" + value);
            }
        }
        return DEFAULT_FRAME_LIMIT;
    }

    private static Bitmap readFrame() {
        String path = System.getProperty(FRAME_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            Log.w(TAG, "No camera frame: system property " + FRAME_FILE_PROPERTY + " is not set");
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Log.w(TAG, "No camera frame: cannot decode " + path);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "No camera frame: cannot read " + path, e);
            return null;
        }
    }

    private final class FrameProxy implements ImageProxy {
        private final BitmapImage image;
        private boolean closed;

        FrameProxy(BitmapImage image) {
            this.image = image;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            image.close();
            frameClosed();
        }
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
