// Stand-in for androidx.camera.core.CameraControl (CameraX): the frames come from a file, so the
// torch has nothing to light.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    public ListenableFuture<Void> enableTorch(boolean torch) {
        return Futures.immediateVoidFuture();
    }
}
