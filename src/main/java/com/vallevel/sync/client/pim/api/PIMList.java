package com.vallevel.sync.client.pim.api;

import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * This class is the base interface for the supported types of lists.
 *
 * @see EventList
 * @see ToDoList
 */
public interface PIMList
{
    /** Supported mode for contact lists: Addressbook indexed by UID */
    public static final int MODE_ID                             = 0;

    /**
     * Supported mode for contact lists: Addressbook indexed by the index of a
     * field that identify the contact.
     */
    public static final int MODE_CONTACT                        = 1;

    /** Backward compatible representation of no category (VCard 2.1) */
    public static final String      UNCATEGORIZED               = "";

    /**
     * The PIMList identifier.
     *
     * @return the id of the list
     */
    int getDbId();
    /**
     * @return the grouping field or -1
     */
    int getGroupingField(int iGroupingId, IFields fieldMapper);

    /**
     * Returns the name of this <code>PIMList</code>.
     *
     * @return the name of this <code>PIMList</code>
     *
     */
    String getName();
    /**
     * Return the number of PIMItems in this <code>PIMList</code>.
     * 
     * @return an <code>int</code> indicating how many items are in this list
     */
    int count()
    throws PIMException;
    /**
     * Returns an enumeration listing all PIMItems of this
     * <CODE>PIMList</CODE>.
     *
     * @return an enumeration of PIMItems
     * @exception PIMException
     *                if this operation could not be completed.
     * @see PIMItem
     */
     Enumeration<PIMItem> items()
    throws PIMException;

    /**
     * Get the Grouped items of a Pim Item.
     *
     * @param pimItem
     *            the item whose grouped items are returned
     * @return an enumeration of PIMItems
     * @exception PIMException
     *                if this operation could not be completed.
     * @see PIMItem
     */
    Enumeration<PIMItem> items(PIMItem pimItem)
    throws PIMException;

    /**
     * Returns the item with the given sync id.
     */
    PIMItem getItem(TSyncId syncId, boolean truncate, IFields fields);

    /**
     * Gets whether the formatted name must not be reversed.
     */
    boolean getDontReverseFormattedName();
    /**
     * Sets whether the formatted name must not be reversed.
     */
    void setDontReverseFormattedName(boolean onOff);

    /**
     * Gets the parameters of this list.
     */
    Object getParameters();

    /**
     * Sets the group id of this list.
     *
     * @param groupId the group id
     */
    void setGroupId(String groupId);


    /**
     * Creates an <code>enumeration</code> of the sync ids of the items of this
     * <code>PIMList</code>.
     *
     * @param dataField the data field
     * @param fields the field mapper
     * @param matcher the filter applied to the records
     * @return an <code>enumeration</code> of sync ids
     * @exception PIMException
     *                if this operation could not be completed.
     */
    Enumeration<TSyncId> ids(int dataField, IFields fields, IPIMFilterRecord matcher)
    throws PIMException;

    /**
     * Creates an <CODE>enumeration</CODE> of <CODE>PIMItems</CODE>
     * starting with <CODE>startItemId</CODE>, from the <CODE>PIMList</CODE>.
     *
     * @param startItemId a string indicating the first id of interest
     * @return an <CODE>enumeration</CODE> of PIMItems
     * @exception PIMException
     *                if this operation could not be completed.
     * @see PIMItem
     */
    Enumeration<PIMItem> items(String startItemId)
    throws PIMException;

    /**
     * Returns the items of the given category.
     */
    Enumeration<PIMItem> itemsByCategory(String category)
    throws PIMException;

    /**
     * Close this <code>PIMList</code>.
     * 
     * @exception PIMException
     *                if the list could not be closed.
     */
    void close()
    throws PIMException;


    /**
     * Returns the fields supported by this <CODE>PIMList</CODE>.
     *
     * @return the supported fields.
     */
    int[] getSupportedFields();

    /**
     * Writes the state of this <CODE>PIMList</CODE> to the stream
     * so it can be resumed later.
     *
     * @param dos the output stream
     */
    void suspend(DataOutputStream dos);


    /**
     * Highest number of values the field can hold in this list.
     */
    int maxValues(int field);

    /**
     * Restores the state of this <CODE>PIMList</CODE> from the stream.
     *
     * @param dis the input stream
     *
     * @exception SyncException
     *                if this operation could not be completed
     */
    void resume(DataInputStream dis)
    throws SyncException;

    /**
     * Retrieves the displayable label of the field.
     */
    String getFieldLabel(int field);

    /**
     * Retrieves the displayable label of an array element of the field.
     */
    String getArrayElementLabel(int field, int arrayElement);

    /**
     * Retrieves the displayable label of the attribute.
     */
    String getAttributeLabel(int attribute);

    /**
     * Test a String Array field value for a particular element existence.
     *
     * @param field
     *            int the (Contact/Event) field to test.
     * @param arrayElement
     *            int the id of the element to test.
     * @return true if the element can be part of the composition if filled, false if the element is forbidden.
     */
    boolean isSupportedArrayElement(int field, int arrayElement);


    /**
     * Get supported array elements for this field.
     *
     * @param field
     *            int the (Contact/Event) field to test.
     * @return Array of integer if the field exist and have some attributes, null else.
     *
     */
    int[] getSupportedArrayElements(int field);

    /**
     * Test an attribute field value for a particular attribute existence
     *
     * @param field
     *            int the (Contact/Event) field to test.
     * @param attribute
     *            int the id of the attribute to test.
     * @return true if the attribute is supported, false else.
     */
    boolean isSupportedAttribute(int field, int attribute);


    /**
     * Get supported attributes for this field.
     *
     * @param field
     *            int the (Contact/Event) field to test.
     * @return Array of integer if the field exist and have some attributes, null else.
     *
     */
    int[] getSupportedAttributes(int field);

    /**
     * Tests whether the field is supported by this list.
     */
    boolean isSupportedField(int field);

    /**
     * Returns the type of the IField.
     *
     * @param field
     *            int the (Contact/Event) field to test.
     *
     * @return int field data type, -1 if the field is not supported.
     */
    int getFieldDataType(int field);

    
    /**
     * Returns the size of the String Array field.
     * 
     * @param field
     *            int the (Contact/Event) field.
     */
    int stringArraySize(int field);

    /**
     * Returns true if the field is a grouping field.
     *
     * @param field
     *            int the field to test
     */
    boolean isGroupingField(int field);

    /**
     * Get the categories of this list
     */
    String[] getCategories();

    /**
     * The flag controls whether members of the deleted category are deleted as well.
     */
    void deleteCategory(String category, boolean deletedGroupMembers);
    /**
     * True if the category exists in this list.
     */
    boolean isCategory(String category);
    /**
     * Adds the category to this list.
     */
    void addCategory(String category);
    /**
     * Renames a category from the old name to the new one.
     */
    void renameCategory(String oldCategory, String newCategory);

    /**
     * Highest number of categories this list allows.
     */
    int maxCategories();

    /**
     * This method removes the PIM item with the specified item ID from the PIM list.
     *
     * @param pimItemId the ID of the item to be removed
     */
    void delete(String pimItemId);

    /**
     * Told the time and value of a newly generated UID.
     */
    void onNewGeneratedUID(long time, String uid);

    /**
     * Maps an array position for the grouping field using the field mapper.
     */
    int groupingArrayPos(int iGroupingField, int arrayPos, IFields fields);

    /**
     * Start a grouping session
     *
     * @param modifiedItems the ids of the modified items
     */
    void batchModeStart(List<String> modifiedItems);
    /**
     * Collector that gathers the commands of the current batch session.
     */
    IBatchModeCollector getBatchModeCollector();

    /**
     * Finish a grouping session
     */
    IBatchModeCollector.BatchModeResult batchModeEnd();
    /**
     * Refreshes the stored hashcodes of updated items, using the mapping from sync items to their
     * ids.
     */
    void batchModeUpdateItemsHashcode(List<TBatchCmd> updated, Map<TSyncItem, TSyncId> convertedMap);
    
    /**
     * True if this list uses its own personal sync adapter.
     */
    boolean usePersonalSyncAdapter();
    /**
     * True if this list can be bound to a sync account.
     */
    boolean supportSyncAccount();
    /**
     * True if this list can detect which items were modified.
     */
    boolean supportDetectionModifications();

}
