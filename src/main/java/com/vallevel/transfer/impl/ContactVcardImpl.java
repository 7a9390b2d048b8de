/*
 * Moves contacts in and out of the device. A StreamProcessor, opened with a contact export source,
 * produces the export stream and its counts, and a PimProcessor built over a contact connector and
 * an account controller consumes imported streams. The constructor builds both processors, prepare
 * opens them and sets the shared initialized flag under the lock, and close clears the flag and
 * closes both, so a closed instance needs prepare again. importContacts runs apart from that flow:
 * it copies a SIM account's contacts into the default account through a SIM import controller, and
 * a nested listener tallies per-contact results.
 */
package com.vallevel.transfer.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.client.ContactExportToFileImpl;
import com.vallevel.transfer.client.StreamProcessor;
import com.vallevel.transfer.parser.xml.XmlParserException;
import com.vallevel.sync.client.connector.contact.BContactConnector;
import com.vallevel.transfer.server.handler.pim.PimProcessor;
import com.minonia.syncdrive.android.nab.vox.R;
import com.minonia.syncdrive.android.nab.vox.imports.BContactsImportController;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportControllerSim;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact vCard transfer; prepare must succeed before the counters, export, import or partial-item
 * queries, or they throw IllegalStateException.
 */
public class ContactVcardImpl implements IContactVcard {
	static final String logPrefix = ContactVcardImpl.class.getSimpleName() + " - ";

    private Context context;

    /**
     * Holds the constructor's contact mode and is passed to the account controller and to every
     * export source that prepare creates.
     */
    private int accountId;
    /**
     * Used only by getTotal's contacts import tool; the two-argument constructor sets it to -1.
     */
    private int importMode;
    /**
     * When true, getTotal skips the account lookup and reports 0; it is also passed to each export
     * source.
     */
    private boolean aggregated = true;
    private boolean stopped = false;

    private StreamProcessor streamProcessor;
    private PimProcessor pimProcessor;
    /**
     * Set by prepare and cleared by close, both inside the lock; ensureInitialized reads it.
     */
    private boolean initialized;
    /**
     * Keeps prepare's initializing block and close from interleaving.
     */
    private Object lock = new Object();

	/**
	 * 
	 * @param context
	 */
	public ContactVcardImpl(Context context,
			boolean aggregated,
			int contactMode,
			int importMode) throws IOException {
		this.context = context;
        DeviceFactory.getInstance(this.context);
		// The contact mode value is kept as the account id for the account controller and the
		// export; the SIM import looks accounts up in the app's account configuration.
		this.accountId = contactMode;
		this.importMode = importMode;
		this.aggregated = aggregated;

        // Created without a source; prepare supplies one each time it opens it.
        this.streamProcessor = new StreamProcessor();


        
        HashMap args = new HashMap();


        // Account controller for the contact-mode account with a fixed preferences file name; it
        // backs the contact connector created below.
        AccountController accountController = new AccountController(this.context,
                "accountstoolsmctprefsfile", accountId, null, true,
                false, null);
        // Built eagerly, with a connector the factory creates from the connector's class name, so
        // setEnabled and close can reach it before prepare.
        this.pimProcessor = new PimProcessor(this.context,
                BConnectorFactory.createConnector(this.context,
                        BContactConnector.class.getName(),
                        2, args,
                        accountController, null),
                2);
	}

	/**
	 * Aggregated mode with import mode -1; because it is aggregated, getTotal never uses that
	 * import mode.
	 */
	public ContactVcardImpl(Context context, int contactMode) throws IOException {
		this(context, true, contactMode, -1);
	}

	@Override
	public final void prepare() throws IOException {
        // This runs on every call, and on the first call the stream processor is opened a
        // second time inside the lock.
        this.streamProcessor.open(new ContactExportToFileImpl(this.context, this.aggregated, this.accountId));
		// Only the first call after construction or after close opens the PIM processor and sets
		// the flag.
		if (!initialized) {
			synchronized (lock) {
                this.streamProcessor.open(new ContactExportToFileImpl(this.context, this.aggregated, this.accountId));
				pimProcessor.open();
				initialized = true;
			}
		}
	}

	@Override
	public final void setEnabled(boolean cancelled) {

        this.stopped = true;
        // The stream processor is cancelled even when setEnabled(false) was requested.
        this.streamProcessor.setCancelled(true);
        // Unlike close, this path neither takes the lock nor clears initialized, so later calls
        // still pass ensureInitialized.
        if (this.pimProcessor != null) {
            Log.d(CoreConfig.logTag, logPrefix + "shutting down all services along with contacts restore");
           
            this.pimProcessor.skipItems = true;
            this.pimProcessor.close();
            this.pimProcessor.onItemListEnd();
        }
	}

	@Override
	public final int getCount() {
        ensureInitialized();
        // Processed count as kept by the stream processor during export.
        int count = this.streamProcessor.getProcessedCount();
        Log.d(CoreConfig.logTag, logPrefix + "getExtractedCount=" + count);
	   
        return count;
	}

	@Override
	public final int getTotal() {
	    
        int ignoredCount = 0;
        
       
        // Aggregated mode always reports 0 without querying accounts.
        if (this.aggregated) {
           
            Log.d(CoreConfig.logTag, logPrefix + "getIgnoredCount=0 (aggregated)");
        } else {
        // Sums the positive contact counts of the listed accounts, subtracts the stream
        // processor's source count and floors at 0; e.g. counts 40, 0 and 15 with a source count
        // of 50 give 55 - 50 = 5, while a source count of 60 gives 0.
        try { 	
            List<Account> accounts = new ContactsImportTool(this.context, this.importMode).getAccounts(2, true);
            if (accounts != null) {
                for (Account account : accounts) {
    	           
                    ignoredCount += account.getContactCount() > 0 ? account.getContactCount() :  0 ;
    	           
                }    	    
                // Before prepare this throws inside the try, so the catch logs it, the floor step
                // is skipped and the raw sum is returned.
                ensureInitialized();
                ignoredCount = ignoredCount - this.streamProcessor.getSourceCount();
            }
            // Also reached with a null account list, leaving 0.
            ignoredCount = (0 > ignoredCount)  ? 0 : ignoredCount;
        } catch  (Exception e) {
        	Log.e(CoreConfig.logTag, logPrefix, e);
        }
           
        Log.d(CoreConfig.logTag, logPrefix + "getIgnoredCount=" + ignoredCount);
        }
        
	        return ignoredCount;
	      
	}

	@Override
	public final InputStream export(
			ITransferListener listener, String realPath)
			throws IOException {

        ensureInitialized();
        return this.streamProcessor.export(listener, realPath);
	}

	@Override
	public final void importFrom(InputStream stream, ITransferListener listener) throws IOException {
        ensureInitialized();

        if (this.pimProcessor == null) {
			throw new IOException("Invalid parameter");
		}
		// XML parse errors do not propagate: type 4 is dropped silently, others are logged, and
		// either way the processor is closed afterwards; an IOException from process propagates
		// and skips that close.
		try {
            this.pimProcessor.process(stream, listener);
		} catch (XmlParserException exc) {
			if (exc.getExceptionType() != 4) {
				Log.e(CoreConfig.logTag, logPrefix, exc);
			}
		}
        this.pimProcessor.close();
	}

	@Override
	public final void close() {
		// Clearing initialized first makes every ensureInitialized-guarded method throw until
		// prepare runs again.
		synchronized (lock) {
			initialized = false;
			if (this.pimProcessor != null) {
                this.pimProcessor.close();
			}
			if (this.streamProcessor != null) {
                this.streamProcessor.close();
			}
		}
	}

	@Override
	public final List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems() {
        ensureInitialized();
        
        // Returned as given; the log shows -1 when the list is null.
        List<IPIMPartiallyTransferredItem> itemsList = this.pimProcessor.getPartiallyTransferredItems();
        Log.d(CoreConfig.logTag, logPrefix + "getPartiallyTransferredContacts size="
                + (itemsList != null ? itemsList.size() : -1));
        return itemsList;
	}


	private void ensureInitialized() throws IllegalStateException {
        if (!this.initialized) {
			throw new IllegalStateException("Not initialized");
		}
	}

	@Override
	public final void importContacts(IContactImportListener listener) throws IOException {
		try{
        // Accounts come from the contact account config resource; the first default account in
        // list order is paired with the first SIM account, and only that single pair is imported.
        ContactsImportTool importTool = new ContactsImportTool(context, R.xml.contact_account_config);
        
        List<Account> accounts = importTool.getAccounts(0, false);
        
        boolean foundDefaultAccount = false;
        boolean foundSimAccount = false;
        for (Account account : accounts) {
            if(account.isDefault()){
            	foundDefaultAccount = true;
            	for (Account simAccount : accounts) {
                    if(simAccount.isSim()){
                    	foundSimAccount = true;
                    	ContactsImportControllerSim controller;
                        try {
                        	
                                controller = new ContactsImportControllerSim(context,
                                		new ContactImportListener(this, listener),
                                        null,
                                        new ContactAccount[] {ContactsImportApiTools.toContactAccount(simAccount)},
                                        ContactsImportApiTools.toContactAccount(account),
                                        2);
                        	
                                // If the query cannot start, nothing is imported and the caller's
                                // listener is never called.
                                if (!controller.startQuery()) {
                                	Log.e(logPrefix, " importContacts - startQuery failed no import invoked ");
                                    return;
                                }
                                controller.invokeImport();
                            
                        } catch (InterruptedException e) {
                        	// An interruption also ends the method with only a log line.
                        	Log.e(logPrefix, " importContacts - InterruptedException: "+e);
                            return;
                        }
                    	break;
                    }
            	}
            	break;
            }
        }
        // Without a default account nothing is imported; when a default exists but no SIM account
        // does, the search ends after just a log line.
        if(!foundDefaultAccount) {
        	Log.e(logPrefix, "No default account");
        	return;
        }
        
        if(!foundSimAccount) {
        	Log.e(logPrefix, "No Sim account");
        }
		}catch(Exception e){
			// Every Exception, including one from a null account list, is logged here and none is
			// rethrown to the caller.
			Log.e(logPrefix, "ContactsImportException: "+e);
		}
        
	}

	/**
	 * Tallies per-contact results from the import controller and forwards progress and completion
	 * to the caller's listener.
	 */
	static class ContactImportListener
		implements BContactsImportController.IImportEventListener
	{

		@Override
		public final boolean onContactsImportEvent(int state, String displayName, long position, long total, int resultCode)
		{ 
			Log.d(ContactVcardImpl.logPrefix, "onImportState, state = " + state);

			// With no caller listener, every event is only logged as an error and nothing is
			// counted.
			if(listener != null)
        	
			switch (state)
			{
			// State 0 records the total to transfer.
			case 0: // '\0'
				totalToTransfer = total;
				break;

			// State 1 forwards progress with position and total cast to int, then tallies the
			// result code: -1 counts as transferred, -4 as partially transferred, -5 as not
			// transferred, and -2, -3 or any other code count nothing.
			case 1: // '\001'
				listener.onProgress((int)position, (int) total);
				if(CoreConfig.DEBUG)
					Log.d(ContactVcardImpl.logPrefix, "onImportState SENDING_ITEMS : Total: " + total + " position: " + position + " display name: " + displayName);
            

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

			// State 2 calls onFinished only for result code -1; any other code at this state
			// leaves the listener without a finish call.
			case 2: // '\002'
				if(resultCode == -1) {
        	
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
			// Returns true for every state, with or without a listener.
			return true;
		}

		final ContactVcardImpl contactVcard;
		/**
		 * A new wrapper is built for each importContacts call, so these tallies start at 0 for
		 * every run.
		 */
		long totalToTransfer;
		long transferred;
		long partiallyTransferred;
		long notTransferred;

	   IContactImportListener listener;
    

		public ContactImportListener(ContactVcardImpl contactvcardimpl, IContactImportListener importListener)
		{
			contactVcard = contactvcardimpl;
			totalToTransfer = 0L;
			transferred = 0L;
			partiallyTransferred = 0L;
			notTransferred = 0L;
			 listener = importListener;
		}
    
    
	}
}
