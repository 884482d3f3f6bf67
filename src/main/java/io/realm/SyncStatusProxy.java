/*
 * Binds a SyncStatus model to a stored row with five columns, routing every field read and write
 * through a ProxyState that holds the realm, the row and construction flags. SyncStatusColumnInfo
 * resolves the column keys from the schema, and createExpectedObjectSchemaInfo describes the same
 * five properties in the same order. In this file, each new proxy is constructed between a g(...)
 * call and an a() call on the context from BaseRealm.n, and c() takes its state from that context.
 * The static helpers (JSON import, copyOrUpdate, copy, update, the insert family and
 * createDetachedCopy) locate rows by the syncId key and cache results per source object, so each
 * source maps to one row or copy. syncId cannot be changed after construction, and the other
 * setters honour the accept-default flag while the object is under construction.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import com.aldatix.models.SyncStatus;

import io.realm.exceptions.RealmException;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter and setter overrides the one in SyncStatus and reads or writes the bound row
 * instead; a() exposes the ProxyState that the static helpers use to compare realms and fetch
 * object keys.
 */
public class SyncStatusProxy extends SyncStatus
    implements RealmObjectProxy, m1 {

    /**
     * Holds the column keys of the five SyncStatus columns; the count passed to the super
     * constructor matches the five fields resolved below.
     */
    static final class SyncStatusColumnInfo extends io.realm.internal.c_2 {
        long syncIdIndex;
        long completedDateIndex;
        long startDateIndex;
        long pageIndex;
        long languageIndex;

        /**
         * Each key is resolved by property name from the "SyncStatus" object schema; the order of
         * these calls matches the schema description in createExpectedObjectSchemaInfo.
         */
        SyncStatusColumnInfo(OsSchemaInfo schemaInfo) {
            super(5);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.b("SyncStatus");
            this.syncIdIndex = this.b("syncId", "syncId", objectSchemaInfo);
            this.completedDateIndex = this.b("completedDate", "completedDate", objectSchemaInfo);
            this.startDateIndex = this.b("startDate", "startDate", objectSchemaInfo);
            this.pageIndex = this.b("page", "page", objectSchemaInfo);
            this.languageIndex = this.b("language", "language", objectSchemaInfo);
        }

        @Override
        protected final void c(io.realm.internal.c_2 rawSrc, io.realm.internal.c_2 rawDst) {
            final SyncStatusColumnInfo src = (SyncStatusColumnInfo) rawSrc;
            final SyncStatusColumnInfo dst = (SyncStatusColumnInfo) rawDst;
            dst.syncIdIndex = src.syncIdIndex;
            dst.completedDateIndex = src.completedDateIndex;
            dst.startDateIndex = src.startDateIndex;
            dst.pageIndex = src.pageIndex;
            dst.languageIndex = src.languageIndex;
        }
    }

    /**
     * Built once when the class loads and then shared by every caller of
     * getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo schemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Assigned only in c(); null until then, and every accessor dereferences it.
     */
    private SyncStatusColumnInfo columnInfo;
    /**
     * Null until c() runs; c() treats that null as the sign that the proxy is not yet bound.
     */
    private ProxyState<SyncStatus> proxyState;

    /**
     * Requires proxyState to be non-null at this point, and proxyState is assigned only in c().
     */
    SyncStatusProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void c() {
        if (proxyState != null) {
            return;
        }
        // Every value comes from the context primed by the caller's g(...) call; the column info
        // must be a SyncStatusColumnInfo or the cast throws.
        final BaseRealm.e_2 context = BaseRealm.n.get();
        columnInfo = (SyncStatusColumnInfo) context.c();
        proxyState = new ProxyState<SyncStatus>(this);
        // Realm, row, accept-default flag and exclude list are all set on the new ProxyState
        // before any accessor can use it.
        proxyState.setRealm$realm(context.e());
        proxyState.setRow$realm(context.f());
        proxyState.setAcceptDefaultValue$realm(context.b());
        proxyState.setExcludeFields$realm(context.d());
    }

    @Override
    public ProxyState<?> a() {
        return proxyState;
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$syncId() {
        // Each getter calls q() on the realm before touching the row, then reads the value by its
        // column key from columnInfo.
        proxyState.getRealm$realm().q();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.syncIdIndex);
    }

    @Override
    public void realmSet$syncId(String value) {
        // the primary key can only be written while the object is being created
        if (proxyState.isUnderConstruction()) {
            // The value is dropped during construction; in this file the key reaches the row
            // through the B0 call in createOrUpdateUsingJsonObject or through the builder in copy
            // and update.
            return;
        }
        proxyState.getRealm$realm().q();
        // Outside construction every call throws, even when the value equals the stored key; q()
        // runs first.
        throw new RealmException("Primary key field 'syncId' cannot be changed after object was created.");
    }

    @Override
    @SuppressWarnings("cast")
    public long realmGet$completedDate() {
        proxyState.getRealm$realm().q();
        return (long) proxyState.getRow$realm().getLong(columnInfo.completedDateIndex);
    }

    @Override
    public void realmSet$completedDate(long value) {
        // While under construction the value goes straight to the table through P(...) with the
        // row's object key and q() is skipped; after construction q() runs and then setLong writes
        // it.
        if (proxyState.isUnderConstruction()) {
            // default value of the field is to be accepted
            if (!proxyState.getAcceptDefaultValue$realm()) {
                // When the accept-default flag is false, the value is discarded.
                return;
            }
            final io.realm.internal.n row = proxyState.getRow$realm();
            row.getTable().P(columnInfo.completedDateIndex, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().q();
        proxyState.getRow$realm().setLong(columnInfo.completedDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public long realmGet$startDate() {
        proxyState.getRealm$realm().q();
        return (long) proxyState.getRow$realm().getLong(columnInfo.startDateIndex);
    }

    @Override
    public void realmSet$startDate(long value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is to be accepted
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.n row = proxyState.getRow$realm();
            // Same path as completedDate: table write during construction, setLong afterwards.
            row.getTable().P(columnInfo.startDateIndex, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().q();
        proxyState.getRow$realm().setLong(columnInfo.startDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$page() {
        proxyState.getRealm$realm().q();
        // Stored in a long column; the (int) cast keeps the low 32 bits, which returns unchanged
        // every value written through realmSet$page because that setter accepts only int.
        return (int) proxyState.getRow$realm().getLong(columnInfo.pageIndex);
    }

    @Override
    public void realmSet$page(int value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is to be accepted
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.n row = proxyState.getRow$realm();
            // The int is widened to long for P, so the stored value equals the argument.
            row.getTable().P(columnInfo.pageIndex, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().q();
        proxyState.getRow$realm().setLong(columnInfo.pageIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$language() {
        proxyState.getRealm$realm().q();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.languageIndex);
    }

    @Override
    public void realmSet$language(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is to be accepted
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.n row = proxyState.getRow$realm();
            // language may be null: during construction a null goes through Q and a string through
            // R, each with the same object key.
            if (value == null) {
                row.getTable().Q(columnInfo.languageIndex, row.getObjectKey(), true);
            } else {
                row.getTable().R(columnInfo.languageIndex, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().q();
        // After construction, null clears the column with setNull rather than storing a string.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.languageIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.languageIndex, value);
        }
    }

    /**
     * Lists the five properties in the same order as SyncStatusColumnInfo: syncId and language as
     * STRING, the other three as INTEGER. syncId is the only property whose first flag is true.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.b_2 builder = new OsObjectSchemaInfo.b_2("", "SyncStatus", false, 5, 0);
        builder.c("", "syncId", RealmFieldType.STRING, true, false, false);
        builder.c("", "completedDate", RealmFieldType.INTEGER, false, false, true);
        builder.c("", "startDate", RealmFieldType.INTEGER, false, false, true);
        builder.c("", "page", RealmFieldType.INTEGER, false, false, true);
        builder.c("", "language", RealmFieldType.STRING, false, false, false);
        return builder.d();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return schemaInfo;
    }

    /**
     * Builds a fresh SyncStatusColumnInfo on each call, with keys resolved against the given
     * schema rather than against the static schemaInfo.
     */
    public static SyncStatusColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SyncStatusColumnInfo(schemaInfo);
    }

    /**
     * Returns a managed SyncStatus for json. With update true it reuses the row whose syncId
     * matches; otherwise it obtains a new object from B0. Then it copies each field present in
     * json onto the result, and any key absent from json leaves that field as it was.
     */
    public static SyncStatus createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The same empty list is passed to every B0 call below.
        final List<String> excludeFields = Collections.<String> emptyList();
        SyncStatus obj = null;
        if (update) {
            Table table = realm.O0(SyncStatus.class);
            SyncStatusColumnInfo columnInfo = (SyncStatusColumnInfo) realm.i0().f(SyncStatus.class);
            long pkColumnIndex = columnInfo.syncIdIndex;
            long rowIndex = -1L;
            // JSONObject.isNull is also true when the key is missing, so with update true and no
            // "syncId" key the lookup goes to a row with a null key through table.i. If such a row
            // exists, the missing-key exception below is never reached.
            if (json.isNull("syncId")) {
                rowIndex = table.i(pkColumnIndex);
            } else {
                rowIndex = table.j(pkColumnIndex, json.getString("syncId"));
            }
            // -1 means no match. When a row is found, the context is primed with it before the
            // proxy is built, and a() runs in finally even if construction throws.
            if (rowIndex != -1L) {
                final BaseRealm.e_2 objectContext = BaseRealm.n.get();
                try {
                    objectContext.g(realm, table.x(rowIndex), realm.i0().f(SyncStatus.class), false, Collections.<String> emptyList());
                    obj = new SyncStatusProxy();
                } finally {
                    objectContext.a();
                }
            }
        }
        if (obj == null) {
            // Reached when update is false or no row matched. Here a missing "syncId" key throws,
            // while an explicit null is passed to B0 as the key.
            if (json.has("syncId")) {
                if (json.isNull("syncId")) {
                    obj = (SyncStatusProxy) realm.B0(SyncStatus.class, null, true, excludeFields);
                } else {
                    obj = (SyncStatusProxy) realm.B0(SyncStatus.class, json.getString("syncId"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'syncId'.");
            }
        }
        // For each numeric field, an absent key is skipped, an explicit null throws
        // IllegalArgumentException, and any other value goes through the proxy setter. Example:
        // {"syncId":"s1","page":3} with update true and a matching row changes only page, to 3. A
        // throw here comes after obj was obtained, so fields written earlier stay written.
        if (json.has("completedDate")) {
            if (json.isNull("completedDate")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'completedDate' to null.");
            } else {
                ((SyncStatusProxy) obj).realmSet$completedDate((long) json.getLong("completedDate"));
            }
        }
        if (json.has("startDate")) {
            if (json.isNull("startDate")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'startDate' to null.");
            } else {
                ((SyncStatusProxy) obj).realmSet$startDate((long) json.getLong("startDate"));
            }
        }
        if (json.has("page")) {
            if (json.isNull("page")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'page' to null.");
            } else {
                ((SyncStatusProxy) obj).realmSet$page((int) json.getInt("page"));
            }
        }
        // language accepts null, which clears the column through realmSet$language.
        if (json.has("language")) {
            if (json.isNull("language")) {
                ((SyncStatusProxy) obj).realmSet$language(null);
            } else {
                ((SyncStatusProxy) obj).realmSet$language((String) json.getString("language"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    @TargetApi(11)
    public static SyncStatus createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        final SyncStatus obj = new SyncStatus();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("syncId")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.realmSet$syncId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.realmSet$syncId(null);
                }
                // Set for any "syncId" entry, null included, so only a missing name triggers the
                // exception after the loop.
                jsonHasPrimaryKey = true;
            } else if (name.equals("completedDate")) {
                // The null token is consumed before throwing, which leaves the reader positioned
                // after that value.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'completedDate' to null.");
                } else {
                    obj.realmSet$completedDate((long) reader.nextLong());
                }
            } else if (name.equals("startDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'startDate' to null.");
                } else {
                    obj.realmSet$startDate((long) reader.nextLong());
                }
            } else if (name.equals("page")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'page' to null.");
                } else {
                    obj.realmSet$page((int) reader.nextInt());
                }
            } else if (name.equals("language")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.realmSet$language((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.realmSet$language(null);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after endObject, so the whole object is read before a missing key is
        // reported, and w0 is never reached in that case.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'syncId'.");
        }
        return realm.w0(obj);
    }

    /**
     * Returns the managed counterpart of object: the object itself if it is a non-frozen proxy of
     * a realm with the same b0() value, the cached result if object was handled earlier with this
     * cache, the matching row updated in place when update is true and its syncId is found, and a
     * new copy otherwise.
     */
    public static SyncStatus copyOrUpdate(Realm realm, SyncStatusColumnInfo columnInfo, SyncStatus object, boolean update, Map<w, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.a().getRealm$realm() != null) {
                final BaseRealm otherRealm = cachedRealmObject.a().getRealm$realm();
                // A non-frozen proxy whose realm has a different f value is rejected with
                // IllegalArgumentException before the cache is consulted.
                if (otherRealm.f != realm.f) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.b0().equals(realm.b0())) {
                    return object;
                }
            }
        }
        final BaseRealm.e_2 objectContext = BaseRealm.n.get();
        // The cache maps each source object to its result, so an object reached twice yields one
        // row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (SyncStatus) cachedRealmObject;
        }

        SyncStatus realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.O0(SyncStatus.class);
            long pkColumnIndex = columnInfo.syncIdIndex;
            long rowIndex = -1L;
            String value = object.realmGet$syncId();
            if (value == null) {
                rowIndex = table.i(pkColumnIndex);
            } else {
                rowIndex = table.j(pkColumnIndex, value);
            }
            // With no matching row, the call becomes a copy even though update was requested.
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                try {
                    objectContext.g(realm, table.x(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new SyncStatusProxy();
                    // The entry is cached before update(...) runs, so it already exists while the
                    // fields are written.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.a();
                }
            }
        }

        // update overwrites every field of the matched row from object; copy creates a new row.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row through OsObjectBuilder with all five values taken from newObject, binds a
     * proxy to it and caches that proxy under newObject. The update flag is not read here.
     */
    public static SyncStatus copy(Realm realm, SyncStatusColumnInfo columnInfo, SyncStatus newObject, boolean update, Map<w, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (SyncStatus) cachedRealmObject;
        }

        OsObjectBuilder builder = new OsObjectBuilder(realm.O0(SyncStatus.class), flags);
        // syncId is handed to the builder along with the other fields, so it is set when the row
        // is built. completedDate and startDate use J0, page uses I0, and both strings use S0.
        builder.S0(columnInfo.syncIdIndex, newObject.realmGet$syncId());
        builder.J0(columnInfo.completedDateIndex, newObject.realmGet$completedDate());
        builder.J0(columnInfo.startDateIndex, newObject.realmGet$startDate());
        builder.I0(columnInfo.pageIndex, newObject.realmGet$page());
        builder.S0(columnInfo.languageIndex, newObject.realmGet$language());

        // V0 yields the new row, which newProxyInstance then wraps.
        io.realm.internal.n row = builder.V0();
        SyncStatusProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);
        return realmObjectCopy;
    }

    /**
     * Writes object to the table through native calls without building a proxy, records the row
     * key in cache and returns it. A non-frozen proxy of a realm with the same b0() value is not
     * written: its own key is returned and nothing is cached.
     */
    public static long insert(Realm realm, SyncStatus object, Map<w, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.a().getRealm$realm() != null && proxy.a().getRealm$realm().b0().equals(realm.b0())) {
                return proxy.a().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.O0(SyncStatus.class);
        long tableNativePtr = table.getNativePtr();
        SyncStatusColumnInfo columnInfo = (SyncStatusColumnInfo) realm.i0().f(SyncStatus.class);
        long pkColumnIndex = columnInfo.syncIdIndex;
        String primaryKeyValue = object.realmGet$syncId();
        long rowIndex = -1L;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
        }
        // With no row for this key, createRowWithPrimaryKey makes one; with a match, the key is
        // passed to Table.T instead.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        } else {
            Table.T(primaryKeyValue);
        }
        cache.put(object, rowIndex);
        // The three numbers are written every time, but language only when non-null, so a null
        // language leaves the row's column untouched; insertOrUpdate writes the null instead.
        Table.nativeSetLong(tableNativePtr, columnInfo.completedDateIndex, rowIndex, object.realmGet$completedDate(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.startDateIndex, rowIndex, object.realmGet$startDate(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.pageIndex, rowIndex, object.realmGet$page(), false);
        String realmGet$language = object.realmGet$language();
        if (realmGet$language != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.languageIndex, rowIndex, realmGet$language, false);
        }
        return rowIndex;
    }

    /**
     * Applies insert's steps to each element, fetching the table, its pointer and the column info
     * once before the loop. Elements already in cache are skipped, so a repeated element is
     * written at most once, and same-realm proxies only record their key.
     */
    public static void insertList(Realm realm, Iterator<? extends w> objects, Map<w, Long> cache) {
        Table table = realm.O0(SyncStatus.class);
        long tableNativePtr = table.getNativePtr();
        SyncStatusColumnInfo columnInfo = (SyncStatusColumnInfo) realm.i0().f(SyncStatus.class);
        long pkColumnIndex = columnInfo.syncIdIndex;
        SyncStatus object = null;
        while (objects.hasNext()) {
            object = (SyncStatus) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.a().getRealm$realm() != null && proxy.a().getRealm$realm().b0().equals(realm.b0())) {
                    cache.put(object, proxy.a().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = object.realmGet$syncId();
            long rowIndex = -1L;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
            }
            if (rowIndex == -1L) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
            } else {
                Table.T(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.completedDateIndex, rowIndex, object.realmGet$completedDate(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.startDateIndex, rowIndex, object.realmGet$startDate(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.pageIndex, rowIndex, object.realmGet$page(), false);
            String realmGet$language = object.realmGet$language();
            if (realmGet$language != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.languageIndex, rowIndex, realmGet$language, false);
            }
        }
    }

    /**
     * Like insert, except that a row matching syncId is reused and overwritten with no call to
     * Table.T, and a null language is written as null. Example: an existing "s1" row with language
     * "en" and an object with syncId "s1" and a null language ends up with a null language here.
     */
    public static long insertOrUpdate(Realm realm, SyncStatus object, Map<w, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.a().getRealm$realm() != null && proxy.a().getRealm$realm().b0().equals(realm.b0())) {
                return proxy.a().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.O0(SyncStatus.class);
        long tableNativePtr = table.getNativePtr();
        SyncStatusColumnInfo columnInfo = (SyncStatusColumnInfo) realm.i0().f(SyncStatus.class);
        long pkColumnIndex = columnInfo.syncIdIndex;
        String primaryKeyValue = object.realmGet$syncId();
        long rowIndex = -1L;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.completedDateIndex, rowIndex, object.realmGet$completedDate(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.startDateIndex, rowIndex, object.realmGet$startDate(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.pageIndex, rowIndex, object.realmGet$page(), false);
        String realmGet$language = object.realmGet$language();
        if (realmGet$language != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.languageIndex, rowIndex, realmGet$language, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.languageIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * List form of insertOrUpdate, with the same cache skip and same-realm shortcut as insertList.
     */
    public static void insertOrUpdateList(Realm realm, Iterator<? extends w> objects, Map<w, Long> cache) {
        Table table = realm.O0(SyncStatus.class);
        long tableNativePtr = table.getNativePtr();
        SyncStatusColumnInfo columnInfo = (SyncStatusColumnInfo) realm.i0().f(SyncStatus.class);
        long pkColumnIndex = columnInfo.syncIdIndex;
        SyncStatus object = null;
        while (objects.hasNext()) {
            object = (SyncStatus) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.a().getRealm$realm() != null && proxy.a().getRealm$realm().b0().equals(realm.b0())) {
                    cache.put(object, proxy.a().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = object.realmGet$syncId();
            long rowIndex = -1L;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
            }
            if (rowIndex == -1L) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.completedDateIndex, rowIndex, object.realmGet$completedDate(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.startDateIndex, rowIndex, object.realmGet$startDate(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.pageIndex, rowIndex, object.realmGet$page(), false);
            String realmGet$language = object.realmGet$language();
            if (realmGet$language != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.languageIndex, rowIndex, realmGet$language, false);
            } else {
                // Writing null explicitly means a second pass with a null language clears a value
                // set by an earlier pass.
                Table.nativeSetNull(tableNativePtr, columnInfo.languageIndex, rowIndex, false);
            }
        }
    }

    /**
     * Builds an unmanaged SyncStatus holding the same five values, and returns null when
     * realmObject is null or currentDepth exceeds maxDepth. The cache records the shallowest depth
     * at which each source was copied: a later visit at the same or greater depth returns that
     * copy, while a shallower one reuses it, lowers minDepth and copies the fields again. Example:
     * first copied at depth 2, then reached at depth 1, minDepth becomes 1 and the same instance
     * is refilled.
     */
    public static SyncStatus createDetachedCopy(SyncStatus realmObject, int currentDepth, int maxDepth, Map<w, CacheData<w>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<w> cachedObject = cache.get(realmObject);
        SyncStatus unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new SyncStatus();
            cache.put(realmObject, new RealmObjectProxy.CacheData<w>(currentDepth, unmanagedObject));
        } else {
            if (currentDepth >= cachedObject.minDepth) {
                return (SyncStatus)cachedObject.object;
            }
            unmanagedObject = (SyncStatus)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        final Realm realm = (Realm) ((RealmObjectProxy)realmObject).a().getRealm$realm();
        // Deep copy of syncId
        unmanagedObject.realmSet$syncId(((SyncStatus) realmObject).realmGet$syncId());
        // Deep copy of completedDate
        unmanagedObject.realmSet$completedDate(((SyncStatus) realmObject).realmGet$completedDate());
        // Deep copy of startDate
        unmanagedObject.realmSet$startDate(((SyncStatus) realmObject).realmGet$startDate());
        // Deep copy of page
        unmanagedObject.realmSet$page(((SyncStatus) realmObject).realmGet$page());
        // Deep copy of language
        unmanagedObject.realmSet$language(((SyncStatus) realmObject).realmGet$language());
        return unmanagedObject;
    }

    static SyncStatusProxy newProxyInstance(BaseRealm realm, io.realm.internal.n row) {
        // binds the new proxy to the given row through the shared object context
        final BaseRealm.e_2 objectContext = BaseRealm.n.get();
        // Column info is looked up through i0() for SyncStatus rather than passed in, with
        // accept-default false and an empty exclude list.
        objectContext.g(realm, row, realm.i0().f(SyncStatus.class), false, Collections.<String> emptyList());
        SyncStatusProxy obj = new SyncStatusProxy();
        // a() runs after construction, the same pairing that copyOrUpdate and
        // createOrUpdateUsingJsonObject keep inside finally.
        objectContext.a();
        return obj;
    }

    /**
     * Writes all five values of newObject, syncId included, through the builder, and X0 applies
     * them to the existing row. It returns realmObject, the proxy already bound to the matched
     * row.
     */
    static SyncStatus update(Realm realm, SyncStatusColumnInfo columnInfo, SyncStatus realmObject, SyncStatus newObject, Map<w, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        OsObjectBuilder builder = new OsObjectBuilder(realm.O0(SyncStatus.class), flags);
        builder.S0(columnInfo.syncIdIndex, newObject.realmGet$syncId());
        builder.J0(columnInfo.completedDateIndex, newObject.realmGet$completedDate());
        builder.J0(columnInfo.startDateIndex, newObject.realmGet$startDate());
        builder.I0(columnInfo.pageIndex, newObject.realmGet$page());
        builder.S0(columnInfo.languageIndex, newObject.realmGet$language());
        builder.X0();
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object yields the fixed text without reading any column.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Example output: SyncStatus =
        // proxy[{syncId:s1},{completedDate:5},{startDate:1},{page:2},{language:null}]; a null
        // string is printed as the word null.
        StringBuilder stringBuilder = new StringBuilder("SyncStatus = proxy[");
        stringBuilder.append("{syncId:");
        stringBuilder.append(realmGet$syncId() != null ? realmGet$syncId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{completedDate:");
        stringBuilder.append(realmGet$completedDate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{startDate:");
        stringBuilder.append(realmGet$startDate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{page:");
        stringBuilder.append(realmGet$page());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{language:");
        stringBuilder.append(realmGet$language() != null ? realmGet$language() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Mixes the b0() value, table name and object key with 17 and 31, and folds the key to an
        // int with (int)(k ^ (k >>> 32)). Example: both names null and key 5 give 31*17=527, then
        // 31*527=16337, then 31*16337+5=506452.
        String realmName = proxyState.getRealm$realm().b0();
        String tableName = proxyState.getRow$realm().getTable().u();
        long rowIndex = proxyState.getRow$realm().getObjectKey();
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies are equal only when their realms share the b0() value, the m0() result and
        // the version ID, and their rows share the table name and object key. hashCode uses a
        // subset of these, so equal proxies always hash alike.
        if (this == o) return true;
        // Comparing getClass means a plain SyncStatus or any other subclass never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        SyncStatusProxy aSyncStatus = (SyncStatusProxy)o;

        String path = proxyState.getRealm$realm().b0();
        String otherPath = aSyncStatus.proxyState.getRealm$realm().b0();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        if (proxyState.getRealm$realm().m0() != aSyncStatus.proxyState.getRealm$realm().m0()) return false;
        if (!proxyState.getRealm$realm().i_2.getVersionID().equals(aSyncStatus.proxyState.getRealm$realm().i_2.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().u();
        String otherTableName = aSyncStatus.proxyState.getRow$realm().getTable().u();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;
        if (proxyState.getRow$realm().getObjectKey() != aSyncStatus.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
