// Stand-in for androidx.camera.core.ImageProxy (CameraX): one frame, a Bitmap handed out as a
// YUV_420_888 media Image (luminance from the pixels, neutral chroma).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ImageProxy implements AutoCloseable {
    private final Bitmap frame;
    private final Runnable onClose;
    private boolean closed;

    ImageProxy(Bitmap frame, Runnable onClose) {
        this.frame = frame;
        this.onClose = onClose;
    }

    public Image getImage() {
        // Each call converts the frame again into a new Image and needs no @ExperimentalGetImage
        // opt-in; the library hands back the one wrapped Image.
        return new FrameImage(frame);
    }

    /** The frames are upright pictures. */
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        onClose.run();
    }

    private static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        FrameImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int p = argb[i];
                y[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
            }
            int chromaWidth = (width + 1) / 2;
            byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {plane(y, width), plane(chroma, chromaWidth), plane(chroma.clone(), chromaWidth)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Empty here: the planes stay readable after close, where a platform Image frees its
         * buffers.
         */
        @Override
        public void close() {
        }
    }
}
