/*
 * Adapts the device's contact store to the sync engine on top of BPimConnector, with text/x-vcard
 * 2.1 as the item encoding. initConnector builds a BContactList into _pimList and sets
 * capabilities from it, so it must run before the methods here that cast and use that list. Most
 * item-level work is forwarded to the list: creating contacts, acknowledging or deleting after a
 * server status, and reading the UIDs generated for new contacts. The contact encoder is created
 * lazily by initEncoder and is read by getAttributes.
 */
package com.vallevel.transfer.client.contact;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactObjectEncoder;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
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
    public BContactConnector()
    {       
        _clientDbName = BConnectorFactory.getDbPath(2);
        _encodingContentType = "text/x-vcard";
        _encodingVersion = "2.1";
    }
    
    @Override
    public void initConnector(Context cx, int id, Map<String, String> xmlStrParam, Map<String, Object> ListIAdditionalPIM) throws IOException
    {
        super.initConnector(cx, id, xmlStrParam, ListIAdditionalPIM);
        _pimList = new BContactList(id, cx, xmlStrParam, _ListIAdditionalPIM);
        if (_ListIAdditionalPIM != null) {
        	// Field level and stream hash support depend on the additional PIM list
        	getCapabilities().FieldLevel = _ListIAdditionalPIM.isSupported(1411, 0);
        	getCapabilities().SupportStreamHash = _ListIAdditionalPIM.isSupported(1411, 0);
        }
        // The flag is copied once at init time; a later change in the list does not reach the
        // capabilities.
        getCapabilities().SupportSyncAccount = ((BContactList) _pimList).supportSyncAccount();
    }
    
    @Override
    public boolean useNatifSyncAdapter() {
    	// Whether the personal sync adapter is in use is decided by the list alone.
    	return ((BContactList)_pimList).usePersonalSyncAdapter();
    }
   

    
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> syncIds) {
		return false;
	}

	@Override
    protected PIMItem createItem() {
        // The list returns null if BContact construction fails, so callers may receive null here.
        return ((BContactList) _pimList).createContact();
    }
    
    @Override
    protected String getDisplayName(PIMItem record)
    {
        String ret = null;
        
        // Only Contact records are accepted; any other PIMItem causes a ClassCastException, which
        // is not caught.
        Contact contactInfo = (Contact) record;
        try {
            // Any of the three caught exceptions leaves ret null, so the caller receives null
            // instead of a name.
            ret = contactInfo.getString(105, 0);
        } catch (IndexOutOfBoundsException e) {
            Log.e(CoreConfig.logTag, "SYNC - getDisplayName() - No Formatted name, we build it", e);
        } catch (IllegalArgumentException e) {
            Log.e(CoreConfig.logTag, "", e);
        } catch (UnsupportedFieldException e) {
            Log.e(CoreConfig.logTag, "", e);
        }
        
        return ret;
    }

	@Override
    protected void initEncoder()
    {
        // The encoder is built once; later calls keep it even if the list or parameters change.
        if (_pimObjectEncoder == null) {
            _pimObjectEncoder = new BContactObjectEncoder(_encodingVersion, _pimList, _xmlStrParam, _ListIAdditionalPIM, false);
        }
    }
    
    @Override
    protected PIMItem convertItemAfterDecode(int cmdId, PIMItem item) throws SyncException
    {
        // Decoded items pass through unchanged.
        return item;
    }
    
    
	@Override
	protected String getExtendedFieldValue(PIMItem item, int field) {
		return null;
	}
   
    @Override
	public int getAttributes(PIMItem item, int field, int index) {
    	int attr= super.getAttributes(item,field, index);
    	// Short-circuit evaluation means the encoder is only asked when the field is 114 and bit
    	// 0x80 is set. For example, attr 0x88 on field 114 with attribute 128 allowed returns
    	// 0x08; on any other field it stays 0x88.
    	if((field == 114)&&((attr&0x80) >0 ) &&(_pimObjectEncoder.isAttributeAllowed(field, 128)))
				return attr&~0x80;
    	 return attr;
	}

	@Override
    protected long getHashCode(PIMItem pimItem, boolean is_delete) {
       // Deleted items all share the hash -1; otherwise the item's own hashCode is used.
       if(is_delete)
           return -1;
       else
           return pimItem.hashCode();
    }

    
    @Override
    public void itemStatus(TSyncId syncId, String SInfoiPhone, int status)
    {
        if(CoreConfig.DEBUG)
            Log.d(CoreConfig.logTag, "SYNC - BContactConnector.itemStatus  - Item id : " + syncId._id + " with status " + status);
        
        // Returning here for status 213 skips both the list update and the additional PIM
        // notification below.
        if (status == 213 && !getCapabilities().SupportTruncatedItem) {
        	return;
        }
        
        // With state 1 or 2 every status except 420 acknowledges the contact. State 3 with a
        // status below 500, such as 200, deletes it. State 1 with 420 matches neither branch. Both
        // list calls act only when the personal sync adapter is in use.
        if (status != 420 && (syncId._state == 1 || syncId._state == 2 ))
        {
            // Item is correctly received and understood, acknowledge the contact
            ((BContactList) _pimList).acknowledgeContact(syncId._id);
        }
        else if (syncId._state == 3 && status < 500)
        {
            ((BContactList) _pimList).deleteIfSyncAdapter(syncId._id);
        }
        // The additional PIM list hears every status that passed the 213 check, whichever branch
        // ran.
        if (_ListIAdditionalPIM != null) {
            _ListIAdditionalPIM.itemStatus2(syncId, status);
        }
    }
    
    /**
     * @return a map of newly-generated UIDs, keyed by contact id
     * 
     */
    public LongSparseArray<String> getNewContactsUIDs() {
		// The list's own map is returned, not a copy, and it is never null.
		LongSparseArray<String> uids = ((BContactList) _pimList).getGeneratedUids();
        return uids;
    }

	@Override
	public TSyncItem compareAndUpdate(TSyncItem syncItem,
			IDataConnector.ConflictRules conflictRule) throws SyncException {
		// this contact connector does not support compareAndUpdate functionality.
		return null;
	}


}
