/*
 * Receives either the filled metadata or the failing URL and its error code.
 */
package com.ixdaren.acc;

/**
 * Result of a MetadataTask, on the main thread: exactly one of the two per task.
 */
public interface MetadataCallback {
    void onMetadataReady(StreamMetadata metadata);

    void onError(String url, int code);
}
