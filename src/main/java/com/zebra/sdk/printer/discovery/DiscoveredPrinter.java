/*
 * Base type for a discovered printer whose identity is its address. Two printers are equal when
 * their addresses are equal, and hashCode and toString also come from the address. The properties
 * map starts empty for subclasses to fill.
 */
package com.zebra.sdk.printer.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a printer that was discovered.
 */
public abstract class DiscoveredPrinter implements Serializable {
    public final String address;
    protected Map<String, String> properties;

    public DiscoveredPrinter(String address) {
        this.address = address;
        this.properties = new HashMap<String, String>();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DiscoveredPrinter) {
            // Any two subtypes with the same address compare equal; the other printer's address
            // must be non-null.
            return ((DiscoveredPrinter)object).address.equals(this.address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash comes from a prefixed address, so it stays consistent with equals.
        return ("DiscoveredPrinter" + this.address).hashCode();
    }

    @Override
    public String toString() {
        return this.address;
    }
}
