// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/, because the real
// Realm ships only Android-built native code. Realm holds the one shared in-memory store
// of objects for the life of the process and tells change listeners about each commit.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Realm {
    static final List<RealmObject> STORE = new ArrayList<>();
    static final List<RealmResults<?>> WATCHED = new ArrayList<>();
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static void init(Context context) {
        STORE.clear();
        WATCHED.clear();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        for (RealmResults<?> results : new ArrayList<>(WATCHED)) {
            results.notifyListeners();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = newObject(clazz);
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    field.set(object, toKeyType(field.getType(), primaryKeyValue));
                }
            }
            STORE.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Plain copies of the given objects, holding their field values, outside the store. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            try {
                E copy = (E) newObject(object.getClass());
                for (Field field : object.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    field.set(copy, field.get(object));
                }
                copies.add(copy);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
            }
        }
        return copies;
    }

    public void close() {
    }

    private static <E> E newObject(Class<E> clazz) throws ReflectiveOperationException {
        Constructor<E> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object toKeyType(Class<?> type, Object value) {
        if (value instanceof String) {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf((String) value);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf((String) value);
            }
        }
        return value;
    }
}
