// Part of the stand-in for Realm Java (io.realm), kept in memory for the JVM build. Realm Java has no class of
// this name: it stands for the Realm file, holding the stored model instances of one configuration name.
package io.realm;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one configuration name. Managed objects are the model instances themselves, reached by
 * reflection over their stored fields; a write transaction holds a lock and a snapshot of every stored field
 * so that cancelTransaction can roll back.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();
    private static final Object NULL_KEY = new Object();

    /** JSON is mapped by Gson; stored-field rules (no @Ignore, no @LinkingObjects) apply. */
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Ignore.class) != null || f.getAnnotation(LinkingObjects.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    final String name;
    /** Set by Realm.deleteRealm: the objects of a deleted store are no longer valid. */
    volatile boolean deleted;
    /** Open Realm instances over all threads. */
    int openCount;

    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, Map<Object, Object>> keys = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private Snapshot snapshot;

    private RealmStore(String name) {
        this.name = name;
    }

    static synchronized RealmStore of(String name) {
        return STORES.computeIfAbsent(name, RealmStore::new);
    }

    /** Drops the store of that name; its objects become invalid. */
    static synchronized void deleteStore(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            return;
        }
        synchronized (store) {
            if (store.openCount > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file: " + name);
            }
            store.deleted = true;
        }
        STORES.remove(name);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Model classes

    /** The stored fields of a model class, found by reflection up to RealmObject. */
    static final class Meta {
        final Class<?> type;
        final Constructor<?> constructor;
        final List<Field> fields = new ArrayList<>();
        final List<Field> linking = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;

        Meta(Class<?> type) {
            this.type = type;
            // Fields are gathered from every superclass up to RealmObject, so a model class that
            // extends another model class works here, while Realm Java does not support
            // inheritance between model classes.
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(LinkingObjects.class)) {
                        linking.add(f);
                    } else {
                        fields.add(f);
                        if (f.isAnnotationPresent(PrimaryKey.class)) {
                            primaryKey = f;
                        }
                    }
                    byName.putIfAbsent(f.getName(), f);
                }
            }
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Class " + type.getName() + " must declare a public constructor with no arguments", e);
            }
        }

        Field field(String fieldName) {
            Field f = byName.get(fieldName);
            if (f == null) {
                throw new IllegalArgumentException("Illegal Argument: Field '" + fieldName + "' does not exist in class '"
                        + type.getSimpleName() + "'.");
            }
            return f;
        }

        Object newInstance() {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create an instance of " + type.getName(), e);
            }
        }
    }

    static Meta meta(Class<?> type) {
        // Only subclasses of RealmObject are accepted. Realm Java also takes classes that
        // implement RealmModel under @RealmClass, which this stub rejects with
        // IllegalArgumentException.
        if (!RealmObject.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm");
        }
        return METAS.computeIfAbsent(type, Meta::new);
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isList(Field f) {
        return RealmList.class.isAssignableFrom(f.getType());
    }

    /** The element class of a RealmList or RealmResults field. */
    static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }

    static Object keyOf(Object value) {
        if (value == null) {
            return NULL_KEY;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /** The store managing this object, or null for an unmanaged object. */
    static RealmStore storeOf(Object obj) {
        return obj instanceof RealmObject ? ((RealmObject) obj).realm$store : null;
    }

    boolean isManagedHere(Object obj) {
        return storeOf(obj) == this;
    }

    static boolean isValidObject(Object obj) {
        RealmStore store = storeOf(obj);
        return store == null || (!store.deleted && !((RealmObject) obj).realm$removed);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Transactions

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void begin() {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        writeLock.lock();
        try {
            snapshot = new Snapshot();
        } catch (RuntimeException | Error e) {
            writeLock.unlock();
            throw e;
        }
    }

    void commit() {
        if (!inTransaction()) {
            throw new IllegalStateException("Changes cannot be committed outside of a write transaction.");
        }
        try {
            // Managed objects here are the model instances themselves. Links and lists set
            // straight on their fields are copied in only by this pass at commit. In Realm Java, a
            // managed object is a generated proxy whose setters write through at once.
            normalizeAll();
        } finally {
            snapshot = null;
            writeLock.unlock();
        }
    }

    void cancel() {
        if (!inTransaction()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction.");
        }
        try {
            snapshot.restore();
        } finally {
            snapshot = null;
            writeLock.unlock();
        }
    }

    /**
     * Only store operations call this check. A plain field write on a managed object outside a
     * transaction goes through unchecked here, whereas Realm Java's accessors throw
     * IllegalStateException.
     */
    void checkWrite() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Every stored field of every object, as they were when the transaction began. */
    private final class Snapshot {
        final Map<Class<?>, List<Object>> savedTables = new HashMap<>();
        final Map<Class<?>, Map<Object, Object>> savedKeys = new HashMap<>();
        final IdentityHashMap<Object, Object[]> values = new IdentityHashMap<>();
        final IdentityHashMap<RealmList<?>, Object[]> lists = new IdentityHashMap<>();

        Snapshot() {
            synchronized (RealmStore.this) {
                tables.forEach((type, table) -> {
                    savedTables.put(type, new ArrayList<>(table));
                    List<Field> fields = meta(type).fields;
                    for (Object obj : table) {
                        Object[] v = new Object[fields.size()];
                        for (int i = 0; i < v.length; i++) {
                            v[i] = get(fields.get(i), obj);
                            if (v[i] instanceof RealmList) {
                                lists.put((RealmList<?>) v[i], ((RealmList<?>) v[i]).data.toArray());
                            }
                        }
                        values.put(obj, v);
                    }
                });
                keys.forEach((type, index) -> savedKeys.put(type, new HashMap<>(index)));
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            synchronized (RealmStore.this) {
                for (List<Object> table : tables.values()) {
                    for (Object obj : table) {
                        ((RealmObject) obj).realm$removed = true;
                    }
                }
                tables.clear();
                tables.putAll(savedTables);
                keys.clear();
                keys.putAll(savedKeys);
                values.forEach((obj, v) -> {
                    ((RealmObject) obj).realm$removed = false;
                    List<Field> fields = meta(obj.getClass()).fields;
                    for (int i = 0; i < v.length; i++) {
                        set(fields.get(i), obj, v[i]);
                    }
                });
                lists.forEach((list, content) -> {
                    ((RealmList<Object>) list).data.clear();
                    Collections.addAll(((RealmList<Object>) list).data, content);
                });
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Reading

    /** A copy of the stored objects of a class, in insertion order. */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> table(Class<E> type) {
        List<Object> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
    }

    synchronized boolean isEmpty() {
        for (List<Object> table : tables.values()) {
            if (!table.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The objects of {@code source} whose field {@code fieldName} (link or list) points at target. */
    @SuppressWarnings("unchecked")
    <E> List<E> backlinks(Object target, Class<E> source, String fieldName) {
        List<E> out = new ArrayList<>();
        if (storeOf(target) != this || ((RealmObject) target).realm$removed) {
            return out;
        }
        Field f = meta(source).field(fieldName);
        for (E obj : table(source)) {
            Object v = get(f, obj);
            if (v == target || (v instanceof RealmList && containsIdentity(((RealmList<Object>) v).data, target))) {
                out.add(obj);
            }
        }
        return out;
    }

    private static boolean containsIdentity(List<?> list, Object target) {
        for (Object o : list) {
            if (o == target) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Writing

    private synchronized Object register(Meta m, Object obj, Object key) {
        RealmObject ro = (RealmObject) obj;
        ro.realm$store = this;
        ro.realm$removed = false;
        tables.computeIfAbsent(m.type, t -> new ArrayList<>()).add(obj);
        if (m.primaryKey != null) {
            keys.computeIfAbsent(m.type, t -> new HashMap<>()).put(key, obj);
        }
        for (Field lf : m.linking) {
            Class<?> source = elementType(lf);
            String fieldName = lf.getAnnotation(LinkingObjects.class).value();
            set(lf, obj, new RealmResults<>(this, source, () -> backlinks(obj, source, fieldName)));
        }
        return obj;
    }

    private synchronized Object find(Meta m, Object key) {
        Map<Object, Object> index = keys.get(m.type);
        return index == null ? null : index.get(key);
    }

    /** Stores a new object of the class, with the constructor's defaults and the given primary key. */
    Object create(Class<?> type, Object primaryKey, boolean hasKey) {
        checkWrite();
        Meta m = meta(type);
        if (m.primaryKey != null && !hasKey) {
            throw new RealmException("'" + type.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        if (m.primaryKey == null && hasKey) {
            throw new RealmException("'" + type.getSimpleName() + "' has no primary key, use 'createObject(Class<E>)' instead.");
        }
        Object key = keyOf(primaryKey);
        if (m.primaryKey != null && find(m, key) != null) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKey + " .");
        }
        Object obj = m.newInstance();
        if (m.primaryKey != null) {
            set(m.primaryKey, obj, primaryKey);
        }
        register(m, obj, key);
        normalize(obj, new IdentityHashMap<>());
        return obj;
    }

    /**
     * The managed counterpart of src: src itself when it is managed here, else a new stored object or (update
     * true, same primary key) the stored one overwritten field by field. Linked objects and RealmLists cascade.
     */
    @SuppressWarnings("unchecked")
    <E> E copy(E src, boolean update, IdentityHashMap<Object, Object> done) {
        if (src == null) {
            return null;
        }
        if (isManagedHere(src)) {
            if (((RealmObject) src).realm$removed) {
                throw new IllegalArgumentException("Only valid objects can be copied into Realm: the object was deleted.");
            }
            if (done.put(src, src) == null) {
                normalize(src, done);
            }
            return src;
        }
        Object prior = done.get(src);
        if (prior != null) {
            return (E) prior;
        }
        Meta m = meta(src.getClass());
        Object key = m.primaryKey == null ? null : keyOf(get(m.primaryKey, src));
        Object target = m.primaryKey == null ? null : find(m, key);
        if (target != null && !update) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + get(m.primaryKey, src) + " .");
        }
        if (target == null) {
            target = register(m, m.newInstance(), key);
        }
        done.put(src, target);
        for (Field f : m.fields) {
            assign(target, f, get(f, src), update, done);
        }
        return (E) target;
    }

    /** Sets a stored field of a managed object, copying linked objects in and keeping its RealmList instance. */
    private void assign(Object target, Field f, Object value, boolean update, IdentityHashMap<Object, Object> done) {
        if (isList(f)) {
            List<Object> items = new ArrayList<>();
            if (value != null) {
                for (Object e : (Collection<?>) value) {
                    items.add(e instanceof RealmModel ? copy(e, update, done) : e);
                }
            }
            managedList(target, f).resetTo(items);
        } else if (value instanceof RealmModel) {
            set(f, target, copy(value, update, done));
        } else {
            set(f, target, value);
        }
    }

    @SuppressWarnings("unchecked")
    private RealmList<Object> managedList(Object target, Field f) {
        Object current = get(f, target);
        if (current instanceof RealmList && ((RealmList<?>) current).store == this) {
            return (RealmList<Object>) current;
        }
        RealmList<Object> list = new RealmList<>(this, elementType(f));
        set(f, target, list);
        return list;
    }

    /**
     * Brings in what was assigned straight to the fields of a managed object: an unmanaged linked object is
     * copied in (or updates the stored one with its primary key), a plain or null list becomes a managed one.
     */
    private void normalize(Object obj, IdentityHashMap<Object, Object> done) {
        for (Field f : meta(obj.getClass()).fields) {
            Object v = get(f, obj);
            if (isList(f)) {
                if (!(v instanceof RealmList) || ((RealmList<?>) v).store != this) {
                    assign(obj, f, v, true, done);
                }
            } else if (v instanceof RealmModel) {
                if (!isManagedHere(v)) {
                    set(f, obj, copy(v, true, done));
                } else if (((RealmObject) v).realm$removed) {
                    set(f, obj, null);
                }
            }
        }
    }

    private void normalizeAll() {
        List<Object> all = new ArrayList<>();
        synchronized (this) {
            tables.values().forEach(all::addAll);
        }
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (Object obj : all) {
            normalize(obj, done);
        }
    }

    /** The element to put in a managed RealmList: a model object is copied in by its primary key if it has one. */
    Object forList(Object element) {
        if (element == null) {
            // Null is refused for every element type here. In Realm Java, lists of primitive
            // values such as strings or integers may hold null unless the field is marked
            // @Required.
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        if (element instanceof RealmModel) {
            boolean hasKey = meta(element.getClass()).primaryKey != null;
            return copy(element, hasKey, new IdentityHashMap<>());
        }
        return element;
    }

    /** Deletes the objects, taking them out of every link and RealmList that held them. */
    @SuppressWarnings("unchecked")
    void delete(Collection<?> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object obj : objects) {
            if (isManagedHere(obj) && !((RealmObject) obj).realm$removed) {
                gone.add(obj);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (Object obj : gone) {
                Meta m = meta(obj.getClass());
                if (m.primaryKey != null) {
                    Map<Object, Object> index = keys.get(m.type);
                    Object key = keyOf(get(m.primaryKey, obj));
                    if (index != null && index.get(key) == obj) {
                        index.remove(key);
                    }
                }
                ((RealmObject) obj).realm$removed = true;
            }
            for (List<Object> table : tables.values()) {
                table.removeIf(gone::contains);
            }
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
                for (Field f : meta(e.getKey()).fields) {
                    boolean list = isList(f);
                    if (!list && !RealmModel.class.isAssignableFrom(f.getType())) {
                        continue;
                    }
                    for (Object holder : e.getValue()) {
                        Object v = get(f, holder);
                        if (list && v instanceof RealmList) {
                            ((RealmList<Object>) v).removeAllOf(gone);
                        } else if (!list && gone.contains(v)) {
                            set(f, holder, null);
                        }
                    }
                }
            }
        }
    }

    void deleteAll(Class<?> type) {
        delete(table(type));
    }

    void deleteAll() {
        List<Object> all = new ArrayList<>();
        synchronized (this) {
            tables.values().forEach(all::addAll);
        }
        delete(all);
    }

    // ---------------------------------------------------------------------------------------------------------
    // JSON

    /**
     * Creates or updates an object of the class from JSON. Gson maps the JSON onto the model; a stored object
     * with the same primary key gets only the fields present in the JSON, a new one keeps the constructor's
     * defaults for the others. Nested objects and arrays of objects are created or updated the same way.
     */
    Object fromJson(Class<?> type, JsonObject json) {
        Meta m = meta(type);
        if (m.primaryKey != null && jsonValue(json, m.primaryKey) == null) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + m.primaryKey.getName() + "'.");
        }
        Object parsed;
        try {
            parsed = GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new RealmException("Could not map Json", e);
        }
        Object key = m.primaryKey == null ? null : keyOf(get(m.primaryKey, parsed));
        Object target = m.primaryKey == null ? null : find(m, key);
        boolean fresh = target == null;
        if (fresh) {
            target = register(m, m.newInstance(), key);
        }
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (Field f : m.fields) {
            JsonElement value = jsonValue(json, f);
            if (value == null && !fresh) {
                continue;
            }
            if (value != null && RealmModel.class.isAssignableFrom(f.getType())) {
                set(f, target, value.isJsonNull() ? null : fromJson(f.getType(), jsonObject(value, f)));
            } else if (value != null && isList(f) && RealmModel.class.isAssignableFrom(elementType(f))) {
                List<Object> items = new ArrayList<>();
                if (!value.isJsonNull()) {
                    for (JsonElement e : jsonArray(value, f)) {
                        items.add(fromJson(elementType(f), jsonObject(e, f)));
                    }
                }
                managedList(target, f).resetTo(items);
            } else {
                assign(target, f, get(f, parsed), true, done);
            }
        }
        return target;
    }

    private static JsonObject jsonObject(JsonElement e, Field f) {
        if (!e.isJsonObject()) {
            throw new RealmException("Could not map Json: field '" + f.getName() + "' needs JSON objects, was " + e);
        }
        return e.getAsJsonObject();
    }

    private static Iterable<JsonElement> jsonArray(JsonElement e, Field f) {
        if (!e.isJsonArray()) {
            throw new RealmException("Could not map Json: field '" + f.getName() + "' needs a JSON array, was " + e);
        }
        return e.getAsJsonArray();
    }

    /** The JSON value of a field under the name Gson reads it from, or null when the JSON has none. */
    private static JsonElement jsonValue(JsonObject json, Field f) {
        SerializedName sn = f.getAnnotation(SerializedName.class);
        if (sn == null) {
            return json.get(f.getName());
        }
        if (json.has(sn.value())) {
            return json.get(sn.value());
        }
        for (String alternate : sn.alternate()) {
            if (json.has(alternate)) {
                return json.get(alternate);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Detached copies

    /** An unmanaged deep copy; the constructor's values stay in fields that are not stored. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E src, IdentityHashMap<Object, Object> done) {
        if (src == null) {
            return null;
        }
        Object prior = done.get(src);
        if (prior != null) {
            return (E) prior;
        }
        Meta m = meta(src.getClass());
        Object copy = m.newInstance();
        done.put(src, copy);
        for (Field f : m.fields) {
            Object v = get(f, src);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<?>) v) {
                    list.add(e instanceof RealmModel ? detach(e, done) : e);
                }
                v = list;
            } else if (v instanceof RealmModel) {
                v = detach(v, done);
            }
            set(f, copy, v);
        }
        return (E) copy;
    }
}
