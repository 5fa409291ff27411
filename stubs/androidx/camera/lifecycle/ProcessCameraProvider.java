// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX): one back camera that
// sees the image file named by the system property "camera.frames" (read anew for each frame);
// it is open while the lifecycle owner is started, and its use cases are unbound when the owner
// is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final Camera camera = new Camera();
    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Completes at once; the library's future may finish only after the camera is initialised.
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        Lifecycle lifecycle = owner.getLifecycle();
        Supplier<Bitmap> frames = () -> {
            String file = System.getProperty("camera.frames");
            return file != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED) ? BitmapFactory.decodeFile(file) : null;
        };
        for (UseCase useCase : useCases) {
            // A use case that is already bound is added again; the library throws
            // IllegalArgumentException when it is bound to another lifecycle.
            bound.add(useCase);
            useCase.attach(frames);
        }
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(Arrays.asList(useCases));
        });
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) useCase.attach(null);
        }
    }
}
