package com.vallevel.transfer.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.IContactImportListener;
import com.minonia.syncdrive.android.nab.vox.imports.BContactsImportController;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts import events into progress and completion callbacks and counts results per item.
 */
class ContactVcardImpl$ContactImportListener
    implements BContactsImportController.IImportEventListener
{

    @Override
    public final boolean onContactsImportEvent(int state, String displayName, long position, long total, int resultCode)
    { 
        Log.d(ContactVcardImpl.logPrefix, "onImportState, state = " + state);

        // With no listener, events are logged as errors and ignored, including the total.
        if(listener != null)
        	
        switch (state)
        {
        // State 0 records the total that is reported at completion.
        case 0: // '\0'
            totalToTransfer = total;
            break;

        case 1: // '\001'
        	// Position and total are narrowed to int for the progress callback.
        	listener.onProgress((int)position, (int) total);
            if(CoreConfig.DEBUG)
                Log.d(ContactVcardImpl.logPrefix, "onImportState SENDING_ITEMS : Total: " + total + " position: " + position + " display name: " + displayName);
            

            // -1 counts as transferred, -4 as partial, -5 as not transferred; -2, -3 and other
            // codes are not counted.
            switch (resultCode)
            {
            case -1:
                transferred = transferred + 1L;
                break;

            case -2: 
            	break;
                
            case -3: 
            	break;
            	
            case -4: 
            	partiallyTransferred = partiallyTransferred + 1L;
            	break;
                
            case -5: 
            	notTransferred = notTransferred + 1L;
            	break;
            }
            break;

        case 2: // '\002'
        	// Completion is signalled only when resultCode is -1; other end states send no
        	// callback.
        	if(resultCode == -1) {
        	
            // The map is filled but only used in the debug log; the listener gets no counts.
            Map infosMap = new HashMap();
            infosMap.put("items_total_to_transfer", Long.valueOf(totalToTransfer));
            infosMap.put("items_transferred", Long.valueOf(transferred));
            infosMap.put("items_partially_transferred", Long.valueOf(partiallyTransferred));
            infosMap.put("items_not_transferred", Long.valueOf(notTransferred));
            if(CoreConfig.DEBUG)
                Log.d(ContactVcardImpl.logPrefix, "onImportState SENDING_ITEMS : CONTACTS_TOTAL_TO_TRANSFER: " + totalToTransfer + " CONTACTS_TRANSFERRED: " + transferred + " CONTACTS_PARTIALLY_TRANSFERRED " + partiallyTransferred + " CONTACTS_NOT_TRANSFERRED: " + notTransferred);
              
        	listener.onFinished();
        	}
            break;
        }
        else
        Log.e(ContactVcardImpl.logPrefix, "onImportState invalid mContactsImportListener");
        // Always returns true, whatever the state.
        return true;
    }

    final ContactVcardImpl contactVcard;
    long totalToTransfer;
    long transferred;
    long partiallyTransferred;
    long notTransferred;

   IContactImportListener listener;
    

    public ContactVcardImpl$ContactImportListener(ContactVcardImpl contactvcardimpl, IContactImportListener importListener)
    {
        contactVcard = contactvcardimpl;
        totalToTransfer = 0L;
        transferred = 0L;
        partiallyTransferred = 0L;
        notTransferred = 0L;
         listener = importListener;
    }
    
    
}
