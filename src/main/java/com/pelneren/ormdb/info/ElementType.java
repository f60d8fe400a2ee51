/*
 * Tells whether a column holds one value or a whole list.
 */
package com.pelneren.ormdb.info;

/**
 * 用于表示元素是单个元素还是一个集合
 */
public enum ElementType {
    TYPE_SINGLE,
    TYPE_LIST;
}
