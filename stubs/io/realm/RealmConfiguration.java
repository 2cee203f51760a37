// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. RealmConfiguration
// carries no settings here: the store is always in memory; it only has to be set as default.
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
