// Stand-in for Realm Java's class io.realm.OrderedRealmCollectionSnapshot, kept in memory for the JVM build.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** The objects of a collection at the moment the snapshot was made; deleted objects stay in it (and are invalid). */
public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> implements RandomAccess {
    private final List<E> objects;

    OrderedRealmCollectionSnapshot(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
