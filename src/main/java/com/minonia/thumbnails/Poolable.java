package com.minonia.thumbnails;

/**
 * Marks objects that are reused through an ObjectPoolFactory.
 */
interface Poolable<T> {
}
