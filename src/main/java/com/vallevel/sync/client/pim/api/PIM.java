package com.vallevel.sync.client.pim.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * The <code>PIM</code> interface is used to provide a representation of a
 * device's PIM capabilities. It contains methods for accessing
 * <code>PIMList</code>s from the local device. These lists include Contacts,
 * Events, and Todos. The PIM also provides methods for manipulating
 * <code>PIMItem</code>s in serialized format.
 * </p>
 */
public abstract class PIM
{
    /**
     * <code>int</code> indicating access to the PIM information for read
     * operations only. This <code>int</code> is passed as an argument to
     * <code>openPIMList</code>.
     * 
     * @see #openPIMList(int, int)
     */
    public static final int READ_ONLY  = 1;

    /**
     * <code>int</code> indicating access to the PIM information for write
     * operations only. This <code>int</code> is passed as an argument to
     * <code>openPIMList</code>.
     * 
     * @see #openPIMList(int, int)
     */
    public static final int WRITE_ONLY = 2;

    /**
     * <code>int</code> indicating access to the PIM information for read and
     * write operations. This <code>int</code> is passed as an argument to
     * <code>openPIMList</code>.
     * 
     * @see #openPIMList(int, int)
     */
    public static final int READ_WRITE = 3;


    /**
     * Designates a <code>PIMList</code> of <code>Contact</code> s. This
     * <code>int</code> is passed as an argument to <code>listPIMLists</code> and
     * to <code> openPIMList</code>.
     * 
     * @see #listPIMLists(int)
     * @see #openPIMList(int,int)
     * @see #openPIMList(int,int,String)
     */
    public static final int CONTACT_LIST = 0;

    /**
     * Designates a <code>PIMList</code> of <code>Event</code> s. This
     * <code>int</code> is passed as an argument to <code>listPIMLists</code> and
     * to <code> openPIMList</code>.
     * 
     * @see #listPIMLists(int)
     * @see #openPIMList(int,int)
     * @see #openPIMList(int,int,String)
     */
    public static final int EVENT_LIST   = 1;
    
    /**
     * Designates a <code>PIMList</code> of <code>ToDo</code> s. This
     * <code>int</code> is passed as an argument to <code>listPIMLists</code> and
     * to <code> openPIMList</code>.
     * 
     * @see #listPIMLists(int)
     * @see #openPIMList(int,int)
     * @see #openPIMList(int,int,String)
     */
    public static final int TODO_LIST    = 2;

    /**
     * <p>
     * Initializes this PIM implementation.
     * </p>
     * 
     * @param prop
     *            Stores application specific properties.
     * @param callback
     *            a <code>Map</code> containing references between Android
     *            Contacts, Events and Todos and the associated <code>PIMItem</code>.
     * @param fields
     *            a <code>Map</code> containing the fields supported by the device.
     * @throws PIMException
     *             if the initialization fails.
     */
    public abstract void init(Properties prop, Map callback, Map fields)
        throws PIMException;

    /**
     * Returns all <code> PIMList</code> s that are available.
     * 
     * @param pimListType
     *            one of <code>CONTACT_LIST, EVENT_LIST, and TODO_LIST</code>
     *            indicating the type of <code>PIMList</code> to list
     * @return a <code>String[]</code> indicating the
     *         <code> PIMList</code> s that are available.
     * @see #CONTACT_LIST
     * @see #EVENT_LIST
     * @see #TODO_LIST
     */
    public abstract String[] listPIMLists(int pimListType);

    /**
     * <p>
     * Opens the default <code> PIMList</code> for reading and/or writing
     * depending on the parameter.
     * </p>
     * 
     * @param mode
     *            one of <code>READ_ONLY,WRITE_ONLY, or READ_WRITE</code>
     *            indicating the mode with which to open the
     *            <code>PIMList</code>.
     * @param pimListType one of <code>CONTACT_LIST, EVENT_LIST  or TODO_LIST</code>
     *            indicating the type of <code>PIMList</code> to open.
     * @return the <code>PIMList</code> opened for reading and/or writing.
     * @exception PIMException
     *                if the list could not be opened.
     * @see #CONTACT_LIST
     * @see #EVENT_LIST
     * @see #TODO_LIST
     * @see #READ_ONLY
     * @see #WRITE_ONLY
     * @see #READ_WRITE
     */
    public abstract PIMList openPIMList(int mode, int pimListType)
        throws PIMException;


    /**
     * <p>
     * Opens the named <code> PIMList</code>.
     * </p>
     * 
     * @param mode
     *            one of <code>READ_ONLY,WRITE_ONLY, or READ_WRITE</code>
     *            indicating the mode with which to open the
     *            <code>PIMList</code>.
     * @param pimListType
     *            one of <code>CONTACT_LIST, EVENT_LIST  or TODO_LIST</code> to
     *            indicate the type of <code>PIMList</code> to open.
     * @param name
     *            <code>String</code> specifying the <code>PIMList</code> name to open
     * @return the <code>PIMList</code> opened for reading, for writing or for
     *         reading and writing.
     * @exception PIMException
     *                if the list could not be opened.
     * @see #CONTACT_LIST
     * @see #EVENT_LIST
     * @see #TODO_LIST
     * @see #READ_ONLY
     * @see #WRITE_ONLY
     * @see #READ_WRITE
     */
    public abstract PIMList openPIMList(int mode, int pimListType, String name)
        throws PIMException;

    /**
     * <p>
     * Returns a <code>String</code> array containing the supported serial
     * formats for the given list type.
     * </p>
     * 
     * @param pimListType
     *            indicating the type of <code>PIMList</code> for which to get
     *            the serial formats. One of <code>CONTACT_LIST, EVENT_LIST  or TODO_LIST</code>
     * @return <code>String</code> array containing
     *         the supported formats
     * @see #CONTACT_LIST
     * @see #EVENT_LIST
     * @see #TODO_LIST
     */
    public abstract String[] supportedSerialFormats(int pimListType);

    /**
     * <p>
     * Creates PIMItems by parsing the <code>InputStream</code> according
     * to the specified encoding. This method is called to turn serial data
     * into PIMItems.
     * </p>
     * 
     *  
     * @param is
     *            <code>InputStream</code> on which to read serialized
     *            data.
     * @param encoding String the encoding.
     * @return the PIMItems read from the stream.
     * @exception PIMException
     *                if this method encounters an error parsing <code>is</code>.
     * @throws UnsupportedEncodingException
     *             if the encoding is not supported
     */
    public abstract PIMItem[] fromSerialFormat(InputStream is, String encoding)
        throws PIMException, UnsupportedEncodingException;

    /**
     * <p>
     * Serializes a <code>PIMItem</code> to the specified <code>OutputStream</code>
     * according to the specified format.
     * </p>
     * 
     * @param pimItem the item to serialize
     * @param outs the outputStream
     * @param charset String the charset.
     * @param format String the format.
     * @exception PIMException
     *                if this method encounters an error writing <code>outs</code>.
     * @throws UnsupportedEncodingException
     *             if the charset is not supported
     */
    public abstract void toSerialFormat(PIMItem pimItem, OutputStream outs, String charset, String format)
        throws PIMException, UnsupportedEncodingException;
    

}
