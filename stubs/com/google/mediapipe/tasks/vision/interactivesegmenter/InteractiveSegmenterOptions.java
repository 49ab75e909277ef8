// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.mediapipe.tasks.core.BaseOptions;

public final class InteractiveSegmenterOptions {
    final BaseOptions baseOptions;

    private InteractiveSegmenterOptions(BaseOptions baseOptions) { this.baseOptions = baseOptions; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private BaseOptions baseOptions;

        public Builder setBaseOptions(BaseOptions options) { this.baseOptions = options; return this; }

        public InteractiveSegmenterOptions build() { return new InteractiveSegmenterOptions(baseOptions); }
    }
}
