// Part of an in-memory stand-in for Realm (io.realm) kept in stubs/. PrimaryKey marks the
// model field that Realm.createObject sets to the given key value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
