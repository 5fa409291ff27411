// Stand-in for androidx.camera.core.UseCase (CameraX): what ProcessCameraProvider binds.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.function.Supplier;

public abstract class UseCase {
    /**
     * Called on the main thread when the use case is bound to the camera (frames gives the
     * camera's current picture, or null while the camera is closed or sees nothing) and with
     * null when it is unbound.
     */
    public abstract void attach(Supplier<Bitmap> frames);
}
