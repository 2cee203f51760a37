// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. RealmQuery filters the
// in-memory store by class and ANDed equalTo conditions, optionally sorted; fields are read
// by name with reflection from the model class's declared fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.add(object -> Objects.equals(read(object, field), value));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sortOrder) {
        Comparator<Comparable> values = sortOrder == Sort.ASCENDING
                ? Comparator.naturalOrder() : Comparator.reverseOrder();
        Function<E, Comparable> key = object -> (Comparable) read(object, field);
        order = Comparator.comparing(key, Comparator.nullsFirst(values));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> matches = run();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public long count() {
        return run().size();
    }

    List<E> run() {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : Realm.STORE) {
            if (object.getClass() == clazz && conditions.stream().allMatch(c -> c.test(clazz.cast(object)))) {
                matches.add(clazz.cast(object));
            }
        }
        if (order != null) {
            matches.sort(order);
        }
        return matches;
    }

    private Object read(E object, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + clazz.getName(), e);
        }
    }
}
