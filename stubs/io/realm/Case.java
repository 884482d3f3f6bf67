// Stand-in for Realm Java's enum io.realm.Case, kept in memory for the JVM build.
package io.realm;

public enum Case {
    SENSITIVE(true),
    INSENSITIVE(false);

    private final boolean value;

    Case(boolean value) {
        this.value = value;
    }

    /** True when the comparison is case sensitive. */
    public boolean getValue() {
        return value;
    }
}
