// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls. The model is read for real (an absolute file path or an
// APK asset) and a missing or empty one fails; the stand-in's segmenters work from the pixels.
package com.google.mediapipe.tasks.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(Builder b) {
        this.modelAssetPath = b.modelAssetPath;
        this.delegate = b.delegate;
    }

    public static Builder builder() { return new Builder(); }

    public Delegate delegate() { return delegate; }

    /** Reads the whole model; a model that is missing or empty is refused. */
    public byte[] readModel(Context ctx) {
        if (modelAssetPath == null || modelAssetPath.isEmpty()) {
            throw new IllegalArgumentException("no model was named");
        }
        File file = new File(modelAssetPath);
        try (InputStream in = file.isAbsolute() ? new FileInputStream(file) : ctx.getAssets().open(modelAssetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            if (out.size() == 0) throw new IllegalArgumentException("the model " + modelAssetPath + " is empty");
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("the model " + modelAssetPath + " could not be read: " + e.getMessage(), e);
        }
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;
        private DelegateOptions delegateOptions;

        public Builder setModelAssetPath(String path) { this.modelAssetPath = path; return this; }

        public Builder setDelegate(Delegate delegate) { this.delegate = delegate; return this; }

        public Builder setDelegateOptions(DelegateOptions options) { this.delegateOptions = options; return this; }

        /** Options made for one delegate are refused with the other. */
        public BaseOptions build() {
            if (delegateOptions != null
                    && (delegateOptions instanceof DelegateOptions.GpuOptions) != (delegate == Delegate.GPU)) {
                throw new IllegalArgumentException("the delegate options do not fit the " + delegate + " delegate");
            }
            return new BaseOptions(this);
        }
    }

    public abstract static class DelegateOptions {

        public static final class CpuOptions extends DelegateOptions {
            private CpuOptions() {}

            public static Builder builder() { return new Builder(); }

            public static final class Builder {
                public Builder setNumThreads(int threads) { return this; }

                public Builder setUseXnnpack(boolean on) { return this; }

                public CpuOptions build() { return new CpuOptions(); }
            }
        }

        public static final class GpuOptions extends DelegateOptions {
            private GpuOptions() {}

            public static Builder builder() { return new Builder(); }

            public static final class Builder {
                public GpuOptions build() { return new GpuOptions(); }
            }
        }
    }
}
