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
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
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

    public void close() {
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
