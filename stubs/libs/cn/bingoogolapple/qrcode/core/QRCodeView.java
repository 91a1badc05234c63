// Stand-in for BGAQRCode (not served by the registry): the scanner view's state. A camera is a device: the
// stand-in camera's frame is the image file that the setting `qrcode.camera` names (a system property); while
// spotting, each frame is decoded with ZXing and the first code found goes to the delegate.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public abstract class QRCodeView extends RelativeLayout {
    /** Told what the scanner finds. */
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    /** The setting that names the stand-in camera's frame (an image file). */
    public static final String CAMERA_SETTING = "qrcode.camera";
    private static final long FRAME_MILLIS = 300;

    protected Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;
    private final Runnable frame = this::readFrame;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private File cameraFile() {
        String path = System.getProperty(CAMERA_SETTING);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** Opens the camera; a host without one reports onScanQRCodeOpenCameraError. */
    public void startCamera() {
        if (cameraOpen) return;
        if (cameraFile() == null && !getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (delegate != null) delegate.onScanQRCodeOpenCameraError();
            return;
        }
        cameraOpen = true;
    }

    public void stopCamera() {
        spotting = false;
        cameraOpen = false;
        removeCallbacks(frame);
    }

    /** Starts decoding preview frames (opening the camera first). */
    public void startSpot() {
        startCamera();
        spotting = cameraOpen;
        removeCallbacks(frame);
        if (spotting) postDelayed(frame, FRAME_MILLIS);
    }

    /** Starts decoding; the scan frame is part of the camera preview, which this host does not draw. */
    public void startSpotAndShowRect() {
        startSpot();
    }

    private void readFrame() {
        if (!spotting) return;
        String text = decode(cameraFile());
        if (text == null) {
            postDelayed(frame, FRAME_MILLIS);
            return;
        }
        spotting = false;
        if (delegate != null) delegate.onScanQRCodeSuccess(text);
    }

    private static String decode(File file) {
        if (file == null || !file.isFile()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                    .getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }
}
