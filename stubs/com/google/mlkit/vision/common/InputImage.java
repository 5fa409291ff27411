// Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit): the luminance of a camera frame.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /** Takes the Y plane of a YUV_420_888 image; the stand-in camera's frames are upright. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // rotationDegrees is ignored here, while ML Kit uses it to turn the image upright and
        // accepts only 0, 90, 180 or 270.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The luminance, one byte a pixel, row by row. */
    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(luminance);
    }
}
