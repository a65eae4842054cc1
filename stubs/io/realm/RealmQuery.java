/* Stand-in for Realm's queries (see Realm.java): conditions on a model's fields, named as in Realm. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private Object value(Object object, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz, e);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(object -> Objects.equals(value(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        conditions.add(object -> ((Number) value(object, fieldName)).longValue() < value);
        return this;
    }

    /**
     * Builds a snapshot at call time, unlike Realm, whose results update live; conditions run only
     * here, so an unknown field name fails at this call rather than when it is added.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.class) {
            for (RealmObject object : Realm.store) {
                if (clazz.isInstance(object) && conditions.stream().allMatch(c -> c.test(object))) {
                    results.add(clazz.cast(object));
                }
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
