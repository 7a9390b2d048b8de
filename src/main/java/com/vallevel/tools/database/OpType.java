/*
 * Operation kinds that add uses to decide how a set's id is derived.
 */
package com.vallevel.tools.database;

enum OpType {
    TYPE_INSERT,
    TYPE_UPDATE,
    TYPE_DELETE;
}
