// Stand-in for Realm Java's class io.realm.RealmQuery, kept in memory for the JVM build.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Conditions over the objects of a class, a RealmList or a RealmResults. Field names may be paths through
 * links ("item.id"); through a list a condition holds when it holds for any element. and() binds tighter than
 * or(), not() negates the next condition or group. Sort and distinct apply in the order they are called.
 */
public class RealmQuery<E> {
    private final RealmStore store;
    private final Class<?> clazz;
    private final Supplier<List<E>> source;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<E>>> ordering = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(RealmStore store, Class<?> clazz, Supplier<List<E>> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group(false));
    }

    /** One level of parentheses: alternatives joined by or, each an and of conditions. */
    private static final class Group {
        final boolean negated;
        final List<Predicate<Object>> alternatives = new ArrayList<>();
        List<Predicate<Object>> current = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
        }

        void or() {
            alternatives.add(all(current));
            current = new ArrayList<>();
        }

        Predicate<Object> build() {
            List<Predicate<Object>> alts = new ArrayList<>(alternatives);
            alts.add(all(current));
            Predicate<Object> p = o -> {
                for (Predicate<Object> a : alts) {
                    if (a.test(o)) return true;
                }
                return false;
            };
            return negated ? p.negate() : p;
        }

        static Predicate<Object> all(List<Predicate<Object>> conditions) {
            List<Predicate<Object>> copy = new ArrayList<>(conditions);
            return o -> {
                for (Predicate<Object> c : copy) {
                    if (!c.test(o)) return false;
                }
                return true;
            };
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Field values

    private static void collect(Object obj, String[] path, int i, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        Object v = RealmStore.get(RealmStore.meta(obj.getClass()).field(path[i]), obj);
        if (i == path.length - 1) {
            out.add(v);
        } else if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) {
                collect(e, path, i + 1, out);
            }
        } else {
            collect(v, path, i + 1, out);
        }
    }

    static List<Object> values(Object obj, String[] path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, 0, out);
        return out;
    }

    static Object first(Object obj, String[] path) {
        List<Object> vs = values(obj, path);
        return vs.isEmpty() ? null : vs.get(0);
    }

    static String[] path(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Non-empty field name required.");
        }
        return fieldName.split("\\.");
    }

    static boolean integral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String) {
            // equalsIgnoreCase folds case for all of Unicode, while Realm Java's Case.INSENSITIVE
            // matching only works for Latin-1 characters. So a non-Latin-1 pair such as a Greek
            // capital and small letter matches here but not in Realm Java.
            return caseSensitive ? a.equals(b) : ((String) a).equalsIgnoreCase((String) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a.equals(b);
    }

    private static boolean empty(Object v) {
        return (v instanceof String && ((String) v).isEmpty()) || (v instanceof Collection && ((Collection<?>) v).isEmpty())
                || (v instanceof byte[] && ((byte[]) v).length == 0);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Conditions

    private RealmQuery<E> any(String fieldName, Predicate<Object> test) {
        String[] path = path(fieldName);
        Predicate<Object> p = obj -> {
            for (Object v : values(obj, path)) {
                if (test.test(v)) return true;
            }
            return false;
        };
        if (negateNext) {
            p = p.negate();
            negateNext = false;
        }
        groups.peek().current.add(p);
        return this;
    }

    private RealmQuery<E> equal(String fieldName, Object value, Case casing) {
        boolean sensitive = casing != Case.INSENSITIVE;
        return any(fieldName, v -> same(v, value, sensitive));
    }

    private RealmQuery<E> notEqual(String fieldName, Object value, Case casing) {
        boolean sensitive = casing != Case.INSENSITIVE;
        return any(fieldName, v -> !same(v, value, sensitive));
    }

    private RealmQuery<E> oneOf(String fieldName, Object[] values, Case casing) {
        boolean sensitive = casing != Case.INSENSITIVE;
        Object[] options = values == null ? new Object[0] : values.clone();
        return any(fieldName, v -> {
            for (Object option : options) {
                if (same(v, option, sensitive)) return true;
            }
            return false;
        });
    }

    private RealmQuery<E> range(String fieldName, Object value, IntPredicate accept) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for field '" + fieldName + "'.");
        }
        return any(fieldName, v -> v != null && accept.test(compare(v, value)));
    }

    private RealmQuery<E> text(String fieldName, String value, Case casing, BiPredicate<String, String> test) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for field '" + fieldName + "'.");
        }
        boolean sensitive = casing != Case.INSENSITIVE;
        // The needle and each value are lowered with Locale.ROOT across all of Unicode. Realm
        // Java's case-insensitive contains, beginsWith and endsWith only fold Latin-1 characters,
        // so this stub can match strings that Realm Java would not.
        String needle = sensitive ? value : value.toLowerCase(Locale.ROOT);
        return any(fieldName, v -> v instanceof String
                && test.test(sensitive ? (String) v : ((String) v).toLowerCase(Locale.ROOT), needle));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return equal(fieldName, value, casing);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return equal(fieldName, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return notEqual(fieldName, value, casing);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return notEqual(fieldName, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return notEqual(fieldName, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return notEqual(fieldName, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return notEqual(fieldName, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return notEqual(fieldName, value, null);
    }

    /** Matches a value in the array; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        return oneOf(fieldName, values, casing);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return oneOf(fieldName, values, null);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return oneOf(fieldName, values, null);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return text(fieldName, value, Case.SENSITIVE, String::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return text(fieldName, value, Case.SENSITIVE, String::startsWith);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value) {
        return text(fieldName, value, Case.SENSITIVE, String::endsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::endsWith);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, c -> c <= 0);
    }

    private RealmQuery<E> within(String fieldName, Object from, Object to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Non-null bounds required for field '" + fieldName + "'.");
        }
        return any(fieldName, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return within(fieldName, from, to);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return within(fieldName, from, to);
    }

    public RealmQuery<E> between(String fieldName, double from, double to) {
        return within(fieldName, from, to);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return within(fieldName, from, to);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return any(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return any(fieldName, v -> v != null);
    }

    /** An empty string, list, back-link list or byte array; null is not empty. */
    public RealmQuery<E> isEmpty(String fieldName) {
        return any(fieldName, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return any(fieldName, v -> !empty(v));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Logic

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().or();
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Subgroup was not started (beginGroup).");
        }
        Predicate<Object> group = groups.pop().build();
        groups.peek().current.add(group);
        return this;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Order

    static Comparator<Object> comparator(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> result = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String[] path = path(fieldNames[i]);
            boolean ascending = sortOrders[i] != Sort.DESCENDING;
            Comparator<Object> one = (a, b) -> {
                Object x = first(a, path);
                Object y = first(b, path);
                int r = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : compare(x, y));
                return ascending ? r : -r;
            };
            result = result.thenComparing(one);
        }
        return result;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> c = comparator(fieldNames, sortOrders);
        ordering.add(list -> {
            List<E> sorted = new ArrayList<>(list);
            sorted.sort(c);
            return sorted;
        });
        return this;
    }

    /** Keeps the first object of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        String[] path = path(fieldName);
        ordering.add(list -> {
            Set<Object> seen = new HashSet<>();
            List<E> out = new ArrayList<>();
            for (E e : list) {
                if (seen.add(RealmStore.keyOf(first(e, path)))) {
                    out.add(e);
                }
            }
            return out;
        });
        return this;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Results

    /** Evaluates the query as it stands now, against the source as it is at each call. */
    private Supplier<List<E>> evaluator() {
        // Realm Java checks on every query call that the Realm is still open and used on the
        // thread that opened it, and throws IllegalStateException otherwise. This stub has no such
        // check: it only rejects a group that is still open.
        if (groups.size() > 1) {
            throw new UnsupportedOperationException("Missing an endGroup(): a subgroup was not closed.");
        }
        Predicate<Object> condition = groups.peek().build();
        List<UnaryOperator<List<E>>> ops = new ArrayList<>(ordering);
        Supplier<List<E>> from = source;
        return () -> {
            List<E> out = new ArrayList<>();
            for (E e : from.get()) {
                if (condition.test(e)) out.add(e);
            }
            for (UnaryOperator<List<E>> op : ops) {
                out = op.apply(out);
            }
            return out;
        };
    }

    /** Live results: the query runs again on each access. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, evaluator());
    }

    public E findFirst() {
        List<E> found = evaluator().get();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return evaluator().get().size();
    }

    public Number sum(String fieldName) {
        return sum(evaluator().get(), clazz, fieldName);
    }

    public Number min(String fieldName) {
        return extreme(evaluator().get(), fieldName, -1);
    }

    public Number max(String fieldName) {
        return extreme(evaluator().get(), fieldName, 1);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Aggregates, shared with RealmResults

    private static List<Number> numbers(List<?> objects, String fieldName) {
        String[] path = path(fieldName);
        List<Number> out = new ArrayList<>();
        for (Object o : objects) {
            Object v = first(o, path);
            // A non-number field is only rejected when a non-null value of it is actually met. So
            // sum, min or max over no matching objects, or over only nulls, returns without error.
            // Realm Java checks the field's type up front and throws IllegalArgumentException for
            // a field that is not int, float or double.
            if (v instanceof Number) {
                out.add((Number) v);
            } else if (v != null) {
                throw new IllegalArgumentException("Field '" + fieldName + "' is not a number field.");
            }
        }
        return out;
    }

    /** A Long for integer fields, a Double for floating point fields; 0 when nothing matches. */
    static Number sum(List<?> objects, Class<?> clazz, String fieldName) {
        List<Number> vs = numbers(objects, fieldName);
        boolean integer = vs.isEmpty() ? !isFloatingField(clazz, path(fieldName)) : integral(vs.get(0));
        if (integer) {
            long total = 0;
            for (Number n : vs) total += n.longValue();
            return total;
        }
        double total = 0;
        for (Number n : vs) total += n.doubleValue();
        return total;
    }

    /** The smallest (sign -1) or largest (sign 1) value, a Long for integer fields; null when nothing matches. */
    static Number extreme(List<?> objects, String fieldName, int sign) {
        Number best = null;
        for (Number n : numbers(objects, fieldName)) {
            if (best == null || compare(n, best) * sign > 0) best = n;
        }
        return best != null && integral(best) ? (Number) best.longValue() : best;
    }

    private static boolean isFloatingField(Class<?> clazz, String[] path) {
        Class<?> c = clazz;
        for (String name : path) {
            if (c == null || !RealmObject.class.isAssignableFrom(c)) {
                return false;
            }
            Field f = RealmStore.meta(c).field(name);
            c = Collection.class.isAssignableFrom(f.getType()) ? RealmStore.elementType(f) : f.getType();
        }
        return c == double.class || c == Double.class || c == float.class || c == Float.class;
    }
}
