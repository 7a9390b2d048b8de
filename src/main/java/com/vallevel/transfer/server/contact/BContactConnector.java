/*
 * Contact data connector that plugs contact-specific behaviour into the BPimConnector sync flow,
 * encoding items as text/x-vcard version 2.1. initConnector must run first: it builds the
 * BContactList from the account controller passed under key "AC", records whether fields 105 and
 * 106 are supported, and sets capability flags that getDisplayName, createItem and itemStatus then
 * rely on. Item status reports are turned into acknowledgements or personal deletes on the list,
 * and several hooks return fixed values.
 */
package com.vallevel.transfer.server.contact;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactObjectEncoder;
import com.vallevel.sync.client.engine.engineclient.IDataConnector.ConflictRules;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class BContactConnector extends BPimConnector {

    /**
     * Both flags are filled by initConnector from _pimList.isSupportedField, 106 for this one and
     * 105 for the next, and steer getDisplayName.
     */
    protected boolean _supportName;
    protected boolean _supportFormattedName;
    private AccountController _accountController;

    /**
     * Constructor
     */
    public BContactConnector()
    {
        super();
        _clientDbName = BConnectorFactory.getDbPath( 2 );
        _encodingContentType = "text/x-vcard";
        _encodingVersion = "2.1";
    }

    /**
     * Init the Data Connector, its contact list and its capabilities.
     * 
     * @param _ctx
     *        : Application context
     * @param storage
     *        : storage
     * @param params
     *        : parameters
     * @param source
     *        : objects, among them the account controller
     * @throws IOException
     *         : an error occurred
     */
    @Override
    public void initConnector( Context _ctx, int storage, Map<String, String> params,
            Map<String, Object> source ) throws IOException
    {
        super.initConnector( _ctx, storage, params, source );
        // The cast throws ClassCastException if the "AC" entry holds another type; a missing entry
        // gives null, which is passed on to BContactList.
        _accountController = ( AccountController )source.get( "AC" );
        _pimList = new BContactList( _accountController, storage, _ctx, params, _ListIAdditionalPIM );
        _supportFormattedName = _pimList.isSupportedField( 105 );
        _supportName = _pimList.isSupportedField( 106 );
        // Without the additional PIM object, FieldLevel and SupportStreamHash keep whatever values
        // they had; otherwise both take option 1411 with default 0.
        if ( _ListIAdditionalPIM != null )
        {
            getCapabilities().FieldLevel = _ListIAdditionalPIM.getOption( 1411, 0 );
            getCapabilities().SupportStreamHash = _ListIAdditionalPIM.getOption( 1411, 0 );
        }
        getCapabilities().SupportSyncAccount = _pimList.supportSyncAccount();
    }
    
    /**
     * Delegates to the list's usePersonalSyncAdapter, so _pimList must already have been built by
     * initConnector.
     */
    @Override
    public boolean useNatifSyncAdapter(){
    	return _pimList.usePersonalSyncAdapter();
    }

    // ---------------------------------------------------------------------------
    @Override
    protected PIMItem createItem()
    {
        // The cast relies on _pimList being the BContactList assigned in initConnector.
        return ( ( BContactList )_pimList ).createContact();
    }

    // ---------------------------------------------------------------------------
    @Override
    protected String getDisplayName( PIMItem item )
    {
        // Field 105 wins when supported and non-null; otherwise the name comes from elements 0 and
        // 1 of field 106 joined by a space, e.g. {"Doe", "John"} gives "Doe John" and {null,
        // "John"} gives "John". If neither yields text, or a field access throws one of the caught
        // exceptions, the value built so far, possibly null, is returned.
        String formattedName = null;
        Contact contact = ( Contact )item;
        try
        {
            if ( _supportFormattedName )
            {
                try
                {
                    formattedName = contact.getString( 105, 0 );
                    if ( formattedName != null )
                    {
                        return formattedName;
                    }
                }
                catch ( IndexOutOfBoundsException e )
                {
                    // if there is no formatted, we build it.
                    Log.e( CoreConfig.logTag, "SYNC - getDisplayName() - No Formatted name, we build it", e );
                    formattedName = null;
                }
            }
            if ( _supportName )
            {
                String[] names = contact.getStringArray( 106, 0 );
                // formattedName is still null here, since a non-null field 105 value has already
                // returned, so a null array yields null.
                if ( names == null )
                {
                    return formattedName;
                }
                if ( ( names.length > 0 ) && names[0] != null )
                {
                    formattedName = names[0];
                }
                if ( ( names.length > 1 ) && names[1] != null )
                {
                    if ( formattedName != null )
                    {
                        formattedName += " "; //$NON-NLS-1$
                        formattedName += names[1];
                    }
                    else
                    {
                        formattedName = names[1];
                    }
                }
                if ( CoreConfig.DEBUG )
                {
                    Log.d( CoreConfig.logTag, "SYNC - getDisplayName() - " + formattedName );
                }
            }
        }
        catch ( IllegalArgumentException e )
        {
            Log.e( CoreConfig.logTag, "getDisplayName ", e );
        }
        catch ( IndexOutOfBoundsException e )
        {
            Log.e( CoreConfig.logTag, "getDisplayName ", e );
        }
        catch ( UnsupportedFieldException e )
        {
            Log.e( CoreConfig.logTag, "getDisplayName ", e );
        }
        return formattedName;
    }

    // ---------------------------------------------------------------------------
    @Override
    protected void initEncoder() {
        // Built once and then reused, taking the list, XML parameters and options as they stand at
        // that moment.
        if ( _pimObjectEncoder == null )
        {
            _pimObjectEncoder = new BContactObjectEncoder( _encodingVersion, _pimList, _xmlStrParam, _ListIAdditionalPIM, false );
        }
    }

    // ---------------------------------------------------------------------------
    @Override
    protected PIMItem convertItemAfterDecode( int transactionType, PIMItem itemSync )
            throws SyncException
    {
        // Nothing to do here for contact
        return itemSync;
    }

    // ---------------------------------------------------------------------------
    @Override
    protected String getExtendedFieldValue( PIMItem item, int fieldId )
    {
        return null;
    }

    // ---------------------------------------------------------------------------
    @Override
    public int getAttributes( PIMItem item, int field, int index )
    {
        int attr = super.getAttributes( item, field, index );
        // For field 114, bit 0x80 (the same value as 128) is cleared when present and the encoder
        // allows attribute 128, e.g. 0x81 becomes 0x01; other fields pass through unchanged.
        // _pimObjectEncoder must already be set, as initEncoder does.
        if ( ( field == 114 ) && ( ( attr & 0x80 ) > 0 )
                && _pimObjectEncoder.isAttributeAllowed( field, 128 ) )
        {
            attr = attr & ( ~0x80 );
        }
        return attr;
    }

    // ---------------------------------------------------------------------------
    @Override
    protected long getHashCode( PIMItem item, boolean isStreaming )
    {
        // Streaming hashing returns the fixed value -1; otherwise the item's own hashCode is
        // widened to long.
        if ( isStreaming )
        {
            return -1;
        }
        else
        {
            return item.hashCode();
        }
    }

    // ---------------------------------------------------------------------------
    @Override
    public void itemStatus( TSyncId syncId, String itemData, int status )
    {
        if ( CoreConfig.DEBUG )
        {
            Log.d( CoreConfig.logTag, "SYNC - BContactConnector.itemStatus  - Item id : " + syncId._id + " with status "
                    + status );
        }
        // Status 213 is ignored entirely unless the connector supports truncated items.
        if ( ( status != 213 )
                || getCapabilities().SupportTruncatedItem )
        {
            // Items in state 1 or 2 are acknowledged unless the status is 420; state 3 items go to
            // deleteIfPersonal for any status below 500, 420 included. E.g. state 1 with 200
            // acknowledges, state 1 with 420 does neither, and state 3 with 420 deletes if
            // personal.
            if ( ( status != 420 ) && ( ( syncId._state == 1 ) || ( syncId._state == 2 ) ) )
            {
                ( ( BContactList )_pimList ).acknowledgeContact( syncId._id );
            }
            else if ( ( syncId._state == 3 ) && ( status < 500 ) )
            {
                ( ( BContactList )_pimList ).deleteIfPersonal( syncId._id );
            }

            // Notification happens for every status that passed the 213 check, whichever list
            // action ran.
            if ( _ListIAdditionalPIM != null ) {
                // notify the status
                _ListIAdditionalPIM.notifyItemStatus( syncId, status );
            }
        }
    }

    /**
     * Returns the list's generated UIDs keyed by long, read straight from the BContactList built
     * in initConnector.
     */
    public LongSparseArray< String > getNewContactsUIDs()
    {
        return ( ( BContactList )_pimList ).getGeneratedUids();
    }

    /**
     * Returns null for every item and rule set without inspecting either.
     */
    @Override
    public TSyncItem compareAndUpdate( TSyncItem syncItem, ConflictRules confictRules)
            throws SyncException
    {
        // No need yet for contact
        return null;
    }

    /**
     * Returns false for every list without touching it.
     */
    @Override
    public boolean manageSoftDelete( ArrayList< TSyncId > arrayList )
    {
        // Nothing to do specifically for contact
        return false;
    }
}
