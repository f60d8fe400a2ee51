/*
 * Marks a class as a table; name() gives the table name and is empty by default.
 */
package com.pelneren.ormdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface DBTable {
    public String name() default ""; 
}
