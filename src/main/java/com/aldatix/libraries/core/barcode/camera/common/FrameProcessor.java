/*
 * Contract for a consumer that is handed raw camera frames with metadata and an overlay, and can
 * be stopped.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import org.jetbrains.annotations.Nullable;

public interface FrameProcessor {
    void process(@Nullable byte[] data, @Nullable FrameMetadata frameMetadata, @Nullable GraphicOverlay graphicOverlay);

    void stop();
}
