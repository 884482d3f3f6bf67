/*
 * Callbacks for discovery results: each printer found, completion, and an error with its message.
 */
package com.zebra.sdk.printer.discovery;

public interface DiscoveryListener {
    void foundPrinter(DiscoveredPrinter printer);
    void discoveryFinished();
    void discoveryError(String message);
}
