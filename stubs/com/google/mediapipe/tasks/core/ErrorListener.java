// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.tasks.core;

/** Told of a failure inside a running task, before it is thrown to the caller. */
public interface ErrorListener {
    void onError(RuntimeException e);
}
