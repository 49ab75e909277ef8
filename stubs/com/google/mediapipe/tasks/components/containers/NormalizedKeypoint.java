// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.tasks.components.containers;

/** A point in the image, 0..1 across and down. */
public final class NormalizedKeypoint {
    private final float x;
    private final float y;

    private NormalizedKeypoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static NormalizedKeypoint create(float x, float y) { return new NormalizedKeypoint(x, y); }

    public float x() { return x; }

    public float y() { return y; }
}
