// Stand-in for androidx.camera.core.CameraSelector (CameraX): the stand-in has one camera, the
// back one.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            // The facing is ignored; the library filters cameras by it.
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
