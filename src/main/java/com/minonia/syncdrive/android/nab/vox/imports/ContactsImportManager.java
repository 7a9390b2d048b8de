/*
 * Turns raw progress callbacks from a contacts import controller into ContactsImportState
 * notifications for registered observers, and starts an import run. startImport resets the per-run
 * tallies and picks the SIM controller or the regular one from the source accounts. It then calls
 * startQuery and, on success, invokeImport directly. The controller reports back through
 * onContactsImportEvent. That method builds a fresh details map per event, tallies each sent item
 * by its error code, and attaches the three tallies only to the finish event. The tallies are
 * plain fields that startImport and the callback both write, without synchronization.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.api.contactsimport.impl.ContactsImportObserverList;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each controller that startImport builds gets this manager as its listener, so all import
 * progress arrives through onContactsImportEvent.
 */
public class ContactsImportManager implements BContactsImportController.IImportEventListener
{
    
    // ============================================================================================
    // constants
    // ============================================================================================
    protected final static boolean debug = CoreConfig.DEBUG;
    

    // ============================================================================================
    // fields
    // ============================================================================================

    private Context context=null;

    
    // -- observers management
    private ContactsImportObserverList observers=null;
    
    private boolean started = false;
    /**
     * Set to false at the start of startImport and checked before the controller is queried.
     */
    private boolean cancelled = false;


    /**
     * Replaced on every startImport call, so it holds the controller of the latest run only.
     */
    private BContactsImportController.IContactsImportController controller = null;
    
    /**
     * Per-run tallies of SENDING_ITEMS events. They are zeroed at START_IMPORT and in startImport,
     * and are reported only with the finish event.
     */
    private long importedCount = 0;
    private long partiallyImportedCount = 0;
    private long notImportedCount = 0;
    
    
    // ============================================================================================
    // lifecycle
    // ============================================================================================
    /**
     * Creates a ContactsImportManager bound to the given context.
     *
     * @param context
     */
    public ContactsImportManager (final Context context)
    {
        super();
        if(debug) Log.v(CoreConfig.logTag, "ContactsImportManager - onCreate") ;
        // Kept for the controllers that startImport creates.
        this.context=context;
        // Created once per manager, so observers registered before or between runs stay registered
        // across imports.
        this.observers = new ContactsImportObserverList();
    }

        
          
    // ------------------------------------------------------------------------------------//
    // -- interface IImportEventListener
    // ------------------------------------------------------------------------------------//
    
    @Override
	public final boolean onContactsImportEvent(int type, String itemDisplayName, long itemPosition, long itemCount, int errorCode) 
    {
		// Never reassigned, so the method always returns true.
		boolean bOk = true;
		TContactsImportEvent event = new TContactsImportEvent(type, itemDisplayName,itemPosition, itemCount, errorCode);
		
        if(debug) Log.d(CoreConfig.logTag, "ContactsImportManager - onContactsImportEventReceived contactsImportState:" + event.type);

    	// A new map for each event, so keys never carry over from one event to the next. A
    	// SENDING_ITEMS event carries only the item name and position.
    	Map<ContactsImportStateKey, Object> details = new HashMap<ContactsImportStateKey, Object>();


		switch (event.type)
		{
			case 0: // START_IMPORT
			{
		           // Zeroed here as well as in startImport, so a run started directly by the
		           // controller still reports totals for that run only.
		           importedCount = 0;
	        	   partiallyImportedCount = 0;
	        	   notImportedCount = 0;

				ContactsImportRetCode errorcode = ContactsImportApiTools.getRetCode(event.errorCode);
				// When getRetCode returns null, no ERROR_CODE key is sent and observers see only
				// the item count.
				if (errorcode != null)
				{
		            details.put(ContactsImportStateKey.ERROR_CODE, errorcode);
		            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactsImportManager - onContactsImportEventReceived Event START_IMPORT _errorCode: " + errorcode);
		    	}
	            details.put(ContactsImportStateKey.ITEMS_COUNT, event.count);

				
				
				break;
			}
			case 1: // SENDING_ITEMS
			{

	            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactsImportManager - onContactsImportEventReceived Event SENDING_ITEMS ITEM_DISPLAY_NAME: " + event.displayName + " ,ITEM_POSITION: "+ event.position);

	            details.put(ContactsImportStateKey.ITEM_DISPLAY_NAME, event.displayName);
	            details.put(ContactsImportStateKey.ITEM_POSITION, event.position);
	            
	            
	            // Only codes -1, -5 and -4 are tallied, and any other code leaves all three
	            // counters unchanged. For example, the codes -1, -1, -4, -5 end with imported 2,
	            // partially imported 1 and not imported 1.
	            switch(event.errorCode)
	            {
	            	case -1:
	            	{
	            		importedCount++;
	            		break;
	            	}

	            	case -5:
	            	{
	            		notImportedCount++;
	            		break;
	            	}
	            		
	            	case -4:
	            	{
	            		partiallyImportedCount++;
	            		break;
	            	}
	            }
	            
	            
			 	
				break;
			}
			case 2: // import finished, report the totals
			{
				ContactsImportRetCode errorcode = ContactsImportApiTools.getRetCode(event.errorCode);
				if (errorcode != null)
				{
		            details.put(ContactsImportStateKey.ERROR_CODE, errorcode);
		            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactsImportManager - onContactsImportEventReceived Event START_IMPORT _errorCode: " + errorcode);
		    	}
	            details.put(ContactsImportStateKey.ITEM_POSITION, event.position);
	            details.put(ContactsImportStateKey.ITEMS_COUNT, event.count);

	            // The totals cover every SENDING_ITEMS event since the last reset. For example, 10
	            // sent items, 8 with -1 and 2 with -5, report 8, 0 and 2.
	            details.put(ContactsImportStateKey.ITEMS_IMPORTED, importedCount);
	            details.put(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED, partiallyImportedCount);
	            details.put(ContactsImportStateKey.ITEMS_NOT_IMPORTED, notImportedCount);

				break;
			}

		}	
		
		// When the type maps to no state, no observer is notified and the details just built are
		// dropped.
		ContactsImportState state = ContactsImportApiTools.getContactsImportState(event.type);
		if (state != null)
		{
			this.observers.notifyObservers(state, details);
		}
		return bOk;
	}
	
    // ============================================================================================
    // public methods
    // ============================================================================================
    
    // ------------------------------------------------------------------------------------//
    // -- observers management
    // ------------------------------------------------------------------------------------//

    public final void registerObserver(final ContactsImportObserver observer)
    {
        // Adds to the list that every later event is broadcast to.
        this.observers.addObserver(observer);
    }

    public final void unregisterObserver(final ContactsImportObserver observer)
    {
        // A null observer or an empty list is only logged, and neither case throws.
        if (observer == null)
        {
            Log.e(CoreConfig.logTag, "ContactsImportManager - unregisterObserver INVALID_PARAMETER");
        }
        else
        {
            if (!observers.isEmpty())
            {
                observers.removeObserver(observer);
            }
            else
            {
                Log.d(CoreConfig.logTag, "ContactsImportManager - unregisterObserver isEmpty list");
            }
        }
    }

    // ------------------------------------------------------------------------------------------//
    // - Import actions
    // ------------------------------------------------------------------------------------------//
 
    public final void startImport(ArrayList<Integer> contactsToImport, List<ContactAccount> accountsToImport, ContactAccount targetAccount, int vCardVersion) 
    {
        if(debug) Log.d(CoreConfig.logTag, "ContactsImportManager - startImport()");
        cancelled = false;
    	   importedCount = 0;
       	   partiallyImportedCount = 0;
       	   notImportedCount = 0;
       	   
 
    	Object[] accountsToImportObjectArray = null;
    	// A null account list leaves the array null: the regular controller is chosen and receives
    	// null as its accounts.
    	if (accountsToImport != null)
    	{
    		accountsToImportObjectArray = accountsToImport.toArray();
    	}


        boolean useSim = false;
		if (accountsToImportObjectArray != null)
		{
			// The SIM controller is used only when there is exactly one source account that is
			// both a SIM account and a SIM virtual provider. Two SIM accounts, for instance, still
			// get the regular controller.
			if (accountsToImportObjectArray.length == 1)
			{
				 for (int i = 0; i < accountsToImportObjectArray.length; i++)
				 {
					 if (((ContactAccount)accountsToImportObjectArray[i]).isSim()  && ((ContactAccount) accountsToImportObjectArray[i]).isSimVirtualProvider())
					 {
						 useSim = true;
				         if(debug) Log.d(CoreConfig.logTag, "ContactsImportManager - useControllerSim() return true");
						 break;
					 }
				 }
			}
		}
        if (!useSim)
        {
            if(debug) Log.d(CoreConfig.logTag, "ContactsImportManager - useControllerSim() return false");
        }

        if (!useSim)
        {
            // Both controller kinds take the same arguments: this manager as listener, the source
            // accounts as an Object array, the target account and the vCard version.
            controller = new ContactsImportController(context, this, null, accountsToImportObjectArray, targetAccount, vCardVersion);
        }
        else
        {
        	controller = new ContactsImportControllerSim(context, this, null, accountsToImportObjectArray, targetAccount, vCardVersion);
        }

        if (!cancelled)
        {
			try
			{
		        // The import is invoked only after the query succeeds. A failed query is reported
		        // to observers as a finish event carrying the current, just-reset tallies.
		        if (controller.startQuery())
		        {
                    controller.invokeImport();
		        }
		        else
		        {
		            // the query failed: the import ends with a KO code
		            onContactsImportEvent(2, null, 0, 0, -2);
		        }
			}
			catch (InterruptedException e)
			{
		        // An interrupt is only logged, and startImport returns normally without restoring
		        // the thread's interrupt flag.
		        Log.e(CoreConfig.logTag, "ContactsImportManager - startImport", e);
			}
        }
    }


}
