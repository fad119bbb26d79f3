// Stand-in for CameraX (androidx.camera), which no registry here serves at any version tried:
// no camera device is had, so nothing is captured; only the members the app calls are here.
package androidx.camera.core;

import java.io.File;
import java.util.concurrent.Executor;

/** The still-capture use case. Without a bound camera every capture fails, as in CameraX. */
public final class ImageCapture extends UseCase {
    public static final int ERROR_INVALID_CAMERA = 4;

    private ImageCapture() {
    }

    /** Reports on the executor: here always onError, since no camera is bound. */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, final OnImageSavedCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
            }
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        private final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
