/*
 * Holds top-level extension and helper functions, published to Java as the KotlinUtilsKt class.
 * They cover image tinting, null-aware string checks, Realm query and transaction helpers, and
 * summing BigDecimal values.
 */
@file:JvmName("KotlinUtilsKt")

package com.aldatix.shared.utils

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.appcompat.widget.AppCompatImageView
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmModel
import java.math.BigDecimal

fun AppCompatImageView.applyTint(color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

/**
 * A null on either side gives false, so two null strings do not count as equal.
 */
fun String?.contentEqualsWith(seq2: String?): Boolean {
    return if (seq2 == null || this == null) {
        false
    } else {
        this.contentEquals(seq2)
    }
}

/**
 * An empty array returns the query unchanged. For values a and b the query gains the group (field
 * != a AND field != b).
 */
fun <T : RealmModel?> notIn(query: RealmQuery<T>, fieldName: String, array: Array<String?>): RealmQuery<T> {
    if (array.isEmpty()) {
        return query
    }

    var modifiedQuery = query.beginGroup()
    var isFirst = true

    // The field must differ from every value, so the conditions are joined with AND.
    array.forEach {
        if (!isFirst) {
            modifiedQuery = modifiedQuery.and()
        }

        modifiedQuery = modifiedQuery.notEqualTo(fieldName, it)
        isFirst = false
    }

    return modifiedQuery.endGroup()
}

/**
 * Both null and empty fall back, so "" safe "none" gives "none".
 */
infix fun String?.safe(string: String) = if (this.isNullOrEmpty()) string else this

fun <T> Iterable<T>.sumByDecimal(selector: (T) -> BigDecimal): BigDecimal {
    var sum: BigDecimal = BigDecimal.ZERO
    for (element in this) {
        sum = sum.add(selector(element))
    }

    return sum
}

/**
 * use closes the realm afterwards. The commit runs only if completion left the transaction open,
 * so a completion that commits or cancels on its own is not committed twice.
 */
fun Realm.useInTransaction(completion: (Realm) -> Unit) {
    use {
        it.beginTransaction()
        completion.invoke(it)
        if (it.isInTransaction) {
            it.commitTransaction()
        }
    }
}
