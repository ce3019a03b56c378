// Stand-in for CameraX's androidx.camera.core.Preview (the real library needs a device camera).
// No preview is drawn: the surface provider is only kept.
package androidx.camera.core;

/**
 * CameraX's SurfaceProvider declares onSurfaceRequested(); the one here is empty.
 */
public final class Preview extends UseCase {

    /** What a preview view hands to setSurfaceProvider; the stand-in never asks it for anything. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
