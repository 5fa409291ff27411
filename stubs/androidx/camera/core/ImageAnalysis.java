// Stand-in for androidx.camera.core.ImageAnalysis (CameraX): while bound, hands the camera's
// picture to the analyzer as a frame on the analyzer's executor; the next frame follows 100 ms
// after the previous one is closed (keep only latest), on the main looper's clock.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::nextFrame;
    private Executor executor;
    private Analyzer analyzer;
    private Supplier<Bitmap> frames;
    private boolean frameOpen;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            // The strategy is ignored, unlike the library, which also offers
            // STRATEGY_BLOCK_PRODUCER.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void attach(Supplier<Bitmap> frames) {
        this.frames = frames;
        schedule(0);
    }

    private void schedule(long delay) {
        main.removeCallbacks(tick);
        if (frames != null) main.postDelayed(tick, delay);
    }

    private void nextFrame() {
        if (frames == null || frameOpen) return;
        Bitmap frame = analyzer == null ? null : frames.get();
        if (frame == null) {
            schedule(FRAME_INTERVAL_MS);
            return;
        }
        frameOpen = true;
        Analyzer target = analyzer;
        ImageProxy image = new ImageProxy(frame, () -> main.post(() -> {
            frameOpen = false;
            schedule(FRAME_INTERVAL_MS);
        }));
        executor.execute(() -> target.analyze(image));
    }
}
