/*
 * Holds a camera frame's width, height and rotation, filled through its Builder, whose setters
 * return the builder so calls can be chained before build.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import org.jetbrains.annotations.NotNull;

public final class FrameMetadata {
    private int width;
    private int height;
    private int rotation;

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getRotation() {
        return this.rotation;
    }

    /**
     * Arguments come in the order format, rotation, height, width, with height before width; build
     * passes its fields in that same order.
     */
    public FrameMetadata(int format, int rotation, int height, int width) {
        this.rotation = rotation;
        this.height = height;
        this.width = width;
    }

    /**
     * Any field not set before build stays 0.
     */
    public static final class Builder {
        private int width;
        private int height;
        private int rotation;
        private int format;

        @NotNull
        public final FrameMetadata build() {
            return new FrameMetadata(format, rotation, height, width);
        }

        @NotNull
        public final Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        @NotNull
        public final Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        @NotNull
        public final Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        @NotNull
        public final Builder setWidth(int width) {
            this.width = width;
            return this;
        }
    }
}
