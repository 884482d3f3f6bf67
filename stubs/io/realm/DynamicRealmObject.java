// Stand-in for Realm Java's class io.realm.DynamicRealmObject, kept in memory for the JVM build.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** One stored row seen through field names, as RealmObjectSchema.transform hands it on. */
public class DynamicRealmObject {
    private final Map<String, Object> values;

    DynamicRealmObject(Map<String, Object> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    private Object value(String fieldName) {
        if (!values.containsKey(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        return values.get(fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) value(fieldName)).intValue();
    }

    public String getString(String fieldName) {
        Object v = value(fieldName);
        return v == null ? null : v.toString();
    }

    public void setDouble(String fieldName, double value) {
        values.put(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        values.put(fieldName, value);
    }
}
