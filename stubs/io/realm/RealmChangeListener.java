// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. RealmChangeListener is
// called with the changed results after a transaction is committed.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
