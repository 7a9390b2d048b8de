/*
 * Singly linked list that adds at the head and holds each value at most once, comparing by
 * reference (==) rather than equals. Removing a value marks its item as removed and unlinks it.
 * The item keeps its own next link, so a caller still holding it can move on with nextActive,
 * which skips removed items. getFirst likewise returns the first item not marked removed.
 */
package com.bridato.syncdrive.android.model.util;

public class ExclusiveList<T> {

    public class Item {

        final ExclusiveList owner;

        ExclusiveList.Item next;

        T value;

        /**
         * Set by remove so a caller holding this item can tell it has left the list.
         */
        boolean removed;

        Item(ExclusiveList parent, ExclusiveList.Item next, T value) {
            this.owner = parent;
            this.next = next;
            this.value = value;
            this.removed = false;
        }

        /**
         * A removed item keeps its next link, so moving on from it still reaches the rest of the
         * list; the result is null at the end.
         */
        public final ExclusiveList.Item nextActive() {
            ExclusiveList.Item result = this;
            do {
                result = result.next;
            } while (result != null && result.removed);
            return result;
        }

        public final T getValue() {
            return this.value;
        }
    }

    private ExclusiveList<T>.Item head = null;

    /**
     * Adds the value at the head of the list, unless an active item already holds it.
     *
     * @return the new item, or null if the value is already present
     */
    public final ExclusiveList<T>.Item add(T value) {
        for (ExclusiveList.Item current = this.head; current != null; current = current.next) {
            // Identity comparison: two distinct but equal objects, such as separately built equal
            // strings, can both be added.
            if (!current.removed && current.value == value) {
                return null;
            }
        }
        // After add(a) then add(b) the list runs b, a, so getFirst returns the latest value added.
        ExclusiveList<T>.Item item = new Item(this, this.head, value);
        this.head = item;
        return item;
    }

    public final ExclusiveList<T>.Item getFirst() {
        ExclusiveList.Item first = this.head;
        while (first != null) {
            if (!first.removed) {
                break;
            }
            first = first.next;
        }
        return first;
    }

    public final boolean remove(T value) {
        ExclusiveList.Item current = this.head;
        ExclusiveList.Item previous = null;
        while (current != null) {
            if (!current.removed && current.value == value) {
                // The flag is set before the item is unlinked, and the item's own next link is
                // left as it was, for callers still iterating from it.
                current.removed = true;
                if (previous != null) {
                    previous.next = current.next;
                } else {
                    this.head = current.next;
                }
                return true;
            }
            previous = current;
            current = current.next;
        }
        return false;
    }
}
