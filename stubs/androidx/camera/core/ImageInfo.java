// Stand-in for CameraX's androidx.camera.core.ImageInfo (the real library needs a device camera):
// metadata of one frame handed to an ImageAnalysis analyzer.
package androidx.camera.core;

/**
 * CameraX's ImageInfo also has getTimestamp(); this stub lacks it.
 */
public interface ImageInfo {
    /** Always 0 for frames of the stand-in camera (the picture file is taken upright). */
    int getRotationDegrees();
}
