/*
 * Scans a device's contacts, messages, call logs, settings, app shortcuts and media files, writes
 * the non-media data sets to cache files, lists the media files, and reports each result to a
 * connected source device through OTGManager. startExtraction starts one low-priority thread per
 * category group. The message and contact groups start their own sub-threads (mms and sms; sim,
 * legacy and regular contacts) and join them. Every thread writes into the shared ItemCollection
 * items and clears a running flag when it finishes; buildPartialContent and
 * buildStandardPartialContentString read both to send "name:size:status;" strings after each group
 * ends. A category list must be set, by the full constructor or by setCategories, before
 * startExtraction, and restrictForOs or interruptAll may be called from another thread to trim or
 * stop the work.
 */
package com.minonia.mct.sdk.engines;

import android.content.Context;

import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.AggregatedContactsExtractor;
import com.minonia.mct.sdk.content.extractors.AppShortcutsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractorMarshmallowCompat;
import com.minonia.mct.sdk.content.extractors.ContactsLegacyExtractor;
import com.minonia.mct.sdk.content.extractors.DocumentsExtractor;
import com.minonia.mct.sdk.content.extractors.ImageExtractor;
import com.minonia.mct.sdk.content.extractors.MediaExtractor;
import com.minonia.mct.sdk.content.extractors.MusicExtractor;
import com.minonia.mct.sdk.content.extractors.RawContactsExtractor;
import com.minonia.mct.sdk.content.extractors.VideoExtractor;
import com.minonia.mct.sdk.content.extractors.settings.SettingsIO;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.mct.utils.PermissionUtil.PermissionConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Counters, thread handles and running flags are instance fields rather than locals so that status
 * queries, restrictForOs and interruptAll, called from other threads, can see what the worker
 * threads are doing.
 */
public class ExtractionEngine implements TransferConstants {
	static final String TAG = ExtractionEngine.class.getSimpleName();
	/**
	 * Stays null when contact permissions are missing. instantiateContactExtractor only builds an
	 * extractor while this is null, and extractContacts calls it again before each scan, so a
	 * permission granted after construction is still picked up.
	 */
	protected ContactsExtractor contactsExtractor;
	final VideoExtractor videoExtractor;
	final ImageExtractor imageExtractor;
	final MusicExtractor musicExtractor;
	final DocumentsExtractor documentsExtractor;
	final MctMessagesUtil messagesUtil;
	final AppShortcutsExtractor appShortcutsExtractor;
	/**
	 * Built by setCategories from a comma-separated string. It stays null after the two-argument
	 * constructor, so isCategoryEnabled cannot be used until setCategories has run.
	 */
	List<String> enabledCategories;
	/**
	 * Names filtered out at lookup time in isCategoryEnabled, on top of enabledCategories. The
	 * full constructor replaces a null argument with an empty list.
	 */
	List<String> excludedCategories = new ArrayList<>();

	/**
	 * When true, extractContacts also starts the legacy contacts thread, which writes to vcardPath
	 * and fills the legacy counters.
	 */
	private boolean includeLegacy = false;
	/**
	 * Read by instantiateContactExtractor to choose AggregatedContactsExtractor (true) or
	 * RawContactsExtractor (false).
	 */
	private boolean aggregatedContacts = false;
	/**
	 * Wallpaper and Wi-Fi data built by extractSettings on the settings thread and then passed on
	 * by extractSettingDetails. It is null until that thread reaches the assignment.
	 */
	Settings settings;
	/**
	 * Top-level group threads created by startExtraction. Each field keeps the most recent thread,
	 * so interruptAll and restrictForOs can reach it after it has started.
	 */
	Thread contactsThread = null;
	Thread mediaThread = null;
	Thread messagesThread = null;
	Thread settingsThread = null;
	Thread callsThread = null;
	/**
	 * Sub-threads created inside extractMessages (mms, sms) and extractContacts (sim, legacy,
	 * regular). They are null until those methods run, which is why every join and interrupt on
	 * them checks for null first.
	 */
	Thread mmsThread = null;
	Thread smsThread = null;
	Thread simThread = null;
	Thread legacyThread = null;
	Thread regularThread = null;
	Thread appShortcutsThread = null;
	
	/**
	 * Each flag is set true on the calling thread just before its group thread starts, and set
	 * false inside that thread once its work is done. getCategoryStatus turns them into 1
	 * (running) or 0.
	 */
	boolean contactsRunning = false;
	boolean messagesRunning = false;
	boolean mediaRunning = false;
	boolean callsRunning = false;
	boolean settingsRunning;
	boolean appShortcutsRunning;
	
	final Log log;
	/**
	 * Shared result set. Standard categories are stored under item keys (putItem, getItemKeys),
	 * and media files are grouped under category names (addItem, getCategoryNames). Every worker
	 * thread writes here.
	 */
	ItemCollection items;
	/**
	 * Filled only by the legacy contacts thread when includeLegacy is set; both counters stay 0
	 * otherwise.
	 */
	int legacyTotalCount;
	int legacyIgnoredCount;

	/**
	 * Progress bookkeeping. startExtraction sums category weights into totalWeight and spreads 99
	 * over it as percentPerCategory, and onCategoryDone adds that share to percentage.
	 */
	int totalWeight;
	int percentPerCategory;
	int percentage;
	/**
	 * Optional listener; while it is null, onCategoryDone still adds to percentage but reports
	 * nothing.
	 */
	private PercentageCallback percentageCallback;
	/**
	 * Written by the mms and sms threads and read only after both are joined, to build the
	 * messages total and the ready message. mmsAttachmentCount decides whether the attachments zip
	 * name or "none" is sent.
	 */
	int mmsCount = 0;
    int smsCount = 0;
    int mmsAttachmentCount = 0;
    
    /**
     * Cache-directory file the legacy contacts extractor writes to. It is distinct from the
     * contactsFileName file that the contacts item and the OTG copy refer to.
     */
    String vcardPath;
    // prefix of the file names handed to the OTG manager
    String sessionId;

	final Context context;

	/**
	 * Shared setup used by the full constructor. It stores the extractors and the messages util,
	 * sets the category list and derives vcardPath from the app cache directory, so the context
	 * must not be null.
	 */
	private ExtractionEngine(final String categories, final Context context, final Log log,
							 final ContactsExtractor contactsExtractor,
							 final MctMessagesUtil messagesUtil,
							 final ImageExtractor imageExtractor,
							 final VideoExtractor videoExtractor,
							 final MusicExtractor musicExtractor,
							 final DocumentsExtractor documentsExtractor,
							 final AppShortcutsExtractor appShortcutsExtractor) {
		this.setCategories(categories);
		this.context = context;
		this.log = log;
		this.items = new ItemCollection();
		this.contactsExtractor = null;
		this.imageExtractor = imageExtractor;
		this.videoExtractor = videoExtractor;
		this.musicExtractor = musicExtractor;
		this.documentsExtractor = documentsExtractor;
		this.messagesUtil = messagesUtil;
		this.appShortcutsExtractor = appShortcutsExtractor;
		this.vcardPath = context.getCacheDir().getAbsolutePath()
				+ "/contactVcards.vcf";
		// Clears the flag that the interrupt handlers and interruptAll set. The contacts wait loop
		// in startExtraction and the final check in extractContacts both read it.
		this.shuttingDown = false;
		log.d(TAG, "<init sequence> %s", categories);

        sessionId = UUID.randomUUID().toString();
		sessionId = "9c892fbd-8cac-4476-adfa-11799eac6ba9";
	}

	/**
	 * Minimal constructor: every extractor and messagesUtil stay null and no category list is set.
	 * setCategories must be called before anything that checks categories.
	 */
	public ExtractionEngine(final Context context, final Log log) {
		this.context = context;
		this.log = log;
		this.items = new ItemCollection();
		this.contactsExtractor = null;
		this.imageExtractor = null;
		this.videoExtractor = null;
		this.musicExtractor = null;
		this.documentsExtractor = null;
		this.messagesUtil = null;
		this.appShortcutsExtractor = null;
		this.sessionId = "9c892fbd-8cac-4476-adfa-11799eac6ba9";
	}

	/**
	 * Builds the four media extractors and chooses the category list. With includeAppShortcuts the
	 * list ends in application_shortcuts.sync (eleven names). Otherwise it ends in a comma, which
	 * String.split drops, leaving ten names. The IOException comes from
	 * instantiateContactExtractor.
	 */
	public ExtractionEngine(final Context context, final Log log,
                            final MctMessagesUtil messagesUtil,
							final String cardDirPath,
							final boolean aggregatedContacts,
							final boolean includeLegacy,
							final boolean includeAppShortcuts,
							List<String> excludedCategories) throws IOException {
		this(includeAppShortcuts
                ? "contacts.sync,photos.sync,videos.sync,music.sync,document.sync,calllogs.sync,messages.sync,settings.sync,wifi,wallpapers,application_shortcuts.sync"
                : "contacts.sync,photos.sync,videos.sync,music.sync,document.sync,calllogs.sync,messages.sync,settings.sync,wifi,wallpapers,",
				context, log, null,
				messagesUtil,
                    new ImageExtractor(context, log),
                    new VideoExtractor(context, cardDirPath, log),
                    new MusicExtractor(context, cardDirPath, log),
                    new DocumentsExtractor(context, log),
                    includeAppShortcuts ? new AppShortcutsExtractor(context, log) : null);
		// Must be assigned before instantiateContactExtractor runs, because that method reads this
		// field to pick the extractor type.
		this.aggregatedContacts = aggregatedContacts;
        instantiateContactExtractor();
		this.includeLegacy = includeLegacy;
		this.excludedCategories = excludedCategories != null ? excludedCategories : new ArrayList<String>();
	}

	/**
	 * Builds contactsExtractor once, only while it is null. With contact permissions granted it
	 * creates the aggregated or the raw variant. A SecurityException thrown anyway falls back to
	 * the Marshmallow-compatible extractor. Without permissions the field stays null, which
	 * extractContacts later reports as denied.
	 */
	private void instantiateContactExtractor()
            throws IOException {
	    if (null == contactsExtractor) {
	        // Paired with endPermissionCheck in the finally block, so the check is always closed,
	        // even when an extractor constructor throws.
	        PermissionUtil.beginPermissionCheck();
            log.d(TAG, "instantiateContactExtractor try to instantiate extractor, mbAggregatedContact=%b",
                    aggregatedContacts);
            try {
                if (PermissionUtil.hasPermissions(context, PermissionConstants.contactPermissions)) {
                    try {
                        if (aggregatedContacts) {
                            // The aggregated variant gets one vcard configuration, while the raw
                            // variant below also gets a raw-contacts configuration and a false
                            // flag.
                            contactsExtractor = new AggregatedContactsExtractor(context, new ContactVcardImpl(context, R.xml.vcard_config));
                        } else {
                            contactsExtractor = new RawContactsExtractor(context, new ContactVcardImpl(context, false, R.xml.raw_contacts_config, R.xml.vcard_config));
                        }
                    } catch (SecurityException e) {
                        log.w(TAG, "instantiateContactExtractor Still Android M+ permissions denied!", e);
                        // A SecurityException at this point means the permission check passed but
                        // the provider still refused. The compatible extractor keeps contacts
                        // extraction going instead of leaving the field null.
                        contactsExtractor = new ContactsExtractorMarshmallowCompat(context);
                    }
                } else {
                    log.w(TAG, "instantiateContactExtractor Not ready to init Vox on Android M. Create compatible [empty] extractor");
                    // Leaving the field null makes extractContacts send denied:denied instead of
                    // scanning.
                    contactsExtractor = null;
                }
            } finally {
                PermissionUtil.endPermissionCheck();
            }
		}
	}

	/**
	 * Trims the running scan to what the named target OS accepts. For iOS and Windows it narrows
	 * the category list, interrupts the message, call, SIM and shortcut threads, waits for media,
	 * messages, calls and shortcuts to stop, and then removes the dropped items. Any other OS name
	 * leaves everything unchanged. The names are compared ignoring case against the enum's
	 * toString.
	 */
	public final void restrictForOs(final String osName) {
		if (osName.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
			// iOS keeps contacts, photos, videos and documents. Music is dropped too, unlike the
			// Windows branch below.
			this.setCategories("contacts.sync,photos.sync,videos.sync,document.sync");

			log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
			// Interrupting only asks each thread to stop. The progress callbacks turn an
			// interrupted sleep into a cancel on the extractor, and the joins below wait for the
			// threads to actually end.
			interruptThread(mmsThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
			interruptThread(smsThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
			interruptThread(simThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
			interruptThread(messagesThread);
            
            log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
            interruptThread(callsThread);
            
            log.d(TAG, "CONTENT-SCAN: Interrupting AppShortcuts thread");
            interruptThread(appShortcutsThread);
            
			// The media thread is never interrupted here, only joined, so its scan finishes before
			// music.sync is removed below. The contacts thread is neither interrupted nor joined.
			try {
				log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
				if (mediaThread != null) {
					mediaThread.join();
				}
				
				log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
				if (messagesThread != null) {
					messagesThread.join();
				}
	            
	            log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
	            if (callsThread != null) {
	                callsThread.join();
	            }
	            
	            log.d(TAG, "CONTENT-SCAN: Checking if AppShortcuts thread is finished");
	            if (appShortcutsThread != null) {
	                appShortcutsThread.join();
	            }
			} catch (final InterruptedException e) {
				log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", new Object[]{e});
			}
			
			//Now that all threads have ceased, remove the categories that
			//should not be returned.
			this.items.removeItem("calllogs.sync");
			//remove sms, mms, snd messages
			this.items.removeItem("sms.sync");
			// These are removed only after the joins, so a thread that was still finishing cannot
			// put the item back afterwards.
			this.items.removeItem("mms.sync");
			this.items.removeItem("messages.sync");
			this.items.removeItem("mms.sync.attachments");
			//remove the app shortcuts category
		    this.items.removeItem("application_shortcuts.sync");
			
			// Media files are stored under category names rather than item keys, so music is
			// removed with removeCategory instead of removeItem.
			this.items.removeCategory("music.sync");
			
		}else if(osName.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0){
			// Windows keeps music, so this branch never calls removeCategory. Otherwise it
			// interrupts, waits and removes exactly as the iOS branch does.
			this.setCategories("contacts.sync,photos.sync,videos.sync,music.sync,document.sync");
		     
			log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
			interruptThread(mmsThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
			interruptThread(smsThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
			interruptThread(simThread);

			log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
			interruptThread(messagesThread);
     
			log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
			interruptThread(callsThread);
            
			log.d(TAG, "CONTENT-SCAN: Interrupting AppShortcuts thread");
			interruptThread(appShortcutsThread);
            
			// Same join order as the iOS branch: media first, then messages, calls and app
			// shortcuts.
			try {
				log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
				if (mediaThread != null) {
					mediaThread.join();
				}
				
				log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
				if (messagesThread != null) {
					messagesThread.join();
				}
	            
	            log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
	            if (callsThread != null) {
	                callsThread.join();
	            }
	            
	            log.d(TAG, "CONTENT-SCAN: Checking if AppShortcuts thread is finished");
	            if (appShortcutsThread != null) {
	                appShortcutsThread.join();
	            }
			} catch (final InterruptedException e) {
				log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", new Object[]{e});
			}
			
			//Now that all threads have ceased, remove the categories that
			//should not be returned.
			this.items.removeItem("calllogs.sync");
			//remove sms, mms, snd messages
			this.items.removeItem("sms.sync");
			this.items.removeItem("mms.sync");
			this.items.removeItem("messages.sync");
			this.items.removeItem("mms.sync.attachments");
			//remove the app shortcuts category
			this.items.removeItem("application_shortcuts.sync");
   
		}

	}

	/**
	 * Replaces the whole list with a fixed-size list backed by the split array. Names are not
	 * trimmed, so "a, b" would yield " b". Example: "contacts.sync,photos.sync," becomes a
	 * two-element list because split drops trailing empty strings.
	 */
	public final synchronized void setCategories(final String categories) {
		enabledCategories = Arrays.asList(categories.split(","));
	}

	/**
	 * A category counts as enabled only if it is in enabledCategories and not in
	 * excludedCategories. A null excluded list excludes nothing.
	 */
	private synchronized boolean isCategoryEnabled(final String category) {
		return enabledCategories.contains(category)
		        && (excludedCategories == null
		            || !excludedCategories.contains(category));
	}

	/**
	 * Returns the live collection that the worker threads are still writing to, not a snapshot.
	 */
	public final ItemCollection getItems() {
		return items;
	}

	public final Settings getSettings() {
		return settings;
	}

	/**
	 * Starts one thread per enabled category group, always including the media thread, and blocks
	 * the caller until they finish. A group whose permission is missing is marked denied instead
	 * of started. After each group ends, its thread reports the percentage through onCategoryDone
	 * and sends both status strings to the source. An interrupt of the caller sets shuttingDown
	 * and returns early.
	 */
	public final void startExtraction(final ContentProgress progress) {
		
		// Contacts and messages weigh 2 and every other category weighs 1. With all eleven names
		// of the app-shortcuts list enabled the sum is 13, so percentPerCategory is 99 / 13 = 7.
		// Without app shortcuts it is 12, giving 99 / 12 = 8.
		percentage = 0;
		totalWeight = 0;
		totalWeight += isCategoryEnabled("videos.sync") ? 1 : 0;
		totalWeight += isCategoryEnabled("photos.sync") ? 1 : 0;
		totalWeight += isCategoryEnabled("music.sync") ? 1 : 0;
		totalWeight += isCategoryEnabled("document.sync") ? 1 : 0;
		//contacts and messages are heavyweight
		totalWeight += isCategoryEnabled("contacts.sync") ? 2 : 0;
		totalWeight += isCategoryEnabled("messages.sync") ? 2 : 0;
		totalWeight += isCategoryEnabled("calllogs.sync") ? 1 : 0;
		totalWeight += isCategoryEnabled("wallpapers") ? 1 : 0;
		totalWeight += isCategoryEnabled("wifi") ? 1 : 0;
		totalWeight += isCategoryEnabled("settings.sync") ? 1 : 0;
		totalWeight += isCategoryEnabled("application_shortcuts.sync") ? 1 : 0;
				
		// Integer division with no rounding up. If no category is enabled, totalWeight is 0 and
		// this throws ArithmeticException before any thread starts.
		percentPerCategory = 99 / totalWeight; 
		
		// Permission is checked here on the calling thread. extractContacts checks it again
		// through instantiateContactExtractor when it builds the extractor.
		if (isCategoryEnabled("contacts.sync") && PermissionUtil.hasPermissions(context, PermissionConstants.contactPermissions)) {
			//first git rid of any permissions denied messages that have been set
			updateContactsPermission(false);
			contactsThread = new Thread(new Runnable() {
				@Override
				public void run() {
					log.d(TAG, "CONTENT-SCAN: Enter Contact Extraction Controller Thread");
					extractContacts(progress);
					// onCategoryDone runs after extractContacts returns, and contactsRunning is
					// cleared before the status strings are built, so this group is reported with
					// status 0.
					onCategoryDone("contacts.sync");
					log.d(TAG, "CONTENT-SCAN: Exit Contact Extraction Controller Thread");
					contactsRunning = false;
					//Send out partial content
					String partialJSON = buildStandardPartialContentString();
					// The standard string (item keys with counts) is sent before the media string
					// (category names with sizes); every group thread sends both in this order.
					OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
					//Send the collection back to the source
					OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
				}});
			contactsRunning = true;
			contactsThread.setPriority(Thread.MIN_PRIORITY);
			contactsThread.start();
		}else{
			updateContactsPermission(true);
			// send permission message to source
			OTGManager.sendContactsStatus("denied:denied".getBytes());
		}

		// The media thread starts unconditionally; addMediaItems checks each media category
		// separately, so with every media category disabled this thread just sends the status
		// strings.
		mediaThread = new Thread(new Runnable() {
			@Override
			public void run() {
				log.d(TAG, "CONTENT-SCAN: Enter Media Extraction Controller Thread");
				extractMedia(progress);
				log.d(TAG,
						"CONTENT-SCAN: Exit Media Extraction Controller Thread"
						);
				mediaRunning = false;
				//Send out partial content
				String partialJSON = buildStandardPartialContentString();
				OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
				//Send the collection back to the source
				OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
			}});
		mediaRunning = true;
		mediaThread.setPriority(Thread.MIN_PRIORITY);
		mediaThread.start();

		// SMS permission gates the whole messages group, which covers mms, sms and the attachments
		// zip.
		if (this.isCategoryEnabled("messages.sync") && PermissionUtil.hasPermissions(context, PermissionConstants.smsPermissions)) {
			//first git rid of any permissions denied messages that have been set
			updateMessagesPermission(false);
			messagesThread = new Thread(new Runnable() {
				@Override
				public void run() {
					log.d(TAG, "CONTENT-SCAN: Enter Messages Extraction Controller Thread");
					extractMessages(progress);
					onCategoryDone("messages.sync");
					log.d(TAG, "CONTENT-SCAN: Exit Messages Extraction Controller Thread");
					messagesRunning = false;
					//Send out partial content
					String partialJSON = buildStandardPartialContentString();
					OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
					//Send the collection back to the source
					OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
				}});
			messagesRunning = true;
			messagesThread.setPriority(Thread.MIN_PRIORITY);
			messagesThread.start();
		}else{
			//mark the message categories as permission denied
			updateMessagesPermission(true);
			OTGManager.sendMessagesStatus("denied:denied".getBytes());
		}
		
		// Call logs follow the same pattern as contacts and messages. Disabled and denied are
		// treated alike in the else branch.
		if (this.isCategoryEnabled("calllogs.sync") && PermissionUtil.hasPermissions(context, PermissionConstants.callLogPermissions)) {
            callsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: Enter Calls Extraction Controller Thread");
                    extractCalls(progress);
                    onCategoryDone("calllogs.sync");
                    log.d(TAG, "CONTENT-SCAN: Exit Calls Extraction Controller Thread");
                    callsRunning = false;
					//Send out partial content
					String partialJSON = buildStandardPartialContentString();
					OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
					//Send the collection back to the source
					OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
                }});
            callsRunning = true;
            callsThread.setPriority(Thread.MIN_PRIORITY);
            callsThread.start();
        }else{
            final boolean callsDenied = true;
            log.d(TAG, "CALL LOGS PERMISSIONS DENIED=%b", callsDenied);
            if(this.items != null) {
                // Placeholder item with an empty path, size 0 and count 0. Its status string alone
                // carries the denial.
                Item callsErrorItem = new Item("calllogs.sync", "", "source_perm_denied", 0,0 );
                items.putItem("calllogs.sync", callsErrorItem);
            }
            OTGManager.sendCallsStatus("denied:denied".getBytes());
        }
		
		// The settings thread extracts wallpaper and wifi first. Their categories then add
		// progress steps inside extractSettings.
		if(isCategoryEnabled("settings.sync")){
			// No else branch: when settings are disabled no thread starts and no denied item is
			// written, and wallpapers and wifi are then not extracted either.
			settingsThread = new Thread(new Runnable()  {
				@Override
				public void run() {
					log.d(TAG, "CONTENT-SCAN: Enter Settings Extraction Controller Thread");
					// extractSettingDetails passes this.settings on, so this assignment must come
					// first.
					settings = extractSettings(progress);
					extractSettingDetails(progress);
					onCategoryDone("settings.sync");
					log.d(TAG, "CONTENT-SCAN: Exit Settings Extraction Controller Thread");
					settingsRunning = false;
					//Send out partial content
					String partialJSON = buildStandardPartialContentString();
					OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
					//Send the collection back to the source
					OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
				}
			});
			settingsRunning = true;
			settingsThread.setPriority(Thread.MIN_PRIORITY);
			settingsThread.start();
		}
		
		// Like settings, app shortcuts have no permission check and no else branch.
		if (isCategoryEnabled("application_shortcuts.sync")) {
            appShortcutsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: Enter App Shortcuts Extraction Controller Thread");
                    extractAppShortcuts(progress);
                    onCategoryDone("application_shortcuts.sync");
                    log.d(TAG, "CONTENT-SCAN: Exit App Shortcuts Extraction Controller Thread");
                    appShortcutsRunning = false;
					//Send out partial content
					String partialJSON = buildStandardPartialContentString();
					OTGManager.sendStandardItemsStatus(partialJSON.getBytes());
					//Send the collection back to the source
					OTGManager.sendMediaItemsStatus(buildPartialContent().getBytes());
				}
            });
            appShortcutsRunning = true;
            appShortcutsThread.setPriority(Thread.MIN_PRIORITY);
            appShortcutsThread.start();
        }

		log.d(TAG, "CONTENT-SCAN: All Extraction Controller Threads Started(1)");
		// mmsThread and smsThread may still be null here if messagesThread has not created them
		// yet. In that case the messagesThread join covers them, since extractMessages joins both.
		try {
			log.d(TAG, "CONTENT-SCAN: Checking if Messages:mms thread is finished");
			if (mmsThread != null) {
				mmsThread.join();
			}
			
			log.d(TAG, "CONTENT-SCAN: Checking if Messages:sms thread is finished");
			if (smsThread != null) {
				smsThread.join();
			}
			
			log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
			if (mediaThread != null) {
				mediaThread.join();
			}
			
			log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
			if (messagesThread != null) {
				messagesThread.join();
			}
			
			log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
			if (callsThread != null) {
				callsThread.join();
			}
			
			log.d(TAG, "CONTENT-SCAN: Checking if Settings thread is finished");
			if (settingsThread != null) {
				settingsThread.join();
			}

			log.d(TAG, "CONTENT-SCAN: Checking if App Shortcuts thread is finished");
			if (appShortcutsThread != null) {
				appShortcutsThread.join();
			}

			// workaround: block until contacts are no longer scanning or scanning is shut down
			log.d(TAG, "CONTENT-SCAN: (workaround) WAITING for Contacts thread to finish");
			// contactsThread is never joined. This loop polls getCategoryStatus every 500 ms until
			// contactsRunning is false, or until interruptAll sets shuttingDown.
			while (!shuttingDown && 1 == getCategoryStatus("contacts.sync")) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt during this sleep only leaves the loop; it does not set
					// shuttingDown, so the method still logs its normal end.
					break;
				}
			}
			log.d(TAG, "CONTENT-SCAN: (workaround) Contacts are not scanning!");
		} catch (final InterruptedException e) {
			log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", new Object[]{e});
			// Marks the engine as shutting down so the contact threads' final check skips
			// publishing their results; the method returns without the final "Ended" log.
			this.shuttingDown = true;
			return;
		}
		log.d(TAG, "CONTENT-SCAN: All Extraction Controller Threads Ended(2)");
	}

	/**
	 * Set by interruptAll, by any interrupted sleep in a progress callback, and by interrupted
	 * joins. Only the private constructor clears it; startExtraction does not.
	 */
	boolean shuttingDown = false;
	
	/**
	 * Stops every known thread, sub-threads included, by interrupting them. It does not wait for
	 * them to end; the worker threads notice through their sleep calls or Thread.interrupted
	 * checks.
	 */
	public final void interruptAll() {
		// Set before any interrupt, so the contacts wait loop in startExtraction and the final
		// check in extractContacts stop even if a thread does not react to its interrupt.
		this.shuttingDown = true;
		log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
		interruptThread(mmsThread);

		log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
		interruptThread(smsThread);

		log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
		interruptThread(simThread);

        log.d(TAG, "CONTENT-SCAN: Interrupting LEG thread");
        interruptThread(legacyThread);

        log.d(TAG, "CONTENT-SCAN: Interrupting EXT thread");
        interruptThread(regularThread);

        log.d(TAG, "CONTENT-SCAN: Interrupting Contacts thread");
		interruptThread(contactsThread);

		log.d(TAG, "CONTENT-SCAN: Interrupting Media thread");
		interruptThread(mediaThread);

		log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
		interruptThread(messagesThread);
        
        log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
        interruptThread(callsThread);
        
        log.d(TAG, "CONTENT-SCAN: Interrupting Settings thread");
        interruptThread(settingsThread);
        
        log.d(TAG, "CONTENT-SCAN: Interrupting App Shortcuts thread");
        interruptThread(appShortcutsThread);        
	}

	/**
	 * Tolerates null because most thread fields stay null until their group or sub-scan has
	 * actually started.
	 */
	private static void interruptThread(final Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}
	}
	
	
	/**
	 * Receives the running total after each onCategoryDone call, a value between 0 and 99.
	 */
	public interface PercentageCallback {
		void onPercentage(int percent);
	}
	
	/**
	 * Passing null turns reporting off; percentage still accumulates.
	 */
	public final void setPercentageCallback(final PercentageCallback callback) {
		this.percentageCallback = callback;
	}

	/**
	 * Adds one equal share per call, whatever the category's weight. It is called for contacts,
	 * messages, mms, sms, call logs, settings, wallpapers, wifi and app shortcuts, but never for a
	 * media category. With a share of 7, those nine calls would reach 63.
	 */
	final void onCategoryDone(final String category) {
		percentage += percentPerCategory;

		if (percentageCallback != null) {
			log.d(TAG, "CONTENT-SCAN: reported category=%s, percentage=%d",
			        category, percentage);
			percentageCallback.onPercentage(percentage);
		}
	}

	/**
	 * Sums the skipped counts of the four media extractors, treating a null extractor as 0, so it
	 * also works on an engine built with the minimal constructor.
	 */
	public final int getSkippedMediaCount() {
		int count = 0;
		if (imageExtractor != null) {
			count += imageExtractor.getSkippedCount();
		}
		if (videoExtractor != null) {
			count += videoExtractor.getSkippedCount();
		}
		if (musicExtractor != null) {
			count += musicExtractor.getSkippedCount();
		}
		if (documentsExtractor != null) {
			count += documentsExtractor.getSkippedCount();
		}
		return count;
	}

	/**
	 * Runs on the messages thread. It exports MMS and SMS on two parallel sub-threads, joins both,
	 * and then sends one ready message naming the sms, mms and attachment files. If the join is
	 * interrupted, it sets shuttingDown and returns without the ready message or the messages
	 * progress.
	 */
	final void extractMessages(final ContentProgress progress) {
	    log.d(TAG, "CONTENT-SCAN: messages extraction thread now starting");
		final long start = System.currentTimeMillis();
		// Signal source device using messages.sync status
		OTGManager.sendMessagesStatus("scanning".getBytes());
        mmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.d(TAG, "CONTENT-SCAN: mms extraction thread now running");
                // Each sub-thread has its own Result, so the mms and sms exports write separate
                // files.
                final Result result = new Result(context);
                final File messagesFile = result.getFileForType("mms.sync");
                final long startMmsExport = System.currentTimeMillis();
                // One-element array so the anonymous listener can change the value; it marks
                // whether the pending item has been created yet.
                final int[] mTotalCount = { 0 };
                mmsCount = messagesUtil.exportMms(result, "mms.sync", new MctMessagesUtil.ProgressListener() {
                    @Override
                    public void onProgress(final int total, final int count) {
                        progress.onItemInfo("mms.sync", new ProgressInfo(total, count));
                        // Only the first progress event with a nonzero count creates the pending
                        // item. Later events leave it alone, and the putItem after the export sets
                        // the final count.
                        if (mTotalCount[0] == 0 && count > 0) {
                            mTotalCount[0] = count;
                            items.putItem("mms.sync", new Item("mms.sync",
                                    messagesFile.getAbsolutePath(), "pending",
                                    messagesFile.length(), count));
                        }
                        // The 1 ms sleep gives an interrupt a place to surface. When it does, the
                        // export is cancelled through messagesUtil.setCancelled and shuttingDown
                        // is set.
                        try {
                            Thread.sleep(1);
                        } catch (final InterruptedException e) {
                            log.d(TAG, "CONTENT-SCAN: mms extraction thread was sleep interrupted", new Object[]{e});
                            shuttingDown = true;
                            messagesUtil.setCancelled(shuttingDown); //Sets the util
                        }
                    }

                    @Override
                    public void onComplete(final int count) {
                        progress.onItemProgress("mms.sync", count);
                    }

                    @Override
                    public void onError(final Exception e) {
                        progress.onItemError("mms.sync", e);
                    }

                    @Override
                    public void onCancelled(final int total) {
                        progress.onFinished();
                    }
                });
                //Now we need to zip the attachments, we are sending them through the messages category
			    result.setCurrentFile(new File(context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.mmsAttachmentsFileName));
				try{
				    // Zips the files from the Result's last file into the current file and returns
				    // how many were added; that count is what decides "none" in the ready message.
				    int count = ZipUtils.zipFiles(result.getLastFile(), result.getCurrentFile());
				    mmsAttachmentCount = count;
				}catch(IOException ze){
					log.d(TAG, "CONTENT-SCAN: Error zipping MMS attachments", new Object[]{ze});
				}
				// Overwrites the early pending item with the final count from exportMms and the
				// current file length.
				items.putItem("mms.sync", new Item("mms.sync",
                        messagesFile.getAbsolutePath(), "pending",
                        messagesFile.length(), mmsCount));
				final File messageAttachmentsFile = result.getCurrentFile();
				// The attachments item always carries a count of 0; only its path and length
				// describe the zip.
				items.putItem("mms.sync.attachments", new Item("mms.sync.attachments",
				        messageAttachmentsFile.getAbsolutePath(),
				        "pending", messageAttachmentsFile.length(),
				        0));
				//Copy the mms files to the OTG source folder
				try {
					// The target name is sessionId followed by the suffix. For example, with a
					// session prefix P the file is copied as "Pmms.sync.json". A failed copy only
					// prints a stack trace.
					OTGManager.copyToSourceFolder(messagesFile, String.format(sessionId + "%s", "mms.sync.json"));
					OTGManager.copyToSourceFolder(messageAttachmentsFile, String.format(sessionId + "%s", "mms.sync.attachments.zip"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				log.d(TAG, "CONTENT-SCAN: messages-> mms extraction, c: %d, t: %d ms",
				        mmsCount, (System.currentTimeMillis() - startMmsExport));
				// Unlike the sms thread, the mms thread records the item and calls onCategoryDone
				// without first checking Thread.interrupted.
				onCategoryDone("mms.sync");
				log.d(TAG, "CONTENT-SCAN: mms extraction thread now ending");
            }
        });
        // Same pattern as the mms thread, but without attachments, and everything after the export
        // is skipped when the thread was interrupted.
        smsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.d(TAG, "CONTENT-SCAN: sms extraction thread now running");
                final Result result = new Result(context);

                final File smsFile = result.getFileForType("sms.sync");
                final long startSmsExport = System.currentTimeMillis();
                final int[] mFinalCount = { 0 };

                smsCount = messagesUtil
                        .exportSms(result, "sms.sync", new MctMessagesUtil.ProgressListener() {
                            @Override
                            public void onProgress(final int total, final int count) {
                                progress.onItemInfo("sms.sync", new ProgressInfo(total, count));
                                if (mFinalCount[0] == 0 && count > 0) {
                                    mFinalCount[0] = count;
                                    items.putItem(
                                            "sms.sync",
                                            new Item("sms.sync", smsFile.getAbsolutePath(),
                                                    "pending", smsFile.length(), count));
                                }
                                try {
                                    Thread.sleep(1);
                                } catch (final InterruptedException e) {
                                    log
                                            .d(TAG,
                                                    "CONTENT-SCAN: sms extraction thread was sleep interrupted");
                                    shuttingDown = true;
                                    messagesUtil.setCancelled(shuttingDown); //Initiates cancel from within app transmission
                                }
                            }

                            @Override
                            public void onComplete(final int count) {
                                log.d(TAG, "CONTENT-SCAN: sms extraction finished, count=%d", count);
                                // Only records the final count; progress for sms.sync is reported
                                // after the export returns instead.
                                mFinalCount[0] = count;
                            }

                            @Override
                            public void onError(final Exception e) {
                                progress.onItemError("sms.sync", e);
                            }

                            @Override
                            public void onCancelled(final int total) {
                                progress.onFinished();
                            }
                        });
                // Thread.interrupted also clears the flag. When it was set, the item, the progress
                // report, the copy and the category step are all skipped.
                if (!Thread.interrupted()) {
                    items.putItem("sms.sync", new Item("sms.sync", smsFile.getAbsolutePath(),
                            "pending", smsFile.length(), smsCount));
                    progress.onItemProgress("sms.sync", smsCount);
                    //Copy the sms to the OTG source folder
                    try {
						OTGManager.copyToSourceFolder(smsFile, String.format(sessionId + "%s", "sms.sync.json"));
                    } catch (IOException e) {
                    	e.printStackTrace();
                    }
                    log.d(TAG, "CONTENT-SCAN: messages-> sms extraction, c: %d, t: %d ms",
                            smsCount, (System.currentTimeMillis() - startSmsExport));
                    onCategoryDone("sms.sync");
                    log.d(TAG, "CONTENT-SCAN: mms extraction thread now ending");
                }
            }
        });

        log.d(TAG, "CONTENT-SCAN: starting up the mms extraction thread");
        mmsThread.setPriority(Thread.MIN_PRIORITY);
        mmsThread.start();

        log.d(TAG, "CONTENT-SCAN: starting up the sms extraction thread");
        smsThread.setPriority(Thread.MIN_PRIORITY);
        smsThread.start();

        // Waits for both sub-threads so that smsCount, mmsCount and mmsAttachmentCount are final
        // before the ready message is built.
        try {
            if (mmsThread != null) {
                mmsThread.join();
            }
            if (smsThread != null) {
                smsThread.join();
            }
        } catch (final InterruptedException e) {
            log.d(TAG, "messages extraction interrupted", new Object[]{e});
            this.shuttingDown = true;
            return;
        }

        // Example: with a session prefix P and no zipped attachments, the message is
        // "ready:Psms.sync.json:Pmms.sync.json:none".
        if (!Thread.interrupted()) {
            progress.onItemProgress("messages.sync", smsCount + mmsCount);
            String msg = "ready:";
            msg += String.format(sessionId + "%s", "sms.sync.json");
            msg += ":";
            msg += String.format(sessionId + "%s", "mms.sync.json");
            msg += ":";
			// The zip is named only when at least one attachment was zipped; a failed or empty zip
			// reports "none".
			msg += mmsAttachmentCount > 0 ? String.format(sessionId + "%s", "mms.sync.attachments.zip") : "none";
            OTGManager.sendMessagesStatus((msg).getBytes());
            log.d(TAG, "CONTENT-SCAN: messages extraction, c: %d, t: %d ms",
                    smsCount + mmsCount, (System.currentTimeMillis() - start));
            log.d(TAG, "CONTENT-SCAN: messages extraction thread now ending");
        }
    }

	/**
	 * Pass in true to set a permission denied message for this category
	 */
	private void updateMessagesPermission(boolean permDenied) {
		// Overwrites the three sub-category items with placeholders that have no path, size 0 and
		// count 0. Passing false resets them to pending before a new scan, clearing an earlier
		// denial.
		log.d(TAG, "MESSAGES PERMISSIONS DENIED=%b", permDenied);
		if(this.items != null) {
			Item mmsErrorItem = new Item("mms.sync", "", permDenied ? "source_perm_denied" : "pending", 0,0 );
			Item mmsAttachmentsErrorItem = new Item("mms.sync.attachments", "", permDenied ? "source_perm_denied" : "pending", 0,0 );
			Item smsErrorItem = new Item("sms.sync", "", permDenied ? "source_perm_denied" : "pending", 0,0 );
			items.putItem("mms.sync", mmsErrorItem);
			items.putItem("mms.sync.attachments", mmsAttachmentsErrorItem);
			items.putItem("sms.sync", smsErrorItem);
		}
	}

	/**
	 * Same placeholder pattern as updateMessagesPermission, covering contacts.sync and
	 * contacts.sync.nonTransferrable.
	 */
	private void updateContactsPermission(boolean permDenied) {
		log.d(TAG, "CONTACTS PERMISSIONS DENIED=%b", permDenied);
		if(this.items != null) {
			Item contactsErrorItem = new Item("contacts.sync", "", permDenied ? "source_perm_denied" : "pending", 0,0);
			items.putItem("contacts.sync", contactsErrorItem);
			
			Item nonTransferrableError = new Item("contacts.sync.nonTransferrable", "", permDenied ? "source_perm_denied" : "pending", 0,0);
			items.putItem("contacts.sync.nonTransferrable", nonTransferrableError);
		}
	}

	/**
	 * Runs on the calls thread. It exports call logs to a Result file, records the item, copies
	 * the file under the session-prefixed name, and sends "ready:" plus that name. The scanning
	 * status is sent first; if the thread was interrupted, no ready status follows.
	 */
	final void extractCalls(final ContentProgress progress) {
		log.d(TAG, "CONTENT-SCAN: calls extraction thread now starting");
		final long start = System.currentTimeMillis();
		final Result result = new Result(context);
		// Notify source device using calllogs.sync status
		OTGManager.sendCallsStatus("scanning".getBytes());
		final File callLogsFile = result.getFileForType("calllogs.sync");
        final int callLogCount = messagesUtil.exportCallLogs(result, "calllogs.sync", new MctMessagesUtil.ProgressListener() {

                    @Override
                    public void onProgress(final int total, final int count) {
                        progress.onItemInfo("calllogs.sync",
                                new ProgressInfo(total, count));
                        // Unlike mms and sms, every progress event replaces the item with the
                        // current count and file length, so the count tracks the export while it
                        // runs.
                        items.putItem(
                                "calllogs.sync",
                                new Item("calllogs.sync", callLogsFile.getAbsolutePath(),
                                        "pending", callLogsFile.length(), count));
                        try {
                            Thread.sleep(1);
                        } catch (final InterruptedException e) {
                            log.d(TAG,
                                    "CONTENT-SCAN: calls extraction thread was sleep interrupted",
                                    new Object[]{e});
                            shuttingDown = true;
                            messagesUtil.setCancelled(shuttingDown); //Initiates cancel from within app transmission
                        }
                    }

                    @Override
                    public void onComplete(final int count) {
                        progress.onItemProgress("calllogs.sync", count);
                    }

                    @Override
                    public void onError(final Exception e) {
                        progress.onItemError("calllogs.sync", e);
                    }

                    @Override
                    public void onCancelled(final int total) {
                        progress.onFinished();
                    }
                });

        // The final count returned by exportCallLogs replaces whatever the last progress event
        // stored.
        if (!Thread.interrupted()) {
            items.putItem("calllogs.sync", new Item("calllogs.sync", callLogsFile
                    .getAbsolutePath(), "pending", callLogsFile.length(), callLogCount));
            // The same session-prefixed name is used for both the OTG copy and the ready message,
            // so the source can find the file.
            String msg = String.format(sessionId + "%s", "calllogs.sync.json");
			try {
				OTGManager.copyToSourceFolder(callLogsFile, msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
			OTGManager.sendCallsStatus(("ready:" + msg).getBytes());
            log.d(TAG, "CONTENT-SCAN: calls extraction, c: %d, t: %d ms",
                    callLogCount, (System.currentTimeMillis() - start));
            log.d(TAG, "CONTENT-SCAN: calls extraction thread now ending");
        }
    }

	/**
	 * Exports the settings gathered by extractSettings to a Result file and reports it like call
	 * logs: scanning status, an item updated on every progress event, then a copy and "ready:"
	 * plus the session-prefixed name unless the thread was interrupted.
	 */
	final void extractSettingDetails(final ContentProgress progress) {
		log.d(TAG, "CONTENT-SCAN: extractSettingDetails() now starting");
		final long start = System.currentTimeMillis();
		final Result result = new Result(context);
		// Notify source device using settings.sync status
		OTGManager.sendSettingsStatus("scanning".getBytes());
		final File file = result.getFileForType("settings.sync");
        // this.settings is passed last, so extractSettings must have assigned it first; the
        // settings thread keeps that order.
        final int settingsCount = messagesUtil.exportSettings(result, "settings.sync",
			new MctMessagesUtil.ProgressListener() {

				@Override
				public void onProgress(final int total, final int count) {
					progress.onItemInfo("settings.sync",
					        new ProgressInfo(total, count));
					items.putItem(
					        "settings.sync",
					        new Item("settings.sync", file.getAbsolutePath(),
					                "pending", file.length(), count));
					try {
						Thread.sleep(1);
					} catch (final InterruptedException e) {
						log.d(TAG,
						        "CONTENT-SCAN: extractSettingDetails() was sleep interrupted",
						        new Object[]{e});
						shuttingDown = true;
						messagesUtil.setCancelled(shuttingDown); //Initiates cancel from within app transmission
					}
				}

				@Override
				public void onComplete(final int count) {
					progress.onItemProgress("settings.sync", count);
				}

				@Override
				public void onError(final Exception e) {
					progress.onItemError("settings.sync", e);
				}

				@Override
				public void onCancelled(final int total) {
					progress.onFinished();
				}
			}, this.settings);
        if (!Thread.interrupted()) {
            items.putItem("settings.sync", new Item("settings.sync",
                    file.getAbsolutePath(), "pending", file.length(), settingsCount));
            String msg = String.format(sessionId + "%s", "settings.sync.json");
            try {
				OTGManager.copyToSourceFolder(file, msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
            OTGManager.sendSettingsStatus(("ready:" + msg).getBytes());
            log.d(TAG, "CONTENT-SCAN: settings details extraction, c: %d, t: %d ms",
                    settingsCount, (System.currentTimeMillis() - start));
            log.d(TAG, "CONTENT-SCAN: extractSettingDetails() now ending");
        }
    }
	
	/**
	 * Runs on the app shortcuts thread. It exports the shortcuts into a cache file through
	 * wrapCategoryProgress, adds the item only when at least one shortcut was found, copies the
	 * file and sends ready. If the thread was interrupted, it logs an error and sends no ready
	 * status.
	 */
	final void extractAppShortcuts(final ContentProgress progress) {
		log.d(TAG, "CONTENT-SCAN: extractAppShortcuts() now starting");
		final long start = System.currentTimeMillis();
		OTGManager.sendAppShortcutsStatus("scanning".getBytes());
		
		// A fixed name in the cache directory, so each run overwrites the previous file.
		final File file = new File(context.getCacheDir() + File.separator + RemoteStorageManager.shortcutsFileName);
		
		// The wrapped progress reports the extractor's onProgress and onError calls under
		// application_shortcuts.sync.
		final int numberOfShortcuts = appShortcutsExtractor.exportShortcuts(file,
				wrapCategoryProgress("application_shortcuts.sync", progress));
		
		if (!Thread.interrupted()) {
            // a phone without store apps writes no file: it offers no shortcuts
            if (numberOfShortcuts > 0) {
                items.putItem("application_shortcuts.sync", new Item("application_shortcuts.sync",
                        file.getAbsolutePath(), "pending", file.length(), numberOfShortcuts));
            }
            
            try {
                // The copy uses the bare shortcutsFileName, without the session prefix the other
                // categories use, and the ready message names the same file.
                OTGManager.copyToSourceFolder(file, RemoteStorageManager.shortcutsFileName);
            } catch (IOException e) {
                // A failed copy is only logged; the ready status below is still sent.
                log.d(TAG, "unable to OTG aval shortcuts!",  e);
            }
            
            OTGManager.sendAppShortcutsStatus(("ready:" + RemoteStorageManager.shortcutsFileName).getBytes());
            log.d(TAG, "CONTENT-SCAN: shortcuts extraction, c: %d, t: %d ms",
                    numberOfShortcuts, (System.currentTimeMillis() - start));
            log.d(TAG, "CONTENT-SCAN: extractAppShortcuts() now ending");
        } else {
            log.e(TAG, "CONTENT-SCAN: extractAppShortcuts() was interrupted, NO shortcuts!");
        }
	}

	/**
	 * Runs on the contacts thread. It retries building the extractor, then runs the SIM import,
	 * the optional legacy scan and the regular scan as parallel sub-threads and joins them. The
	 * item, the non-transferable count and the OTG copy are published only if nothing was
	 * interrupted. Progress for contacts.sync is reported at the end in every case, including the
	 * denied path, where the count is 0.
	 */
	final void extractContacts(final ContentProgress progress) {

		log.d(TAG, "CONTENT-SCAN: contacts extraction thread now starting");
		final long start = System.currentTimeMillis();
		// Notify source device using contacts.sync status
		OTGManager.sendContactsStatus("scanning".getBytes());

		// Shared by all three sub-threads: slot 0 holds the largest total seen, which is reported
		// at the end, and slot 1 holds a contact or skipped count set by the item-progress
		// callbacks.
		final int[] mFinalCount = {0, 0};
		
		try {
			// Retried here because permission may have been granted after construction. An
			// IOException is only logged, leaving the extractor null and the group denied.
			this.instantiateContactExtractor();
		} catch (IOException e1) {
			log.d(TAG, "extractContacts instantiateContactExtractor exception ", e1);
		}
		if (this.contactsExtractor != null) {
		    // The file the contacts item and the OTG copy point to, under RemoteStorageManager's
		    // contactsFileName.
		    final File vcardFile = new File(context.getCacheDir().getAbsolutePath()
                    + File.separator + RemoteStorageManager.contactsFileName);
            // The SIM sub-thread passes its progress through as contacts.sync and ignores its
            // errors and its finish.
            this.simThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: contacts:sim extraction thread now running");

                    final long mStartTime = System.currentTimeMillis();
                    contactsExtractor.importContacts(new ContentProgress() {

                        @Override
                        public void onProgress(final ProgressInfo info) {
                            // pass-through from the importing to contacts
                            // entity!!!
                            progress.onItemInfo("contacts.sync", info);
                            final int size = (int) info.getTotal();
                            // The item grows only when a larger total arrives. For example, totals
                            // 50 then 30 leave the item at 50, with the file length read at the
                            // moment 50 arrived.
                            if (size > mFinalCount[0]) {
                                mFinalCount[0] = size;
                                items.putItem("contacts.sync",
                                        new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                "pending", vcardFile.length(), size));
                            }
                        }

                        @Override
                        public void onStarted() {
                            log.d(TAG, "importSim ");
                        }

                        @Override
                        public void onItemInfo(final String cat, final ProgressInfo info) {
                            progress.onItemInfo(cat, info);
                            final int size = (int) info.getTotal();
                            if (size > mFinalCount[0]) {
                                mFinalCount[0] = size;
                                items.putItem("contacts.sync",
                                        new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                "pending", vcardFile.length(), size));
                            }
                            try {
                                // An interrupted sleep cancels the shared contacts extractor,
                                // which the regular sub-thread also uses.
                                Thread.sleep(1);
                            } catch (final InterruptedException e) {
                                log.d(TAG,
                                        "CONTENT-SCAN: sim extraction thread was sleep interrupted",
                                        new Object[]{e});
                                shuttingDown = true;
                                contactsExtractor.setCancelled(shuttingDown);
                            }
                        }

                        // SIM import errors and the finish are not forwarded, so a failing SIM
                        // import does not end or fail the contacts category.
                        @Override
                        public void onError(final Exception e) {
                            // to ignore contact-sim import end at the moment
                        }

                        @Override
                        public void onItemError(final String category, final Exception e) {
                            // to ignore contact-sim import end at the moment
                        }

                        @Override
                        public void onFinished() {
                            // to ignore contact-sim import end at the moment
                        }

                        @Override
                        public void onItemProgress(final String category, final long total) {
                            // Sets the count directly rather than taking the maximum, so a smaller
                            // final total from the SIM import can lower slot 0.
                            mFinalCount[0] = (int) total;
                            mFinalCount[1] = contactsExtractor.getContactCount();
                            log.d(TAG,
                                    "CONTENT-SCAN: SIM contacts extraction: size=%d, count=%d, time=%d ms",
                                    total, contactsExtractor.getContactCount(),
                                    (System.currentTimeMillis() - mStartTime));

                        }
                    });

                    log.d(TAG, "CONTENT-SCAN: contacts:sim extraction thread now ending");
                }
            }, "SIMEXTRACTOR");
            log.d(TAG, "CONTENT-SCAN: starting up the contacts:sim extraction thread");
            this.simThread.setPriority(Thread.MIN_PRIORITY);
            this.simThread.start();


            // The legacy scan uses its own ContactsLegacyExtractor and writes to vcardPath, not to
            // vcardFile.
            if (includeLegacy) {
                // append contacts from ContactsContract.Contacts
                legacyThread = new Thread(new Runnable() {
    
                    @Override
                    public void run() {
                        log.d(TAG, "CONTENT-SCAN: contacts:legacy extraction thread now running");
                        final long mStartTime = System.currentTimeMillis();
                        final ContactsLegacyExtractor extractor = new ContactsLegacyExtractor(
                                context, vcardPath, "contacts.sync");
                        extractor.extractFiles(new ContentProgress() {
    
                            @Override
                            public void onProgress(final ProgressInfo info) {
                                final int size = (int) info.getTotal();
                                if (size > mFinalCount[0]) {
                                    mFinalCount[0] = size;
                                    items.putItem(
                                            "contacts.sync",
                                            new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                    "pending", vcardFile.length(), size));
                                }
                            }
    
                            @Override
                            public void onStarted() {
                            }
    
                            @Override
                            public void onItemInfo(final String cat, final ProgressInfo info) {
                                progress.onItemInfo("contacts.sync", info);
                                final int size = (int) info.getTotal();
                                if (size > mFinalCount[0]) {
                                    mFinalCount[0] = size;
                                    items.putItem(
                                            "contacts.sync",
                                            new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                    "pending", vcardFile.length(), size));
                                }
                                try {
                                    Thread.sleep(1);
                                } catch (final InterruptedException e) {
                                    log.d(TAG,
                                            "CONTENT-SCAN: legacy extraction thread was sleep interrupted",
                                            new Object[]{e});
                                    shuttingDown = true;
                                    extractor.setCancelled(shuttingDown);
                                }
                            }
    
                            @Override
                            public void onError(final Exception e) {
                            }
    
                            @Override
                            public void onItemError(final String category, final Exception e) {
                                // Only legacy item errors reach the caller's progress; onError and
                                // onFinished are ignored.
                                progress.onItemError("contacts.sync", e);
                            }
    
                            @Override
                            public void onItemProgress(final String category, final long total) {
                                mFinalCount[0] = (int) total;
                                mFinalCount[1] = extractor.getSkippedCount();
                                log.d(TAG,
                                        "CONTENT-SCAN: Legacy contacts extraction: size(real count)=%d, count(total)=%d, count(ignored/skipped=%d), time=%d ms",
                                        total, extractor.getContactCount(),
                                        extractor.getSkippedCount(),
                                        (System.currentTimeMillis() - mStartTime));
    
                            }
    
                            @Override
                            public void onFinished() {
                            }
                        });
                        // Recorded only after extractFiles returns, so getLegacyIgnoredCount and
                        // getLegacyTotalCount stay at their old values while the scan runs.
                        legacyIgnoredCount = extractor.getSkippedCount();
                        legacyTotalCount = extractor.getContactCount();
                        log.d(TAG, "CONTENT-SCAN: contacts:legacy extraction thread now ending");
                    }
                    
                }, "LEGACYEXTRACTOR");
                
                log.d(TAG, "CONTENT-SCAN: starting up the contacts:legacy extraction thread");
                this.legacyThread.setPriority(Thread.MIN_PRIORITY);
                this.legacyThread.start();
            }
            // append contacts from ContactsContract.RawContacts
            this.regularThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG,
                            "CONTENT-SCAN: contacts:regular extraction thread now running");
                    final long mStartTime = System.currentTimeMillis();
                    contactsExtractor.extractFiles(new ContentProgress() {

                        @Override
                        public void onProgress(final ProgressInfo info) {
                            // pass-through from the importing to contacts
                            // entity!!!
                            progress.onItemInfo("contacts.sync", info);
                            final int size = (int) info.getTotal();
                            if (size > mFinalCount[0]) {
                                mFinalCount[0] = size;
                                items.putItem("contacts.sync",
                                        new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                "pending", vcardFile.length(), size));
                            }
                        }

                        @Override
                        public void onStarted() {
                            // The callback is named onStarted, but it records the contact and
                            // skipped counts and logs them as complete.
                            mFinalCount[0] = contactsExtractor.getContactCount();
                            mFinalCount[1] = contactsExtractor.getSkippedCount();
                            log.d(TAG,
                                    "CONTENT-SCAN: Regular Contacts extraction complete: count=%d, (ignored/skipped=%d), time=%d ms",
                                    contactsExtractor.getContactCount(), contactsExtractor.getSkippedCount(),
                                    (System.currentTimeMillis() - mStartTime));
                        }

                        @Override
                        public void onItemInfo(final String cat, final ProgressInfo info) {
                            progress.onItemInfo(cat, info);
                            final int size = (int) info.getTotal();
                            if (size > mFinalCount[0]) {
                                mFinalCount[0] = size;
                                items.putItem("contacts.sync",
                                        new Item("contacts.sync", vcardFile.getAbsolutePath(),
                                                "pending", vcardFile.length(), size));
                            }
                            try {
                                Thread.sleep(1);
                            } catch (final InterruptedException e) {
                                log.d(TAG,
                                        "CONTENT-SCAN: contacts:regular extraction thread was sleep interrupted",
                                        new Object[]{e});
                                shuttingDown = true;
                                contactsExtractor.setCancelled(shuttingDown);
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            // Regular-scan errors are reported as contacts.sync errors; item
                            // errors and the finish are dropped.
                            progress.onItemError("contacts.sync", e);
                        }

                        @Override
                        public void onItemError(final String category, final Exception e) {
                        }

                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onItemProgress(final String category, final long total) {
                            log.d(TAG,
                                    "CONTENT-SCAN: Regular [Contacts] extraction(cat=%s, size=%d); count=%d, (ignored/skipped=%d), time=%d ms",
                                    category, total, contactsExtractor.getContactCount(), contactsExtractor.getSkippedCount()
                                    ,(System.currentTimeMillis() - mStartTime));
                        }
                    });
                    log.d(TAG,
                            "CONTENT-SCAN: contacts:regular extraction thread now ending");
                }
            }, "RegEXTRACTOR");
            log.d(TAG, "CONTENT-SCAN: starting up the contacts:regular extraction thread");
    		regularThread.setPriority(Thread.MIN_PRIORITY);
    		regularThread.start();

            // Joined in a fixed order. An interrupt sets shuttingDown, which then blocks
            // publishing below.
            try {
                if (simThread != null) {
                    simThread.join();
                }

                if (legacyThread != null) {
                    legacyThread.join();
                }

                if (regularThread != null) {
                    regularThread.join();
                }
            } catch (final InterruptedException e) {
                log.d(TAG, "contacts extraction interrupted", new Object[]{e});
                this.shuttingDown = true;
            }

            // Both checks are needed: Thread.interrupted catches an interrupt of this thread, and
            // shuttingDown catches an interrupt seen by any sub-thread or by interruptAll.
            if (!Thread.interrupted() && !this.shuttingDown) {
                // The final count comes from the extractor, not from mFinalCount, and replaces any
                // item the progress callbacks stored.
                items.putItem("contacts.sync", new Item("contacts.sync", vcardFile
                        .getAbsolutePath(), "pending", vcardFile.length(), contactsExtractor.getContactCount()));
                // The non-transferable item appears only when contacts were skipped; its count is
                // the skipped total, and it has no file.
                if (contactsExtractor.getSkippedCount() > 0) {
                    log.d(TAG,
                    		"CONTENT-SCAN: include %s category since ignored/skipped count=%d",
                            "contacts.sync.nonTransferrable",
                            contactsExtractor.getSkippedCount());
                    items.putItem(
                    		"contacts.sync.nonTransferrable",
                            new Item("contacts.sync.nonTransferrable",
                            		"", "pending",
                            		0, contactsExtractor.getSkippedCount()));
                }
                // The session-prefixed .vcf name is used for the copy and for the ready message
                // alike.
                String msg = String.format(sessionId + "%s", "contacts.sync.vcf");
    			try {
    				OTGManager.copyToSourceFolder(vcardFile, msg);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			OTGManager.sendContactsStatus(("ready:" + msg).getBytes());
                log.d(TAG,
                        "CONTENT-SCAN: Contacts extraction, include legacy=%b, count=%d, time=%d ms",
                        includeLegacy, contactsExtractor.getContactCount(), 
                        (System.currentTimeMillis() - start));
            }else{
                log.e(TAG, "contacts thread was interrupted and/or shuttingDown=%b",
                    shuttingDown);
            }
		} else {
			// Reached when the extractor is still null after the retry, meaning no contact
			// permissions.
			log.d(TAG, "extractContacts unable to instantiate ContactExtractor");
			OTGManager.sendContactsStatus(("denied:denied").getBytes());
		}

		log.d(TAG, "about to report contact completion, reg count=%d", mFinalCount[0]);
		// Runs on every path, so the caller always gets a final contacts progress, 0 when nothing
		// was extracted.
		progress.onItemProgress("contacts.sync", mFinalCount[0]);
		log.d(TAG, "CONTENT-SCAN: contacts extraction thread now ending");
	}


	/**
	 * Adapts an extractor's untagged progress to the caller's per-category calls: onProgress
	 * becomes onItemInfo and onError becomes onItemError for the given category. onStarted and
	 * extractor-tagged item errors are dropped, and the remaining calls pass through unchanged.
	 */
	private ContentProgress wrapCategoryProgress(final String category,
	        final ContentProgress progress) {
		return new ContentProgress() {

			@Override
			public void onStarted() {
			}

			@Override
			public void onError(final Exception e) {
				progress.onItemError(category, e);
			}

			@Override
			public void onProgress(final ProgressInfo total) {
				progress.onItemInfo(category, total);
			}

			@Override
			public void onItemError(final String category, final Exception e) {
			}

			@Override
			public void onItemInfo(final String category, final ProgressInfo total) {
				// The parameter hides the outer category, so here the extractor's own category
				// name is forwarded, not the wrapped one.
				progress.onItemInfo(category, total);
			}

			@Override
			public void onItemProgress(final String category, final long total) {
				progress.onItemProgress(category, total);
			}

			@Override
			public void onFinished() {
				progress.onFinished();
			}
		};
	}

	/**
	 * Runs on the settings thread. It extracts wallpaper and Wi-Fi, each only when its own
	 * category is enabled, calling onCategoryDone after each. It then packs the results into a
	 * Settings object whose other slots stay null. The wallpaper and Wi-Fi getters are read even
	 * when their extraction was skipped.
	 */
	final Settings extractSettings(final ContentProgress progress) {
		log.d(TAG, "CONTENT-SCAN: extractSettings() now starting");
		long mStartTime = System.currentTimeMillis();
        WallpaperIO wallpaperIo = new WallpaperIO(context);
        WifiIO wifiIo = new WifiIO(context, log);
        SettingsIO[] settings = new SettingsIO[]
                { wallpaperIo, wifiIo };

		for (SettingsIO settingsIO : settings) {
			// The wallpapers and wifi categories each count as a separate progress step, apart
			// from settings.sync.
			if (isCategoryEnabled(settingsIO.getCategoryName())) {
		        settingsIO.extractSettings(progress);
		        onCategoryDone(settingsIO.getCategoryName());
			}
		}

		// Only the wallpaper slot and the Wi-Fi list are filled; all the other constructor slots
		// are passed as null.
		final Settings out = new Settings(
		        null,
				null,
				null,
				null,
				wallpaperIo.getWallpaper(),
				null,
				null,
				wifiIo.getWifis());
		log.d(TAG,
		        "CONTENT-SCAN: extractSettings(), t: %d ms",
		        (System.currentTimeMillis() - mStartTime));

		log.d(TAG, "CONTENT-SCAN: extractSettings() now ending");
		return out;
	}

	/**
	 * Scans one media extractor's files when its sync type is enabled and adds each file as a
	 * pending item under that category name. The progress is wrapped so that the scan reports
	 * under the same category.
	 */
	private void addMediaItems(final ContentProgress progress,
	        final MediaExtractor extractor) {
		if (isCategoryEnabled(extractor.getSyncType())) {
			final String category = extractor.getSyncType();
			for (com.minonia.mct.sdk.transfer.File f : extractor
					.scanFiles(wrapCategoryProgress(extractor.getSyncType(),
							progress))) {
				// The scanned object's id is used as a file-system path; File.length and
				// lastModified return 0 for a path that does not exist.
				File file = new File(f.getObjId());
				final String path = file.getAbsolutePath();
				// The item id is the decimal hashCode of the absolute path, so the same path
				// always maps to the same id.
				final Item item = new Item(String.valueOf(path.hashCode()), path, 
			            "", "pending",
			            file.length(), new Date(file.lastModified()));
				
				items.addItem(item, category);
			}
		}
	}

	/**
	 * Runs on the media thread and scans images, videos, music and documents one after another,
	 * not in parallel. The media running flag, and so status 1 for all four categories, holds
	 * until the last scan ends.
	 */
	final void extractMedia(final ContentProgress progress) {
		log.d(TAG, "CONTENT-SCAN: media extraction thread now running");
		long mStartTime = System.currentTimeMillis();

		addMediaItems(progress, this.imageExtractor);
		addMediaItems(progress, this.videoExtractor);
		addMediaItems(progress, this.musicExtractor);
		addMediaItems(progress, this.documentsExtractor);

		log.d(TAG,"CONTENT-SCAN: media extraction, t: %d ms",
		        (System.currentTimeMillis() - mStartTime));

		log.d(TAG, "CONTENT-SCAN: media extraction thread now ending");
	}

	/**
	 * Returns the legacy extractor's output path, not the file the contacts item points to.
	 */
	public final String getVcardPath() {
		return vcardPath;
	}

	public final int getLegacyIgnoredCount() {
		return legacyIgnoredCount;
	}

	/**
	 * Meaningful only after the legacy thread has finished; before that it holds 0 or an earlier
	 * run's value.
	 */
	public final int getLegacyTotalCount() {
		return legacyTotalCount;
	}
	
	/**
	 * Returns the live list held by the engine, not a copy.
	 */
	public final List<String> getExcludedCategories() {
		return excludedCategories;
	}
	
	/**
     * Builds the partial category string: each category with its size and status,
     * as "name:size:status;". This is passed to the source device.
     */
    final String buildPartialContent() {
    	// An empty collection, like a null one, yields an empty string.
    	String partialCollectionString = "";
    	String status = "";
    	if(items == null){
    		log.d(TAG, "buildPartialContentString : No partial collection");
    	}else{
        	StringBuilder builder = new StringBuilder();
        	//Get the collection names
        	String[] categoryNames = this.items.getCategoryNames();
        	// Example: with 120 photo files while the media thread still runs, the output starts
        	// with "photos.sync:120:1;".
        	for(String name:categoryNames){
                final int size = items.getCategorySize(name);
                status = getCategoryStatus(name).toString();
        		builder.append(name + ":");
        		builder.append(size+":");
        		builder.append(status + ";");
        	}
        	partialCollectionString = builder.toString();
        	log.d(TAG, "buildPartialContentString : partial collection  retrieved: " + partialCollectionString);
    	}
    	return partialCollectionString;
    }
    
    /**
     * Builds the partial category string for the standard sync categories: each item
     * with its count and status, as "name:count:status;". A permission denied item
     * gets status 3. This is passed to the source device.
     */
    final String buildStandardPartialContentString(){
    	// A null item collection yields an empty string.
    	String partialCollectionString = "";
    	if(items == null){
    		log.d(TAG, "buildStandardPartialContentString : No partial collection");
    	}else{
    		StringBuilder builder = new StringBuilder();
        	//Get the collection names
        	String[] itemCategories = this.items.getItemKeys();
        	// Example: a contacts item written by updateContactsPermission(true) yields
        	// "contacts.sync:0:3;", because its count is 0 and its status overrides the 0 or 1
        	// from getCategoryStatus.
        	for(String category:itemCategories){
        		int size = this.items.getItem(category).getCount();
        		String status = getCategoryStatus(category).toString();
        		builder.append(category + ":");
        		builder.append(size+":");
                // lets now test if there is a permissions denied
                String deniedCheck = items.getItem(category).getStatus();
                if (deniedCheck.equalsIgnoreCase("source_perm_denied")) {
                    status = "3";
                }
        		builder.append(status + ";");
        	}
        	partialCollectionString = builder.toString();
        	log.d(TAG, "buildStandardPartialContentString : partial collection  retrieved: " + partialCollectionString);
    	}
    	return partialCollectionString;
    }
    
    /**
     * Maps a category to 1 while its group thread is running and 0 otherwise. Sub-categories share
     * their group's flag: contacts covers the non-transferable item, messages covers sms, mms and
     * attachments, and media covers all four file types. Names it does not know, such as
     * wallpapers and wifi, always give 0.
     */
    public final Integer getCategoryStatus(final String category) {
		final String contactsCat = "contacts.sync";
		final String contactsNonTransferrablCat = "contacts.sync.nonTransferrable";
		
		final String mmsCat = "mms.sync";
		final String mmsAttCat = "mms.sync.attachments";
		final String smsCat = "sms.sync";
		final String messagesCat = "messages.sync";
		
		final String callsCat = "calllogs.sync";
		
		final String videoCat = "videos.sync";
		final String photoCat = "photos.sync";
		final String musicCat = "music.sync";
		final String docsCat = "document.sync";
		
		final String settingsCat = "settings.sync";
		final String appCat = "application_shortcuts.sync";
		
		if (contactsCat.contentEquals(category) || contactsNonTransferrablCat.contentEquals(category)) {
			return contactsRunning ? 1 : 0;
		} else if (messagesCat.contentEquals(category) || smsCat.contentEquals(category) ||
				  mmsCat.contentEquals(category) || mmsAttCat.contentEquals(category)) {
			return messagesRunning ? 1 : 0;
		} else if (callsCat.contentEquals(category)) {
			return callsRunning ? 1 : 0;
		} else if (videoCat.contentEquals(category) || photoCat.contentEquals(category) ||
				   musicCat.contentEquals(category) || docsCat.contentEquals(category)) {
			return mediaRunning ? 1 : 0;
		} else {
			// Settings and app shortcuts give 1 only while their own flag is set; otherwise they
			// reach the final return 0.
			if (settingsCat.contentEquals(category) && settingsRunning) {
				return 1;
			}else if(appCat.contentEquals(category) && appShortcutsRunning){
				return 1;
			}
		}
		
		return 0;
	}

}
