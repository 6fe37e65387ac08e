/*
 * Stand-in for Google Play services' vision CameraSource and the device's camera, which
 * Robolectric lacks: what the camera sees is the picture file the system property
 * "standin.camera.image" names (none: it sees nothing). While started it takes a frame of it about
 * ten times a second, the picture's luminance as the Y plane of an NV21 image, and hands it to
 * its detector, as the camera's frames are handed on a device.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class CameraSource {
    private final Detector<?> detector;
    private Thread camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The surface holder is ignored here, so nothing is drawn. Play services' CameraSource shows
     * the camera's preview on it.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) return this;
        camera = new Thread(this::takeFrames, "CameraSource");
        camera.setDaemon(true);
        camera.start();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) camera.interrupt();
        camera = null;
    }

    /**
     * Here release only stops the frame thread. Play services' release also frees the camera and
     * the detector's resources.
     */
    public void release() {
        stop();
    }

    private void takeFrames() {
        Thread self = Thread.currentThread();
        while (!self.isInterrupted()) {
            Frame frame = takeFrame();
            synchronized (this) {
                if (camera != self) return;
            }
            if (frame != null) detector.receiveFrame(frame);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Frame takeFrame() {
        String path = System.getProperty("standin.camera.image");
        if (path == null) return null;
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] nv21 = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = image.getRGB(x, y);
                    nv21[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
                }
            }
            return new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21).build();
        } catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
