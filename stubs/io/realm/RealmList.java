// Stand-in for Realm Java's class io.realm.RealmList, kept in memory for the JVM build.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

/**
 * A list field of a model. Unmanaged it is a plain list. Managed (held by a stored object) it needs a write
 * transaction to change, copies model objects added to it into the Realm, and loses objects when they are
 * deleted. where() and sort() also run over an unmanaged list.
 */
public class RealmList<E> extends AbstractList<E> implements RandomAccess {
    final List<E> data = new ArrayList<>();
    /** The store of the object holding this list, null while unmanaged. */
    final RealmStore store;
    private final Class<?> elementType;

    public RealmList() {
        store = null;
        elementType = null;
    }

    @SafeVarargs
    public RealmList(E... objects) {
        this();
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        Collections.addAll(data, objects);
    }

    RealmList(RealmStore store, Class<?> elementType) {
        this.store = store;
        this.elementType = elementType;
    }

    @SuppressWarnings("unchecked")
    private E checkedForWrite(E element) {
        if (store == null) {
            return element;
        }
        store.checkWrite();
        return (E) store.forList(element);
    }

    @Override
    public E get(int location) {
        return data.get(location);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public void add(int location, E element) {
        E e = checkedForWrite(element);
        data.add(location, e);
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        return data.set(location, checkedForWrite(element));
    }

    @Override
    public E remove(int location) {
        if (store != null) {
            store.checkWrite();
        }
        modCount++;
        return data.remove(location);
    }

    @Override
    public void clear() {
        if (store != null) {
            store.checkWrite();
        }
        modCount++;
        data.clear();
    }

    /** Replaces the content without the checks of a caller's write (the store's own copies). */
    void resetTo(List<E> items) {
        modCount++;
        data.clear();
        data.addAll(items);
    }

    /** Drops deleted objects. */
    void removeAllOf(Set<Object> gone) {
        if (data.removeIf(gone::contains)) {
            modCount++;
        }
    }

    public boolean isManaged() {
        return store != null;
    }

    /** An unmanaged list is always valid; a managed one until its Realm is deleted. */
    public boolean isValid() {
        return store == null || !store.deleted;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, elementType, () -> new ArrayList<>(data));
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    /** Deletes every object of the list from the Realm, which also empties the list. */
    public boolean deleteAllFromRealm() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.checkWrite();
        if (data.isEmpty()) {
            return false;
        }
        store.delete(new ArrayList<>(data));
        resetTo(new ArrayList<>());
        return true;
    }

    /** A fixed copy of the list, which deleting its objects does not change. */
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(new ArrayList<>(data));
    }
}
