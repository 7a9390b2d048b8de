package com.vallevel.sync.client.pim.api;

/**
 * The <code>ToDoList</code> interface represents a list of ToDo items. It
 * provides methods to enumerate the items stored in the list and manipulate
 * <code>ToDo</code>s.
 * 
 */
public interface ToDoList
    extends PIMList
{
    /**
     * <p>
     * Used to create an empty item attached to this PIM list.
     * </p>
     * <p>
     * The item returned by this method is a blank ToDo.
     * </p>
     * 
     * @return blank ToDo object attached to this ToDoList
     * 
     *
     */
    ToDo createToDo();


    /**
     * <p>
     * Imports a ToDo item into the PIM list. The item returned by the method
     * will represent the item in the data store (will have populated fields). If
     * the item was imported from another ToDoList, the
     * list-affiliation of the imported item will be changed to its new list.
     * </p>
     * 
     * @param toDo
     *            - the imported ToDo item
     * @return the ToDo item: as it exists in the PIM list
     *
     */
    ToDo importToDo(ToDo toDo);


    /**
     * <p>
     * Deletes the ToDo item from this ToDoList.
     * </p>
     * 
     * @param toDo
     *            the ToDo item to remove
     * @exception PIMException
     *                if the item could not be removed
     * 
     */
    void removeToDo(ToDo toDo)
        throws PIMException;

}
