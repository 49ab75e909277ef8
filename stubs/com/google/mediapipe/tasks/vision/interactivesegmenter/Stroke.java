// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;

import java.util.ArrayList;
import java.util.List;

/** The points of one tap or drag; a positive stroke marks what to keep. */
public final class Stroke {

    public enum BrushMode { POSITIVE }

    final List<NormalizedKeypoint> points;

    private Stroke(List<NormalizedKeypoint> points) { this.points = points; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private List<NormalizedKeypoint> points = new ArrayList<>();

        public Builder setBrushMode(BrushMode mode) { return this; }

        public Builder setPoints(List<NormalizedKeypoint> points) { this.points = new ArrayList<>(points); return this; }

        public Builder setCompleted(boolean completed) { return this; }

        public Stroke build() { return new Stroke(points); }
    }
}
