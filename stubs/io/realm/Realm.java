// Stand-in for Realm Java's class io.realm.Realm, kept in memory for the JVM build.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Realm opened on one configuration. The data lives in memory per configuration name and is shared by every
 * instance and thread; as in Realm, getInstance returns one reference-counted instance per thread and name, and
 * a write transaction belongs to the thread that began it.
 */
public class Realm implements Closeable {
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private int references;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** A work unit run inside a write transaction. */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Opening and closing

    /** Sets the default configuration to "default.realm" the first time. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /** This thread's instance for the configuration's name, opened once more. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.getRealmFileName());
        if (realm == null) {
            realm = new Realm(configuration, RealmStore.of(configuration.getRealmFileName()));
            open.put(configuration.getRealmFileName(), realm);
        }
        realm.references++;
        synchronized (realm.store) {
            realm.store.openCount++;
        }
        return realm;
    }

    /** This thread's open instance on the store, for RealmObject.getRealm. */
    static Realm openInstance(RealmStore store) {
        Realm realm = OPEN.get().get(store.name);
        if (realm == null || realm.store != store) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        return realm;
    }

    /** Empties the data of the configuration's name; not allowed while an instance on it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore.deleteStore(configuration.getRealmFileName());
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** Closes one reference; the last close ends an open transaction by cancelling it. */
    @Override
    public void close() {
        if (references <= 0) {
            return;
        }
        references--;
        synchronized (store) {
            store.openCount--;
        }
        if (references == 0) {
            if (store.inTransaction()) {
                store.cancel();
            }
            OPEN.get().remove(configuration.getRealmFileName(), this);
        }
    }

    public boolean isClosed() {
        return references <= 0;
    }

    private void checkIfValid() {
        if (references <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** Nothing to do: every instance sees the latest data. */
    public void refresh() {
        checkIfValid();
        if (store.inTransaction()) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    public boolean isEmpty() {
        checkIfValid();
        return store.isEmpty();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Queries

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        RealmStore.meta(clazz);
        return new RealmQuery<>(store, clazz, () -> store.table(clazz));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Transactions

    /** Throws IllegalStateException if this thread is already in a write transaction. */
    public void beginTransaction() {
        checkIfValid();
        store.begin();
    }

    public void commitTransaction() {
        checkIfValid();
        store.commit();
    }

    /** Rolls back every change made since beginTransaction. */
    public void cancelTransaction() {
        checkIfValid();
        store.cancel();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return store.inTransaction();
    }

    /** Runs the transaction and commits it, or cancels it and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (store.inTransaction()) {
                store.cancel();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction on an instance of its own, then posts OnSuccess or OnError to the main looper (with
     * no OnError a failure is rethrown there). When this thread is inside a write transaction the whole work
     * is posted, so that it runs after that transaction, as Realm's background write would.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Runnable work = () -> {
            Throwable failure = null;
            Realm realm = getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable t) {
                failure = t;
            } finally {
                realm.close();
            }
            Throwable error = failure;
            if (error == null) {
                if (onSuccess != null) postToMainLooper(onSuccess::onSuccess);
            } else if (onError != null) {
                postToMainLooper(() -> onError.onError(error));
            } else {
                postToMainLooper(() -> {
                    throw new RealmException("Async transaction failed", error);
                });
            }
        };
        if (store.inTransaction()) {
            postToMainLooper(work);
        } else {
            work.run();
        }
    }

    private static void postToMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Writing

    private <E> E copy(E object, boolean update) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkWrite();
        if (update && RealmStore.meta(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copy(object, update, new IdentityHashMap<>());
    }

    /** Stores a copy of the object (and of what it links to) and returns the managed copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copy(o, false));
        return out;
    }

    /** As copyToRealm, but an object whose primary key is stored already overwrites the stored one. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copy(o, true));
        return out;
    }

    public void insert(RealmModel object) {
        copy(object, false);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel o : objects) copy(o, false);
    }

    public void insertOrUpdate(RealmModel object) {
        copy(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel o : objects) copy(o, true);
    }

    /** An unmanaged deep copy of a managed object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        if (RealmStore.storeOf(realmObject) == null || !RealmStore.isValidObject(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return RealmStore.detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> out = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (E o : realmObjects) {
            if (RealmStore.storeOf(o) == null || !RealmStore.isValidObject(o)) {
                throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
            }
            out.add(RealmStore.detach(o, done));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        return (E) store.create(clazz, null, false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfValid();
        return (E) store.create(clazz, primaryKeyValue, true);
    }

    private void checkJsonImport(Class<?> clazz) {
        checkIfValid();
        store.checkWrite();
        if (RealmStore.meta(clazz).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
    }

    /** Creates or updates (by primary key) one object per element; a null array does nothing. */
    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        if (clazz == null || json == null) {
            return;
        }
        checkJsonImport(clazz);
        for (JsonElement e : JsonParser.parseString(json.toString()).getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw new RealmException("Could not map Json: array element is not an object: " + e);
            }
            store.fromJson(clazz, e.getAsJsonObject());
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        if (clazz == null || json == null) {
            return null;
        }
        checkJsonImport(clazz);
        return (E) store.fromJson(clazz, JsonParser.parseString(json.toString()).getAsJsonObject());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        store.checkWrite();
        RealmStore.meta(clazz);
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        checkIfValid();
        store.checkWrite();
        store.deleteAll();
    }
}
