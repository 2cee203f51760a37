// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. Sort is the order
// RealmQuery.sort uses; field values compare as Comparable, nulls first.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
