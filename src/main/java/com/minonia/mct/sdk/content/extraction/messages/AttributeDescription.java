package com.minonia.mct.sdk.content.extraction.messages;

/**
 * One provider column carried as a message attribute: the column (and attribute) name, its type,
 * the lowest client level that carries it, and a short key.
 */
public class AttributeDescription {

    public enum DBType {
        STRING, INT, LONG
    }

    /** Provider column name; also the attribute's name in messages and transfer files. */
    public final String name;
    public final String columnName;
    public final String attributeName;
    public final String internalName;
    public final DBType dbType;
    public final int minLevel;
    /** Short key given with the description. */
    public final String key;

    public AttributeDescription(String name, DBType dbType, int minLevel, String key) {
        this.name = name;
        this.columnName = name;
        this.attributeName = name;
        this.internalName = name;
        this.dbType = dbType;
        this.minLevel = minLevel;
        this.key = key;
    }
}
