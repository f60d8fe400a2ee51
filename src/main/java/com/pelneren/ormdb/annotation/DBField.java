/*
 * Marks a field with column options: a custom column name, auto-increment, the schema version that
 * added the field, and whether it is the primary key.
 */
package com.pelneren.ormdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read these values while the program runs.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface DBField {
    /**
     * 自定义名称
     */
    public String name() default "";        

    /**
     * 是否是自增长字段
     */
    public boolean autoIncr() default false;
    
    /**
     * 属于哪一个版本添加的
     */
    public int dbVersion() default -1;
    
    /**
     * 是否是主键
     */
    public boolean id() default false;
}
