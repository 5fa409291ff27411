// Stand-in for androidx.camera.core.ImageInfo (CameraX).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
