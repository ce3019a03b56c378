// Stand-in for CameraX's androidx.camera.core.UseCase (the real library needs a device camera).
// Base class of Preview and ImageAnalysis. The hooks below are called by the stand-in
// androidx.camera.lifecycle.ProcessCameraProvider; they are public only because that class lives
// in another package, and app code should not call them.
package androidx.camera.core;

public abstract class UseCase {

    /** Called by the provider when this use case is bound to a lifecycle owner. */
    public void onBoundToCamera() {
    }

    /** Called by the provider when the owner starts (true) or stops (false) while bound. */
    public void onCameraActive(boolean active) {
    }

    /** Called by the provider when this use case is unbound or its owner is destroyed. */
    public void onUnboundFromCamera() {
    }
}
