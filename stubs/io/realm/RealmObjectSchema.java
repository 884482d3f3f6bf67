// Stand-in for Realm Java's class io.realm.RealmObjectSchema, kept in memory for the JVM build.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one class in a RealmSchema. The in-memory store keeps no rows under an older schema, so
 * transform has nothing to run over.
 */
public class RealmObjectSchema {
    /** Changes one row during a migration. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final String className;
    private final Map<String, RealmFieldType> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    private void checkNew(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
    }

    private void checkExists(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalStateException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
    }

    private RealmObjectSchema put(String fieldName, RealmFieldType type) {
        checkNew(fieldName);
        fields.put(fieldName, type);
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return put(fieldName, RealmFieldType.of(fieldType));
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return put(fieldName, RealmFieldType.OBJECT);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return put(fieldName, RealmFieldType.LIST);
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmFieldType getFieldType(String fieldName) {
        checkExists(fieldName);
        return fields.get(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkExists(fieldName);
        fields.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkExists(currentFieldName);
        checkNew(newFieldName);
        Map<String, RealmFieldType> renamed = new LinkedHashMap<>();
        fields.forEach((name, type) -> renamed.put(name.equals(currentFieldName) ? newFieldName : name, type));
        fields.clear();
        fields.putAll(renamed);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        checkExists(fieldName);
        return this;
    }

    /** Runs the function over every stored row of this class: in memory there are none under an old schema. */
    public RealmObjectSchema transform(Function function) {
        return this;
    }
}
