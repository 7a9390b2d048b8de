/*
 * Empty marker type passed as the holder to DescriptionItem's acceptVisitor methods.
 */
package com.minonia.containers;

public interface ContainersViewHolder {
}
