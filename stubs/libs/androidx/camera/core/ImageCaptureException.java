// Stand-in for CameraX (androidx.camera), which no registry here serves at any version tried:
// no camera device is had, so nothing is captured; only the members the app calls are here.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
