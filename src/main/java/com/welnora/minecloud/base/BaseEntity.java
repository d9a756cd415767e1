/*
 * Empty base class with no members; BaseJavaBean extends it.
 */
package com.welnora.minecloud.base;

public class BaseEntity {
}
