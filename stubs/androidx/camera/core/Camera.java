// Stand-in for androidx.camera.core.Camera (CameraX): the camera a bindToLifecycle call returns.
package androidx.camera.core;

public final class Camera {
    private final CameraControl control = new CameraControl();

    public CameraControl getCameraControl() {
        return control;
    }
}
