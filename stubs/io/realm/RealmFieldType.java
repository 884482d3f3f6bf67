// Stand-in for Realm Java's enum io.realm.RealmFieldType, kept in memory for the JVM build.
package io.realm;

import java.util.Date;

public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    BINARY,
    DATE,
    FLOAT,
    DOUBLE,
    OBJECT,
    LIST;

    /** The type a field of this Java class is stored as. */
    static RealmFieldType of(Class<?> type) {
        if (type == String.class) return STRING;
        if (type == boolean.class || type == Boolean.class) return BOOLEAN;
        if (type == double.class || type == Double.class) return DOUBLE;
        if (type == float.class || type == Float.class) return FLOAT;
        if (type == Date.class) return DATE;
        if (type == byte[].class) return BINARY;
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) return INTEGER;
        throw new IllegalArgumentException("Realm doesn't support this field type: " + type.getName());
    }
}
