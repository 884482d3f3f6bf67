// Stands in for the Zebra Link-OS SDK interface com.zebra.sdk.printer.discovery.DiscoveryHandler (the SDK can't be
// had here).
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
