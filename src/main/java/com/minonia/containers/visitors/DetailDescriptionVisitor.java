/*
 * Empty interface that declares no methods; nothing implements members here.
 */
package com.minonia.containers.visitors;

public interface DetailDescriptionVisitor {
        
}
