// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. RealmObject is the
// base class of model classes; an object can remove itself from the in-memory store.
package io.realm;

public abstract class RealmObject {
    public void deleteFromRealm() {
        Realm.STORE.removeIf(object -> object == this);
    }
}
