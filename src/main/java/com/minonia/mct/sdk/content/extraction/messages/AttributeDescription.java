package com.minonia.mct.sdk.content.extraction.messages;

/**
 * One provider column carried as a message attribute: the column, its type, the lowest client
 * level that carries it, and the key that names the attribute in messages and transfer files (the
 * call stores' short keys, "a" for a call's type, as the iPhone backup's messages also write them).
 */
public class AttributeDescription {

    public enum DBType {
        STRING, INT, LONG
    }

    /** The attribute's name in messages and transfer files: its key. */
    public final String name;
    /** Provider column name. */
    public final String columnName;
    public final String attributeName;
    public final String internalName;
    public final DBType dbType;
    public final int minLevel;
    /** Key of the attribute in messages and transfer files. */
    public final String key;

    public AttributeDescription(String columnName, DBType dbType, int minLevel, String key) {
        this.name = key;
        this.columnName = columnName;
        this.attributeName = key;
        this.internalName = key;
        this.dbType = dbType;
        this.minLevel = minLevel;
        this.key = key;
    }
}
