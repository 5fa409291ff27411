// Stand-in for androidx.camera.core.Preview (CameraX): shows the camera's picture on its surface
// provider when bound.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.function.Supplier;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public interface SurfaceProvider {
        void show(Bitmap frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void attach(Supplier<Bitmap> frames) {
        // Shows one picture at bind time and never refreshes it; the library streams frames.
        if (surfaceProvider != null) surfaceProvider.show(frames == null ? null : frames.get());
    }
}
