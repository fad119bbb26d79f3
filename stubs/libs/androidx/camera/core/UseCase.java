// Stand-in for CameraX (androidx.camera), which no registry here serves at any version tried:
// no camera device is had, so nothing is captured; only the members the app calls are here.
package androidx.camera.core;

/** A use case (preview, capture) that a camera provider binds to a camera. */
public abstract class UseCase {
}
