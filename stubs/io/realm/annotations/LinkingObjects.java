// Stand-in for Realm Java's annotation io.realm.annotations.LinkingObjects, kept in memory for the JVM build.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A RealmResults field filled, on managed objects, with the objects of its element class whose field
 * {@link #value()} (a link or a RealmList) points at this object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
