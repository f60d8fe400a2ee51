/*
 * Marks a field to be left out of the table, kept at runtime so reflection can see it.
 */
package com.pelneren.ormdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface DBIgnore {
}
