// Stand-in for CameraX (androidx.camera), which no registry here serves at any version tried:
// no camera device is had, so nothing is captured; only the members the app calls are here.
package androidx.camera.core;

/** The preview use case; it shows frames on the surface provider it is given. */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
