/*
 * Listener with a single argumentless onDone method.
 */
package com.aldatix.libraries.core.barcode.camera.common;

public interface Callback {
    void onDone();
}
