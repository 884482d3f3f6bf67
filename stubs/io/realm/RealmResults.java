// Stand-in for Realm Java's class io.realm.RealmResults, kept in memory for the JVM build.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Supplier;

/**
 * The live result of a query: every size() and get() runs the query again, so objects written or deleted
 * since show up at once. Iterators run over the result as it was when they were made, as Realm's do.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmStore store;
    private final Class<?> clazz;
    private final Supplier<List<E>> evaluator;

    RealmResults(RealmStore store, Class<?> clazz, Supplier<List<E>> evaluator) {
        this.store = store;
        this.clazz = clazz;
        this.evaluator = evaluator;
    }

    private List<E> current() {
        return evaluator.get();
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        return Collections.unmodifiableList(current()).listIterator(location);
    }

    /** False once the Realm has been deleted. */
    public boolean isValid() {
        return store == null || !store.deleted;
    }

    /** Always true: queries run synchronously. */
    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, clazz, this::current);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return where().sort(fieldNames, sortOrders).findAll();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        List<E> l = current();
        if (l.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return l.get(0);
    }

    public E first(E defaultValue) {
        List<E> l = current();
        return l.isEmpty() ? defaultValue : l.get(0);
    }

    public E last() {
        List<E> l = current();
        if (l.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return l.get(l.size() - 1);
    }

    public E last(E defaultValue) {
        List<E> l = current();
        return l.isEmpty() ? defaultValue : l.get(l.size() - 1);
    }

    /** Deletes every object of the results; false when there was none. */
    public boolean deleteAllFromRealm() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.checkWrite();
        List<E> l = current();
        store.delete(l);
        return !l.isEmpty();
    }

    /** Sets a boolean field on every object of the results. */
    public void setBoolean(String fieldName, boolean value) {
        if (store != null) {
            store.checkWrite();
        }
        for (E obj : current()) {
            Field f = RealmStore.meta(obj.getClass()).field(fieldName);
            RealmStore.set(f, obj, value);
        }
    }

    /** Sets a long field on every object of the results. */
    public void setLong(String fieldName, long value) {
        setAll(fieldName, value);
    }

    /** Sets an int field on every object of the results. */
    public void setInt(String fieldName, int value) {
        setAll(fieldName, value);
    }

    private void setAll(String fieldName, Object value) {
        if (store != null) {
            store.checkWrite();
        }
        for (E obj : current()) {
            RealmStore.set(RealmStore.meta(obj.getClass()).field(fieldName), obj, value);
        }
    }

    public Number sum(String fieldName) {
        return RealmQuery.sum(current(), clazz, fieldName);
    }

    public Number min(String fieldName) {
        return RealmQuery.extreme(current(), fieldName, -1);
    }

    public Number max(String fieldName) {
        return RealmQuery.extreme(current(), fieldName, 1);
    }
}
