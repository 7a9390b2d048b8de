/*
 * Reads an unpacked device backup from local storage and turns its contacts, SMS and MMS messages,
 * call history and photo and video files into output files and pending entries in the sync DB. The
 * constructor prepares a Files table that maps each backed-up relative path to a file ID. It
 * either parses an .mbdb manifest into a new local database or opens the database that ships
 * beside the backup. Each extractor asks findFileByPattern where its source database lies, opens
 * it through the helper, checks the shared encrypted flag, queries it, writes JSON or vCard output
 * under outputDir and registers the result with syncDb. checkBackupEncryption is the entry point
 * that runs the four extractors, on worker threads or in sequence, and the Files database has to
 * stay open until they finish.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.MbdbRecord;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.OTGiosMbdbParser;
import com.minonia.p2p.containers.Item;
import com.minonia.storage.util.IOUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class OTGiosDB {
	/**
	 * Writer for the vCard output; extractContactsVCard opens it lazily on the first contact and
	 * closes it in that method's finally block.
	 */
	private BufferedWriter vcfWriter;

	private String vcfFileName;
	/**
	 * Selects the Ezvcard write call in extractContactsVCard; that method sets it to 1, which
	 * matches none of the 2, 3 or 4 branches and falls through to the last one.
	 */
	private int vcardVersion;
	/**
	 * The output names below are assigned at the start of extractSmsMessages and extractCallLogs
	 * and are then appended to outputDir.
	 */
	private String attachmentsDir;
	private String smsJsonName;
	private String mmsJsonName;
	private String attachmentsZipName;
	private String callLogsJsonName;
	private static final String pathSeparator = File.separator;
	
	/**
	 * Helper for the Files database opened by the constructor; each extractor builds its own
	 * helper for its source database.
	 */
	private OTGiosDB$OTGiosDBHelper dbHelper;
	/**
	 * The Files database that maps relative paths to file IDs; findFileByPattern and queryFileId
	 * query it. It is null when the constructor found nothing usable, and after closeDatabase.
	 */
	private SQLiteDatabase database;
	/**
	 * Shared flag that is cleared before every helper open and read right after it; a true value
	 * makes the caller skip extraction and registration, and isDatabaseOpen requires it to be
	 * false.
	 */
	boolean encrypted = false;
	/**
	 * backupDir followed by the prefix passed in; the constructor's second branch opens
	 * backupPrefix plus ".db".
	 */
	private String backupPrefix;
	private String backupDir;
	private String outputDir;
	/**
	 * Chooses how buildFilePath turns a file ID into a path: false for the .mbdb layout, true when
	 * the Files database came with the backup.
	 */
	private boolean hashedLayout;
	private Context context;
	
	private static final Pattern phonePattern = Pattern.compile("([\\# \\*]*)?(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])([\\# \\*]*)?");
	/**
	 * Set to true by each worker thread when it finishes; checkBackupEncryption clears it before
	 * starting them.
	 */
	private boolean contentScanned = false;
	int errorCode = 0;
	/** Set by the database helper when SQLite reports the opened backup database corrupt. */
	boolean dbCorrupted = false;
	/**
	 * Receives every pending or standard item produced by the extractors; it is used without a
	 * null check.
	 */
	private DB syncDb = null;
	/**
	 * When true, checkBackupEncryption runs the four extractors on separate threads and joins
	 * them; when false it calls them in turn on the caller's thread.
	 */
	boolean runExtractionThreads = true;
	/**
	 * Each worker clears its own thread field when it ends, and the matching Started flag is set
	 * before start and cleared at the end, so after start a null field with a false flag means
	 * that worker has ended.
	 */
	Thread mediaThread = null;
	Thread contactsThread = null;
	Thread messagesThread = null;
	Thread callsThread = null;
	boolean mediaThreadStarted = false;
	boolean contactsThreadStarted = false;
	boolean messagesThreadStarted = false;
	boolean callsThreadStarted = false;
	/**
	 * Path of the photo database found by parseMediaPhoto, reset to null by checkBackupEncryption;
	 * checkEncryptedMedia treats null as encrypted.
	 */
	private String mediaDbPath = null;
	/**
	 * True once extractContactsVCard has opened vcfWriter in the current run; reset in that
	 * method's finally block so the next run opens a fresh file.
	 */
	private boolean contactsWritten = false;

	/**
	 * Picks one of two layouts. If backupDir holds the prefix plus ".mbdb", the manifest is parsed
	 * and copied into a fresh local Files table; otherwise backupPrefix plus ".db" is opened as
	 * the Files table. If neither exists, or the manifest yields nothing, database stays null and
	 * isDatabaseOpen reports false. Example: localPath "/sd/bk" and prefix "Manifest" give
	 * backupDir "/sd/bk/" and backupPrefix "/sd/bk/Manifest".
	 */
	public OTGiosDB(Context ctx, String localPath, String bkpPrefix, String destLocalPath, DB db) {
		this.context = ctx;
		this.backupDir = withTrailingSeparator(localPath);
		this.backupPrefix = this.backupDir + bkpPrefix;
		this.outputDir = withTrailingSeparator(destLocalPath);
		this.syncDb = db;
		
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","constructor(%s)-opener", this.backupPrefix);
		// an .mbdb manifest has to be converted into a local Files table first
		String mbdbFName = bkpPrefix + ".mbdb";
		File mbdbFile = new File(this.backupDir + mbdbFName);
		if (mbdbFile.exists()) {
			hashedLayout = false;
			
			// populate local Files cache db
			OTGiosMbdbParser mbdbParser = new OTGiosMbdbParser(Mct.getInstance().getLog(),new File(this.backupDir), mbdbFName);
			if (mbdbParser.isUsable()) {
				String dbFName = bkpPrefix + ".db";
				String DATABASE_CREATE_SQL = "CREATE TABLE Files ( fileID text PRIMARY KEY, domain text, relativePath text, flags integer, file blob ); ";
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","generate DB=%s, SQL=%s", dbFName, DATABASE_CREATE_SQL);
				encrypted = false;
				this.dbHelper = new OTGiosDB$OTGiosDBHelper(this, this.context, dbFName);
				if (!encrypted) {
					database = this.dbHelper.getWritableDatabase();
					// The table is dropped and recreated, so rows from an earlier run never mix
					// with this manifest's records.
					database.execSQL("DROP TABLE IF EXISTS Files");
					database.execSQL(DATABASE_CREATE_SQL);

					Map<String, MbdbRecord> mbdbRecordsMap = mbdbParser.getRecords();
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","about to insert %d records:", mbdbRecordsMap.size());

					// One ContentValues object is reused, and every key is put again for each
					// record, so no value carries over from the previous row. flags and file are
					// stored as 0; the queries in this class read only fileID and relativePath.
					ContentValues values = new ContentValues();
					// All inserts run in one transaction that is committed only if the loop
					// finishes; an exception skips setTransactionSuccessful, and endTransaction
					// then rolls every insert back.
					database.beginTransaction();
					int recCounter = 0;
					try {
						for(String fileID: mbdbRecordsMap.keySet()) {
							values.put("fileID", fileID);
							values.put("domain", mbdbRecordsMap.get(fileID).getDomain());
							final String relPath = mbdbRecordsMap.get(fileID).getRelativePath();
							values.put("relativePath", relPath);
							values.put("flags", 0);
							values.put("file", 0);
							
							long rowInsertID = database.insert("Files", null,
									values);
							// insert returns -1 on failure; the record is logged and the loop goes
							// on with the next one.
							if (rowInsertID<=0) {
								Mct.getInstance().getLog().error("MCTSDK-OTG-OTGiosDB","\t.unable to insert fileID=%s into localDB=%s!!!", fileID, dbFName);
							}
							recCounter++;
							// Every 200 rows the transaction may pause for other users of the
							// database and a progress line is logged; at rec 400 both happen for
							// the second time.
							if ((recCounter%200) == 0) {
								database.yieldIfContendedSafely();
								Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.rec=%d with fileID=%s, relPath=%s", recCounter, fileID, relPath);
							}
						}
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			}
			else {
				Mct.getInstance().getLog().error("MCTSDK-OTG-OTGiosDB","\t.MBDB parser produced no results. Also check the log for exceptions");
				// Leaving database null makes isDatabaseOpen false, so checkBackupEncryption
				// returns false without extracting anything.
				database = null;
			}
		} else {
			// the Files table ships with the backup
			String dbName = this.backupPrefix + ".db";
			// Here the path is absolute under backupDir and the Files table is only read, so
			// nothing is created or dropped.
			if (new File(dbName).exists()) {
				hashedLayout = true;
				try {
					encrypted = false;
					dbHelper = new OTGiosDB$OTGiosDBHelper(this, this.context, dbName);
					database = dbHelper.getReadableDatabase();
				} catch (Exception e) {
					Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.constructor(db):: ", e.getMessage());
				}
			}
			else {
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","unable to locate db=%s!!", dbName);
			}
		}
	}
	
	/**
	 * Makes a directory string end with the platform separator so names can be appended directly;
	 * null or empty becomes "." plus the separator. On Android "/sd/bk" becomes "/sd/bk/", while
	 * "/sd/bk/" is kept as is.
	 */
	private static String withTrailingSeparator(String str) {
		if (TextUtils.isEmpty(str))
			str = "." + pathSeparator;
		else if (!str.endsWith(pathSeparator))
			str += pathSeparator;
		return str;
	}

	
	/**
	 * Closes and forgets the Files database; a second call does nothing because database is null
	 * by then. synchronized pairs it with isDatabaseOpen.
	 */
	public final synchronized void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","close (%s)", backupPrefix);
		}
	}

	/**
	 * True only when the Files database is open and the shared encrypted flag is false;
	 * checkBackupEncryption clears the flag first, so there the result depends on the database
	 * alone.
	 */
	public final synchronized boolean isDatabaseOpen() {
		return ((database != null) && !encrypted);
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.closeDatabase();
		super.finalize();
	}

	/* finds the contacts, SMS, call log and photo databases in the manifest,
	 * checks them for encryption and then runs the extraction
	 */
	public final boolean checkBackupEncryption() {
		// Starts as true and turns false only when the Files database is not open, or when the
		// joins are interrupted while encrypted is set; the four per-database checks below only
		// log their results.
		boolean encryptionFree = true;

		// Resets the results of any earlier run; encrypted has to be false here or isDatabaseOpen
		// would fail.
		mediaDbPath = null;
		contentScanned = false;
		encrypted = false;
		if (isDatabaseOpen()) {
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted()");
			
			String contactDbPath = findFileByPattern("/AddressBook.");
			if (TextUtils.isEmpty(contactDbPath))
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find Contacts in the set!");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() contacts : " + contactDbPath);
			// The result is only logged and a missing path is still passed on; each extractor
			// repeats the same path lookup itself.
			if (checkDbEncryption(contactDbPath))
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() contacts Encrypted but OK");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() contacts OK : SMS : " + contactDbPath);

			String smsDbPath = findFileByPattern("/sms.");
			if (TextUtils.isEmpty(smsDbPath))
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find SMS in the set!");
			if (checkDbEncryption(smsDbPath))
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() SMS Encrypted but OK");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() SMS OK : calls : " + smsDbPath);
			
			String callDbPath = findFileByPattern("/CallHistory.");
			if (TextUtils.isEmpty(callDbPath))
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find CallLogs in the set!");
			if (checkDbEncryption(callDbPath))
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() Calllogs Encrypted but OK");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() calls OK : photos : " + callDbPath);

			String photoDbPath = findFileByPattern("/Photos.");
			if (TextUtils.isEmpty(photoDbPath))
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find Photos in the set!");
			if (checkDbEncryption(photoDbPath)) 
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() photos Encrypted but OK");
			else
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkIfBackupIsEncrypted() : ALL GOOD");

			contentScanned = false;
			// Each worker clears its own thread field and Started flag when it ends. This is why
			// the joins below first copy the field into worker: a finished thread may already have
			// set the field to null.
			if (this.runExtractionThreads) {
				mediaThread = new Thread(new Runnable() {
					public void run() {
						parseMediaPhoto();
						contentScanned  = true;
						mediaThread = null;
						mediaThreadStarted = false;
					}
				});
				mediaThreadStarted = true;
				// Workers run at minimum priority; all four share encrypted, contentScanned,
				// mediaDbPath and the Files database.
				mediaThread.setPriority(Thread.MIN_PRIORITY);
				mediaThread.start();

				contactsThread = new Thread(new Runnable() {
					public void run() {
						extractContactsVCard();
						contentScanned  = true;
						contactsThread = null;
						contactsThreadStarted = false;
					}
				});
				contactsThreadStarted = true;
				contactsThread.setPriority(Thread.MIN_PRIORITY);
				contactsThread.start();

				messagesThread = new Thread(new Runnable() {
					public void run() {
						extractSmsMessages();
						contentScanned  = true;
						messagesThread = null;
						messagesThreadStarted = false;
					}
				});
				messagesThreadStarted = true;
				messagesThread.setPriority(Thread.MIN_PRIORITY);
				messagesThread.start();

				callsThread = new Thread(new Runnable() {
					public void run() {
						extractCallLogs();
						contentScanned  = true;
						callsThread = null;
						callsThreadStarted = false;
					}
				});
				callsThreadStarted = true;
				callsThread.setPriority(Thread.MIN_PRIORITY);
				callsThread.start();
				
				// Joins in the order media, messages, calls, contacts; the order only affects
				// logging, since the method goes on only after all four have ended.
				try {
					Thread worker;
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: Checking if Media thread is finished");
					if ((worker = mediaThread) != null)
						worker.join();
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: Checking if Messages thread is finished");
					if ((worker = messagesThread) != null)
						worker.join();
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: Checking if Calls thread is finished");
					if ((worker = callsThread) != null)
						worker.join();
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: Checking if Contacts thread is finished");
					if ((worker = contactsThread) != null)
						worker.join();
				} catch(InterruptedException e) {
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: ALL extraction thread was interrupted", e);
					// An interrupt returns at once without waiting for the remaining workers.
					if (encrypted)
						encryptionFree = false;
					return encryptionFree;
				}
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","CONTENT-SCAN: All Extraction Controller Threads Ended(2)");
			} else {
				// Sequential fallback in the same order in which the threads are started.
				parseMediaPhoto();
				extractContactsVCard();
				extractSmsMessages();
				extractCallLogs();
			}
				
		} else {
			encryptionFree = false;
		}

		return encryptionFree;
	}

	/**
	 * Reports whether the photo database found by the last parseMediaPhoto is encrypted by
	 * reopening it. A null mediaDbPath means no photo database was found or the scan has not run
	 * since checkBackupEncryption reset it, and it counts as encrypted, returning true.
	 */
	public final boolean checkEncryptedMedia() {
		boolean result = false;
		
		Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","checkForEncryptedMedia() check : " + mediaDbPath);

		if (mediaDbPath == null) {
			result = true;
		} else {
			result = checkDbEncryption(mediaDbPath);
		}
		if (result) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","checkForEncryptedMedia() check true");
		} else {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","checkForEncryptedMedia() check false");
		}
		
		return result;
	}
	
	/**
	 * Opens dbName through a new helper only to see whether the open set encrypted, then closes
	 * it. The finally block returns true whenever the flag is set, replacing any pending result,
	 * including after a failed open. An exception with the flag unset is logged and gives false.
	 */
	private boolean checkDbEncryption(String dbName) {
		SQLiteDatabase intdb = null;
		try {
			encrypted = false;
			intdb = new OTGiosDB$OTGiosDBHelper(this, this.context, dbName).getReadableDatabase();
			if (encrypted) {
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkForEncryptedDB() : encrypted(1)");
				return true;
				}
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkForEncryptedDB() : successfully opened db=%s" + dbName);
		} catch (Exception e) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","checkForEncryptedDB():: " + e.getMessage());
		}
		finally {
			IOUtils.closeQuietly(intdb);
			if (encrypted) {
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkForEncryptedDB() : encrypted(2)");
				return true;
			}
		}
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","checkForEncryptedDB() : OK");
		return false;
	}
	
	
	/**
	 * Queues each live photo or video listed in the backup's photo database for sync. For every
	 * ZGENERICASSET row it keeps known media extensions and drops rows with ZTRASHEDSTATE above 0.
	 * It maps ZDIRECTORY and ZFILENAME to a relative path and looks that path up in the Files
	 * table. If the backed-up file exists and is not empty, it inserts a pending item into
	 * photos.sync or videos.sync.
	 */
	public final void parseMediaPhoto() {
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.parseMediaPhoto()-enter()");

		String photoDbPath = findFileByPattern("/Photos.");
		if (TextUtils.isEmpty(photoDbPath)) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find '%%%s%%' in the set!", "/Photos.");
			return;
		}

		// Recorded before the open, so checkEncryptedMedia can recheck this database even when
		// this method stops on encryption.
		mediaDbPath = photoDbPath;
		
		SQLiteDatabase intdb = null;
		Cursor cursor = null;
        try {
    		encrypted = false;
    		intdb = new OTGiosDB$OTGiosDBHelper(this, this.context, photoDbPath).getReadableDatabase();
    		if (encrypted) {
                /*
                 *  Encrypted phone DBs cannot be opened. So exit immediately.
                 */
                return;
            }
    		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.successfully opened db=%s", photoDbPath);

			// VALUES(ZTRASHEDSTATE,ZDIRECTORY,ZFILENAME)
			cursor = intdb.query("ZGENERICASSET", new String[]{"ZTRASHEDSTATE","ZDIRECTORY","ZFILENAME"}, null, null, null, null, null);
			
			// nCounterTotal counts every row read and appears in log lines; nCounter counts only
			// queued items and becomes each Item's sequence number, starting at 1.
			if (null != cursor) {
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.queried photo db table=%s. Got=%d rows.", "ZGENERICASSET", cursor.getCount());
				int nCounterTotal=0, nCounter=0;
				while(cursor.moveToNext()) {
					nCounterTotal++;
					String fname = cursor.getString(cursor.getColumnIndex("ZFILENAME"));
					if (!matchesExtension(fname, ".JPG,.PNG,.HEIC,.MOV,.MP4,.M4V,.3GP")) {
						Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.filtered out %s as an image. skip row=%d", fname, nCounterTotal);
						continue;
					}
					
					int nTrashed = cursor.getInt(cursor.getColumnIndex("ZTRASHEDSTATE"));
					if (nTrashed > 0) {
						Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.%s marked as TRASHED. skip row=%d", fname, nCounterTotal);
						continue;
					}
					
					String dpath = cursor.getString(cursor.getColumnIndex("ZDIRECTORY"));
					// Example on Android: ZDIRECTORY "DCIM/100" and ZFILENAME "IMG_1.JPG" give
					// "Media/DCIM/100/IMG_1.JPG", which has to match a relativePath exactly
					// because queryFileId compares with equality.
					String relPath = "Media/" + dpath + pathSeparator + fname;
					
					String realFileID = queryFileId(relPath);
					if (null == realFileID) {
						Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.%d. relativePath=%s yield empty cursor!", nCounterTotal, relPath);
						continue;
					}

					String workPath = buildFilePath(backupDir, realFileID);
					File file = new File(workPath);
					if (file.exists() && (file.length() > 0)) {
						// The item key is the file ID, its name is the relative path, and its size
						// is the length on disk.
						Item item = new Item(realFileID, relPath, "pending", file.length(), ++nCounter);
						item.setLocalPath(workPath);
						DB.getMimeTypeFromUrl(relPath);
						// The second list holds only image extensions, so .MOV, .MP4, .M4V and
						// .3GP files go to videos.sync, while for example "IMG_2.HEIC" goes to
						// photos.sync.
						if (matchesExtension(relPath, ".JPG,.PNG,.HEIC,"))
							syncDb.insertPendingItem(item, "photos.sync");
						else
							syncDb.insertPendingItem(item, "videos.sync");
					} else {
						Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.media file %s may be empty or not exists!", workPath);
					}
				}
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.Done parsing. Processed %d rows.", nCounter);
			}
		} catch (Exception e1) {
    		Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.parseMediaPhoto():: ", e1.getMessage());
        } finally {
            // Cursor and database are closed on every path, including the early return on
            // encryption.
            OTGiosUtil.closeCursor(cursor);
            IOUtils.closeQuietly(intdb);
            if(encrypted) {
                return;
            }
        }
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.parseMediaPhoto()-exit()");
	}

	/**
	 * Looks up the file ID stored for an exact relativePath, passing the path as a bound
	 * parameter. Returns null for an empty argument, for no match and for more than one match, so
	 * only a unique row yields an ID. For example, "Media/DCIM/100/IMG_1.JPG" with one matching
	 * row returns that row's fileID.
	 */
	private String queryFileId(String realFname) {
		String fileID = null;
		if (TextUtils.isEmpty(realFname))
			return null;
		StringBuilder sb = new StringBuilder("SELECT * FROM ");
		sb.append("Files");
		sb.append(" WHERE ");
		sb.append("relativePath");
		sb.append(" = ?");
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.get fileID from mDB. query=%s", sb.toString());
		// Requires the Files database to be open.
		Cursor cursor = database.rawQuery(sb.toString(), new String[]{realFname});
		if (null == cursor) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.%s yield empty cursor!", realFname);
		} else if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.%s yield %d rows! unable to process.", realFname, cursor.getCount());
		} else {
			fileID = cursor.getString(cursor.getColumnIndex("fileID"));
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.relPath=%s has fileID=%s", realFname, fileID);
		}
		OTGiosUtil.closeCursor(cursor);
		return fileID;
	}

	/**
	 * Takes the text from the last dot to the end, upper-cases it and tests whether it occurs
	 * anywhere in the comma-separated list. Names that are null, empty, shorter than four
	 * characters or without a dot never match. Example: "clip.mov" gives ".MOV", which occurs in
	 * the media list but not in the image list.
	 */
	private boolean matchesExtension(String fName, String exts) {
		if (TextUtils.isEmpty(fName) || fName.length() < 4) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.not valid (short) path=%s", fName);
			return false;
		}
		int lastDotIndex = fName.lastIndexOf('.');
		if (lastDotIndex < 0) return false;
		
		fName = fName.substring(lastDotIndex);
		if(exts.contains(fName.toUpperCase()))
			return true;
		else
			return false;
	}

	/**
	 * Turns a file ID into a path under base. In the hashed layout the ID's first two characters
	 * become a folder: "ab34ef" under "/sd/bk/" gives "/sd/bk/ab/ab34ef". There, a null ID, an
	 * empty ID or an ID of two characters or fewer gives an empty string.
	 */
	private String buildFilePath(String base, String fName) {
		if (!hashedLayout) {
			// flat layout: files lie directly in the backup folder
			return base + fName;
		} else {
			// hashed layout: files lie in a subfolder named after the first two characters
			if (TextUtils.isEmpty(fName) || (fName.length() <= 2)) {
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.can NOT build file name from fileID=%s", fName);
				return "";
			}
			return base + fName.substring(0, 2) + pathSeparator + fName;
		}
	}

	/**
	 * Returns the part after the last separator, or an empty string when there is none;
	 * "/sd/bk/ab/ab34ef" gives "ab34ef". It supplies the key of the contacts item.
	 */
	private static String getFileName(String path) {
		if (TextUtils.isEmpty(path) 
			|| path.lastIndexOf(pathSeparator) < 0)
			return "";
		return path.substring(path.lastIndexOf(pathSeparator) + 1);
	}

	/**
	 * Writes every ABPerson row of the backup's contacts database as a vCard 3.0 entry into
	 * IosVCfromDB.vcf under outputDir, then registers the file in contacts.sync with the number of
	 * contacts. For each person it builds names, nickname, organization, title, birthday and note
	 * from the row. It then adds phones, emails, addresses and URLs from a second query joined to
	 * their labels.
	 */
	public final void extractContactsVCard() {
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractContactsVCard()-enter(%s, %d)", "IosVCfromDB.vcf", 1);

		vcfFileName = "IosVCfromDB.vcf";
		// With version 1, none of the 2, 3 or 4 branches below match, so the last branch writes
		// each card without a product ID.
		vcardVersion = 1;
		int contactCount = 0;
		String contactDbPath = findFileByPattern("/AddressBook.");
		if (TextUtils.isEmpty(contactDbPath)) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find contacts in the set!");
			return;
		}

		Cursor cursor = null;
		SQLiteDatabase intdb = null;
        try {
    		encrypted = false;
    		intdb = new OTGiosDB$OTGiosDBHelper(this, this.context, contactDbPath).getReadableDatabase();
			if (encrypted) {
                /*
                 *  Encrypted phone DBs cannot be opened. So exit immediately.
                 */
                return;
			}
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.successfully opened db=%s",contactDbPath);
			
			// ABMultiValue property: 3 = phone, 4 = email, 5 = address, 22 = URL
			String[] columns = new String[]{  "ROWID"
											, "Prefix"
											, "Suffix"
											, "First"
											, "Middle"
											, "Last"
											, "Note"
											, "Nickname"
											, "Organization"
											, "Department"
											, "JobTitle"
											, "Birthday"
											};
			StringBuilder query = new StringBuilder(2);
			query.append("SELECT ");
			for (int ix=0; ix<columns.length; ix++) {
				if (ix > 0) query.append(", ");
				query.append(columns[ix]);
			}
			query.append(" FROM ");
			query.append("ABPerson");
			query.append(" ORDER BY ");
			query.append("ROWID");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","QUERY=%s", query.toString());
			cursor = intdb.rawQuery(query.toString(),null);
			if (null == cursor) {
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.exit. queried for contacts, no results, contacts=0");
				return;
			}
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\tquery for Contacts yielded %d entries.", cursor.getCount());

			VCard vCard = new VCard();
			StructuredName structName = new StructuredName();
			// A fresh VCard and StructuredName are created for every row, so no property carries
			// over between contacts.
			while(cursor.moveToNext()) {
				int personID = cursor.getInt(cursor.getColumnIndex("ROWID"));
				String strFirst = cursor.getString(cursor.getColumnIndex("First"));				
				String strMiddle = cursor.getString(cursor.getColumnIndex("Middle"));				
				String strLast = cursor.getString(cursor.getColumnIndex("Last"));
				
				// Builds "First Middle Last" while skipping nulls; First "Ann", Middle null and
				// Last "Lee" give "Ann Lee".
				String strName = joinNames("", strFirst);
				strName = joinNames(strName, strMiddle);
				strName = joinNames(strName, strLast);
				
				vCard = new VCard(VCardVersion.V3_0);
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.%d).Formatted name=%s", contactCount+1, strName);

				structName = new StructuredName();
				structName.setGiven(strFirst);
				structName.setFamily(strLast);

				// prefix
				String strPrefix = cursor.getString(cursor.getColumnIndex("Prefix"));
				// The prefix list of the new StructuredName is empty, so any non-empty prefix is
				// added and also placed in front of the formatted name, giving for example "Dr Ann
				// Lee".
				if (!TextUtils.isEmpty(strPrefix) && !structName.getPrefixes().contains(strPrefix)) {
					structName.getPrefixes().add(strPrefix);
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.new prefix, structName=%s", structName.toString());
					strName = joinNames(strPrefix, strName);
				}
				
				// suffix
				String strSuffix = cursor.getString(cursor.getColumnIndex("Suffix"));
				if (!TextUtils.isEmpty(strSuffix) && !structName.getSuffixes().contains(strSuffix)) {
					structName.getSuffixes().add(strSuffix);
					Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.new suffix, structName=%s", structName.toString());
					// A non-empty suffix is likewise appended to the formatted name, so "Dr Ann
					// Lee" becomes "Dr Ann Lee Jr".
					strName = joinNames(strName, strSuffix);
				}
				
				// joinNames never returns null, so a FormattedName is always set; it is empty when
				// all name fields are null.
				FormattedName fName = strName == null ? null : new FormattedName(strName);
				vCard.setProperty(FormattedName.class, fName);
				vCard.setProperty(StructuredName.class, structName);

				String strNick = cursor.getString(cursor.getColumnIndex("Nickname"));
				if (!TextUtils.isEmpty(strNick)) {
					String[] nickNamesArray = new String[]{strNick};
					Nickname nickname = null;
					if ( nickNamesArray[0] != null) {
						nickname = new Nickname();
						nickname.getValues().addAll(Arrays.asList(nickNamesArray));
					}
					vCard.setProperty(Nickname.class, nickname);
				}
				
				// organization
				String strOrg = cursor.getString(cursor.getColumnIndex("Organization"));
				String strDepart = cursor.getString(cursor.getColumnIndex("Department"));
				// Both values become one organization with two units; a lone department or a lone
				// organization becomes a single unit.
				if (!TextUtils.isEmpty(strOrg) && !TextUtils.isEmpty(strDepart)) {
					vCard.setOrganization(strOrg, strDepart);
				} else if (!TextUtils.isEmpty(strDepart)) {
					vCard.setOrganization(new String[]{strDepart});
				} else if (!TextUtils.isEmpty(strOrg)) {
					vCard.setOrganization(new String[]{strOrg});
				}
				
				// TITLE
				String strTitle = cursor.getString(cursor.getColumnIndex("JobTitle"));
				// The card was created for this row and holds no titles yet, so any non-empty job
				// title is added.
				if (!TextUtils.isEmpty(strTitle) && !vCard.getTitles().contains(new Title(strTitle))) {
					vCard.addTitle(new Title(strTitle));
				}
				
				String strBirthday = cursor.getString(cursor.getColumnIndex("Birthday"));
				if (!TextUtils.isEmpty(strBirthday))
					vCard.setProperty(Birthday.class, new Birthday(strBirthday));

				String strNote = cursor.getString(cursor.getColumnIndex("Note"));
				if (!TextUtils.isEmpty(strNote)) {
					List<Note> notes = vCard.getNotes();
					if (notes != null && !notes.contains(new Note(strNote)))
						vCard.addNote(new Note(strNote));
				}
				
				// The person's ROWID is written into the SQL text as an integer. Rows are joined
				// to their labels through ABMultiValueLabel.rowid and sorted by property, then
				// label, so each card lists phones, then emails, addresses and URLs.
				StringBuilder multiValueQuery = new StringBuilder(4);
				multiValueQuery.append("SELECT ");
				multiValueQuery.append("property");
				multiValueQuery.append(", ");
				multiValueQuery.append("label");
				multiValueQuery.append(", ");
				multiValueQuery.append("ABMultiValueLabel.value" + " label_value");
				multiValueQuery.append(", ");
				multiValueQuery.append("ABMultiValue.value" + " match_value");
				multiValueQuery.append(" FROM ");
				multiValueQuery.append("ABMultiValue");
				multiValueQuery.append(", ");
				multiValueQuery.append("ABMultiValueLabel");
				multiValueQuery.append(" WHERE ");
				multiValueQuery.append("record_id");
				multiValueQuery.append(" = ");
				multiValueQuery.append(personID);
				multiValueQuery.append(" AND ");
				multiValueQuery.append("ABMultiValueLabel");
				multiValueQuery.append(".");
				multiValueQuery.append("rowid");
				multiValueQuery.append(" = ");
				multiValueQuery.append("label");
				multiValueQuery.append(" ORDER BY ");
				multiValueQuery.append("property");
				multiValueQuery.append(", ");
				multiValueQuery.append("label");
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","QUERY=%s", multiValueQuery.toString());
				Cursor multiValueCursor = null;
				try {
					multiValueCursor = intdb.rawQuery(multiValueQuery.toString(), null);
		
					// get multi-values for the current ABPerson (contact)
					if (null == multiValueCursor) {
						Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.exit. queried for contact multivalues, no results");
					} else {
						Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\tquery for Contact multivalues yielded %d entries.", multiValueCursor.getCount());

						while(multiValueCursor.moveToNext()) {
							// retrieve and save multi-value to the vCard
							int propertyID = multiValueCursor.getInt(multiValueCursor.getColumnIndex("property"));
							String strType = multiValueCursor.getString(multiValueCursor.getColumnIndex("label_value"));
							String strValue = multiValueCursor.getString(multiValueCursor.getColumnIndex("match_value"));
							// Each label is compared as an exact string; a phone whose label
							// matches none of the cases is still added, with no type.
							if (propertyID == 3) {
								Telephone telephone = new Telephone(strValue);
								if (strType.contentEquals("_$!<Work>!$_")) {
									telephone.getTypes().add(TelephoneType.VOICE);
									telephone.getTypes().add(TelephoneType.WORK);
								} else if (strType.contentEquals("VOICE")) {
									telephone.getTypes().add(TelephoneType.VOICE);
									telephone.getTypes().add(TelephoneType.PREF);
								} else if (strType.contentEquals("_$!<Home>!$_")) {
									telephone.getTypes().add(TelephoneType.VOICE);
									telephone.getTypes().add(TelephoneType.HOME);
								} else if (strType.contentEquals("_$!<Mobile>!$_")) {
									telephone.getTypes().add(TelephoneType.VOICE);
									telephone.getTypes().add(TelephoneType.CELL);
								} else if (strType.contentEquals("_$!<HomePage>!$_")) {
									telephone.getTypes().add(TelephoneType.PAGER);
									telephone.getTypes().add(TelephoneType.HOME);
								} else if (strType.contentEquals("_$!<Pager>!$_")) {
									telephone.getTypes().add(TelephoneType.PAGER);
								} else if (strType.contentEquals("_$!<HomeFAX>!$_")) {
									telephone.getTypes().add(TelephoneType.FAX);
									telephone.getTypes().add(TelephoneType.HOME);
								} else if (strType.contentEquals("_$!<WorkFAX>!$_")) {
									telephone.getTypes().add(TelephoneType.FAX);
									telephone.getTypes().add(TelephoneType.WORK);
								} else if (strType.contentEquals("_$!<OtherFAX>!$_")) {
									telephone.getTypes().add(TelephoneType.FAX);
								}
								
								vCard.addTelephoneNumber(telephone);
							}
							else if (propertyID == 4) {
								Email email = new Email(strValue);
								if (strType.contentEquals("_$!<Work>!$_")) {
									email.getTypes().add(EmailType.WORK);
								} else if (strType.contentEquals("_$!<Home>!$_")) {
									email.getTypes().add(EmailType.HOME);
								}
								vCard.addEmail(email);
							}
							else if (propertyID == 5) {
								Address address = new Address();
								if (strType.contentEquals("_$!<Work>!$_")) {
									address.getTypes().add(AddressType.WORK);
								} else if (strType.contentEquals("_$!<Home>!$_")) {
									address.getTypes().add(AddressType.HOME);
								}
								// The whole stored value goes into the street field; no other
								// address part is filled.
								address.setStreetAddress(strValue);
								vCard.addProperty((VCardProperty) address);
							} else if (propertyID == 13) {
								// property 13 is not exported
							}
							else if (propertyID == 22) {
								Url url = new Url(strValue);
								if (strType.contentEquals("_$!<Work>!$_")) {
									url.setType("work");
								} else if (strType.contentEquals("_$!<Home>!$_")) {
									url.setType("home");
								}
								vCard.addProperty((VCardProperty) url);
							}
						}
					}
				} catch (Exception e) {
					// the contact is still written without the multi-values
				} finally {
		            OTGiosUtil.closeCursor(multiValueCursor);
				}
				
				// The output file is created only when the first contact is ready, so a database
				// without people creates no file. FileWriter truncates any earlier file of that
				// name.
				if (!contactsWritten) {
					final String filePath = this.outputDir + vcfFileName;
					vcfWriter = new BufferedWriter(new FileWriter(filePath));
					contactsWritten = true;
					Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.vcWrite opened res file=%s", filePath);
				}

				if (3 == vcardVersion) {
					Ezvcard.write(vCard).prodId(false).go(vcfWriter);
				}
				else if (2 == vcardVersion) {
					Ezvcard.write(vCard).prodId(false).go(vcfWriter);
				}
				else if (4 == vcardVersion)
					Ezvcard.write(vCard).go(vcfWriter);
				else {
					Ezvcard.write(vCard).prodId(false).go(vcfWriter);
				}
				
				// Counts written cards; the total becomes the item count registered in
				// contacts.sync.
				contactCount++;
			}
			if (contactsWritten)
				vcfWriter.flush();
		}
		catch(Exception e) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.extractContactsVCard():: ", e.getMessage());
		}
		finally {
            // Cleanup runs on every exit: the writer is closed and contactsWritten is reset, then
            // the encrypted check stops registration. Otherwise a non-empty file at the output
            // path is registered, keyed by the source database's file name.
            OTGiosUtil.closeCursor(cursor);
            IOUtils.closeQuietly(intdb);
            IOUtils.closeQuietly(vcfWriter);
            contactsWritten = false;
            if (encrypted) {
				return;
			}
            final String resPath = this.outputDir + vcfFileName;
			final File resFile = new File(resPath);
			if(resFile.exists() && (resFile.length() > 0)) {
				Item vcItem = new Item(getFileName(contactDbPath), "IosVCfromDB.vcf", "pending", resFile.length(), contactCount);
				vcItem.setLocalPath(resPath);
				syncDb.insertStandardItem("contacts.sync", vcItem, true);
			}
		}
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractContactsVCard()-exit()");
	}
	
	/**
	 * Joins two parts with one space and treats null as absent: (null, null) gives "", ("", "Ann")
	 * gives "Ann" with no leading space, and ("Ann", "Lee") gives "Ann Lee".
	 */
	private static String joinNames(String name1, String name2) {
		if (name1 == null && name2 == null)
			return "";
		else if (name1 == null)
			return name2;
		else if (name2 == null)
			return name1;
		return name1 + (name1.length() > 0 ? " " : "") + name2;
	}
	
	/**
	 * Converts the message table of the backup's SMS database into sms.sync.json and
	 * mms.sync.json, each holding {"messages":[...]}, and registers both with their counts. A row
	 * becomes MMS when its attachment flag is 1 or it belongs to a named group chat; otherwise it
	 * is an SMS. MMS entries get header attributes, recipients from the group's participants,
	 * parts for attachments, a SMIL layout and the text, and a total size.
	 */
	public final void extractSmsMessages() {

		int writtenSmsCount = 0, writtenMmsCount = 0;

		// Both stores are used here only to turn a Message into JSON.
		SmsClientMessageStore smsWriter = new SmsClientMessageStore(Mct.getInstance().getLog(), null, android.os.Build.VERSION.SDK_INT, 1048576, 0);
		MmsClientMessageStore mmsWriter = new MmsClientMessageStore(this.context, Mct.getInstance().getLog(), null, null, android.os.Build.VERSION.SDK_INT, 1048576, 0, null);
		
		smsJsonName = "sms.sync.json";
		mmsJsonName = "mms.sync.json";
		attachmentsZipName = "mms.sync.attachments.zip";
		// The attachments folder and the zip file are created under outputDir before the loop
		// starts.
		attachmentsDir = this.outputDir + "attachments"; 
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractSMSmsgs()-enter(%s,%s,%s,%s)", smsJsonName, mmsJsonName, attachmentsZipName, attachmentsDir);

		String smsDbPath = findFileByPattern("/sms.");
		if (TextUtils.isEmpty(smsDbPath)) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find SMS in the set!");
			return;
		}
		Cursor cursor = null;
		File smsFile = null;
		File mmsFile = null;
		BufferedWriter smsFileWriter = null;
		BufferedWriter mmsFileWriter = null;
		
		SQLiteDatabase intdb = null;
        try {
    		encrypted = false;
    		intdb = new OTGiosDB$OTGiosDBHelper(this, this.context, smsDbPath).getReadableDatabase();
			if (encrypted)
                return;
			
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.successfully opened db=%s", smsDbPath);
			
			StringBuilder query = new StringBuilder();
			query.append("SELECT m.ROWID AS RowID, h.id AS RemotePhone, m.account AS MyPhone");
			// is_from_me 0 and 1 become "received" and "sent", and anything else becomes
			// "unknown", which the loop handles like sent.
			query.append(", CASE m.is_from_me");
			query.append("    WHEN 0 THEN "+'"'+"received"+'"');
			query.append("    WHEN 1 THEN "+'"'+"sent"+'"');
			query.append("    ELSE "+'"'+"unknown"+'"');
			query.append("  END AS Type");
			// Values above 999999999 are divided by 1000000000 before 978307200 is added, smaller
			// positive values get the addition directly, and 0 or less becomes NULL. Example:
			// 600000000000000000 and 600000000 both give 1578307200.
			query.append(", CASE"); //Epoch
			query.append("      WHEN m.date > 999999999 THEN (m.date/1000000000) + 978307200");
			query.append("      WHEN m.date > 0 THEN m.date + 978307200");
			query.append("      ELSE NULL");
			query.append("  END AS Epoch");
			query.append(", CASE"); //DateRead
			query.append("      WHEN m.date_read > 999999999 THEN (m.date_read/1000000000) + 978307200");
			query.append("      WHEN m.date_read > 0 THEN m.date_read + 978307200");
			query.append("      ELSE NULL");
			query.append("  END AS DateRead");
			query.append(", CASE"); //DateDeliv
			query.append("      WHEN m.date_delivered > 999999999 THEN (m.date_delivered/1000000000) + 978307200");
			query.append("      WHEN m.date_delivered > 0 THEN m.date_delivered + 978307200");
			query.append("      ELSE NULL");
			query.append("  END AS DateDeliv");
			query.append(", m.subject AS Subject");
			query.append(", m.text AS Text");
			query.append(", m.guid AS msgID");
			query.append(", m.cache_has_attachments AS HasAttachment");
			query.append(", m.cache_roomnames AS mmsGroupName");
			query.append(" FROM message m");
			// The LEFT JOIN keeps messages without a handle; their RemotePhone is NULL.
			query.append("  LEFT JOIN handle h ON h.rowid = m.handle_id");
			query.append(" ORDER BY RowID");

			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","QUERY=%s", query.toString());
			cursor = intdb.rawQuery(query.toString(),null);
			if (null == cursor) {
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.exit. queried for SMS, no results, msg.count=0");
				return;
			}
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\tquery for SMS yielded %d entries.", cursor.getCount());

			final String smsFilePath = this.outputDir + smsJsonName;
			smsFile = new File(smsFilePath);
			smsFileWriter = new BufferedWriter(new FileWriter(smsFile.getAbsoluteFile()));
			// The JSON array is opened here and closed after the loop; entries are written with a
			// comma before every entry except the first.
			smsFileWriter.write("{");
			smsFileWriter.newLine();
			smsFileWriter.write("\"messages\":[");
			
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.SMS file opened res file=%s", smsFilePath);

			final String mmsFilePath = this.outputDir + mmsJsonName;
			mmsFile = new File(mmsFilePath);
			mmsFileWriter = new BufferedWriter(new FileWriter(mmsFile.getAbsoluteFile()));
			mmsFileWriter.write("{");
			mmsFileWriter.newLine();
			mmsFileWriter.write("\"messages\":[");
			
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.MMS file opened res file=%s", mmsFilePath);

			File attachmentsDirTest = new File(attachmentsDir);
			attachmentsDirTest.mkdirs();
			final String zipName = this.outputDir + attachmentsZipName;
			FileOutputStream zipFilestream = new FileOutputStream(zipName);
			new BufferedOutputStream(zipFilestream);
			
			boolean isFirstSms = true, isFirstMms = true;
			while(cursor.moveToNext()) {
				int col_RowID = cursor.getColumnIndex("RowID");
				final String msgRowID = cursor.getString(col_RowID);
				final String msgTableID  = cursor.getString(cursor.getColumnIndex("msgID"));
				
				int col_RemotePhone = cursor.getColumnIndex("RemotePhone");
				String strRemotePhone = cursor.getString(col_RemotePhone);
				
				int col_MyPhone = cursor.getColumnIndex("MyPhone");
				String strMyPhone = cursor.getString(col_MyPhone);
				// A "p:" prefix on the account is stripped, so "p:+15550100" gives "+15550100";
				// only the debug line uses this value.
				if (strMyPhone != null)	strMyPhone = strMyPhone.startsWith("p:") ? strMyPhone.substring(2) : strMyPhone;
				
				int col_Type = cursor.getColumnIndex("Type");
				String strType = cursor.getString(col_Type);
				
				int col_Epoch = cursor.getColumnIndex("Epoch");
				String strEpoch = cursor.getString(col_Epoch);
				long secsEpoch = cursor.getLong(col_Epoch);
				
				cursor.getLong(cursor.getColumnIndex("DateRead"));
				
				long secsDeliveredEpoch = cursor.getLong(cursor.getColumnIndex("DateDeliv"));
				
				cursor.getString(cursor.getColumnIndex("Subject"));
				
				int col_Text = cursor.getColumnIndex("Text");
				String strText = cursor.getString(col_Text);
				if(strText!=null) {
					// drop control characters and object replacement characters
					int n = strText.length();
					char[] cArray = new char[n];
					strText.getChars(0, n, cArray, 0);
					int charCount = 0;
					for (int charIdx = 0; charIdx < n; charIdx++) {
						char c = cArray[charIdx];
						// Keeps characters from 0x20 up to 0xFFFB: "Hi\n" followed by U+FFFC
						// becomes "Hi", and a text made only of such characters becomes null.
						if (c < 0x20 || c >= 0xfffc)
							continue;
						cArray[charCount++] = c; 
					}
					strText = new String(cArray, 0, charCount);
					if (strText.length() <= 0)
						strText = null;
				}
				
				int attachmentFlag = cursor.getInt(cursor.getColumnIndex("HasAttachment"));
				boolean hasAttach = attachmentFlag == 1;
				
				String strMessageType = cursor.getString(cursor.getColumnIndex("mmsGroupName"));

				// Attachment flag 0 with no room name gives sms.sync; flag 1, or any room name,
				// gives mms.sync.
				String syncSubType = (((hasAttach) || strMessageType != null) ? "mms.sync" : "sms.sync");
				
				Message message = new Message();
				Vector<Attribute> attributes = message.getAttributes();
				if (syncSubType.equals("sms.sync")) {
					message.setType(MessageType.SMS.toString());
					int col_Subject = cursor.getColumnIndex("Subject");
					if (!cursor.isNull(col_Subject)) {
						message.setSubject(cursor.getString(col_Subject));
					}

					message.setText(cursor.getString(cursor.getColumnIndex("Text")));

					// Whitespace is removed from the handle, so "+1 555 0100" becomes "+15550100".
					String cleanRemotePhone = StringUtils.deleteWhitespace(cursor.getString(cursor.getColumnIndex("RemotePhone")));
					if (strType.equals("received")) {
						message.setSender(cleanRemotePhone);
						// SMS dates use exact milliseconds: 1578307200 seconds becomes
						// 1578307200000.
						message.setSentDate(new Date(epochMillis(secsEpoch)));
						message.setDirection(MessageDirection.IN.toString());

						Attribute attrib = new Attribute();
						attrib.setKey("a"); attrib.setValue("0");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("c"); attrib.setValue("-1");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("d"); attrib.setValue("1");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("e"); attrib.setValue("0");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("g");	attrib.setValue("0");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("h");	attrib.setValue("0");				attributes.add(attrib);
					} else {
						message.getRecipients().add(cleanRemotePhone); //put outgoing phone number
						message.setSentDate(new Date(epochMillis(secsEpoch)));
						message.setCreationDate(new Date(epochMillis(secsEpoch)));
						message.setDirection(MessageDirection.OUT.toString());

						Attribute attrib = new Attribute();
						attrib.setKey("c");	attrib.setValue("-1");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("d");	attrib.setValue("2");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("g");	attrib.setValue("0");				attributes.add(attrib);
						attrib = new Attribute();
						attrib.setKey("h");	attrib.setValue("0");				attributes.add(attrib);
					}
					String messageJson = smsWriter.toJson(message).toString();
					if (messageJson != null) {
						if (isFirstSms) {
							isFirstSms = false;
						} else {
							smsFileWriter.write(",");
						}
						smsFileWriter.newLine();
						smsFileWriter.write(messageJson);
					}
					writtenSmsCount++;
				} else if (syncSubType.equals("mms.sync")) {
					message.setType(MessageType.MMS.toString());
					
					int col_Subject = cursor.getColumnIndex("Subject");
					if (!cursor.isNull(col_Subject)) {
						message.setSubject(cursor.getString(col_Subject));
					}
					
					String cleanRemotePhone = StringUtils.deleteWhitespace(cursor.getString(cursor.getColumnIndex("RemotePhone")));
					if (strType.equals("received")) {
						message.setSender(cleanRemotePhone);
						message.setDirection(MessageDirection.IN.toString());
						// MMS dates get up to 499 random milliseconds added by
						// epochMillisJittered.
						message.setReceivedDate(new Date(epochMillisJittered(secsEpoch)));
						
						Vector<Attribute> mmsAttributes = message.getAttributes();
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MSG_BOX.key,"1"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MESSAGE_TYPE.key,"132"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MMS_VERSION.key,"17"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.RETRIEVE_STATUS.key,"128"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.RETRIEVE_TEXT.key,"Your message has been sent."));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.RETRIEVE_TEXT_CHARSET.key,"106"));
					} else {
						// The sender of a sent MMS is a fixed token string; the parties are listed
						// only as recipients below.
						final String token = "insert-address-token";
						
						message.setSender(token);
						message.setDirection(MessageDirection.OUT.toString());
						message.setSentDate(new Date(epochMillisJittered(secsEpoch)));// creation of request
						message.setReceivedDate(new Date(epochMillisJittered(secsDeliveredEpoch)));
						
						Vector<Attribute> mmsAttributes = message.getAttributes();
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MSG_BOX.key,"2"));
						
						mmsAttributes.add(newAttribute(MmsClientMessageStore.EXPIRY.key,"604800"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MESSAGE_TYPE.key,"128"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.MMS_VERSION.key,"18"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.DELIVERY_REPORT.key,"129"));
						mmsAttributes.add(newAttribute(MmsClientMessageStore.RESPONSE_STATUS.key,"128"));

						mmsAttributes.add(newAttribute(MmsClientMessageStore.RESPONSE_TEXT.key,"Your message has been sent."));
					}
					// Attributes shared by both directions; MESSAGE_ID holds the message's guid
					// column.
					Vector<Attribute> mmsAttributes = message.getAttributes();
					mmsAttributes.add(newAttribute(MmsClientMessageStore.MESSAGE_ID.key, msgTableID));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.CONTENT_TYPE.key, "application/vnd.wap.multipart.related"));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.MESSAGE_CLASS.key, "personal"));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.PRIORITY.key, "129"));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.TRANSACTION_ID.key, "Ar4xpVquEPhbaYLOC"));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.READ_REPORT.key, "129"));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.LOCKED.key, "0"));

					// For a group chat, every participant of the chat whose identifier matches the
					// room name is added, except the row's own handle. The bound value holds no
					// wildcards, so LIKE acts as a comparison that ignores ASCII case.
					if (strMessageType != null) {
						// collect the other participants of the group chat
						SQLiteDatabase db = intdb;
						Cursor mmsCursor = db.rawQuery("SELECT h.id AS addr FROM chat c LEFT JOIN chat_handle_join chj ON chj.chat_id = c.ROWID LEFT JOIN handle h ON h.rowid = chj.handle_id WHERE c.chat_identifier LIKE ?", new String[]{strMessageType});
						if (mmsCursor != null) {
							while(mmsCursor.moveToNext()) {
								String phoneNum = mmsCursor.getString(mmsCursor.getColumnIndex("addr"));
								if (phoneNum != null)
									if (strRemotePhone == null ? true : !phoneNum.contentEquals(strRemotePhone))
										message.getRecipients().add(phoneNum);
							}
							OTGiosUtil.closeCursor(mmsCursor);
						}
					}
					// When no participants were added, the remote handle is used alone, with its
					// original whitespace kept.
					if (message.getRecipients().size() == 0) {
						if (strRemotePhone != null) {
							message.getRecipients().add(strRemotePhone);
						}
					}

					String addrType = "";
					String addrFlag = "";
					// One entry per recipient, joined by commas: three recipients give
					// "151,151,151" and "106,106,106", and zero recipients give empty strings.
					for (int i = 0, n=message.getRecipients().size(); i < n; i++) {
						if (i > 0) {
							addrType += ",";
							addrFlag += ",";
						}
						
						addrType += "151";
						addrFlag += "106";
					}
					mmsAttributes.add(newAttribute(MmsClientMessageStore.ADDRESS_TYPES.key,addrType));
					mmsAttributes.add(newAttribute(MmsClientMessageStore.ADDRESS_CHARSETS.key,addrFlag));

					// Sum of the attachment byte counts from total_bytes plus the text length in
					// characters, later written as MESSAGE_SIZE.
					long totalMMSsize = 0;

					if (hasAttach) {
						mmsAttributes.add(newAttribute(MmsClientMessageStore.TEXT_ONLY.key,"0"));

						// The SMIL head differs by direction. Each attachment appends one par
						// element, and the closing tags are appended together with the text par,
						// inside the strText check.
						String layoutPart = "";
						if (strType.equals("received"))
							layoutPart = layoutPart + "<smil><head><layout><root-layout/><region id=\"Text\" top=\"70%\" left=\"0%\" height=\"30%\" width=\"100%\" fit=\"scroll\"/><region id=\"Image\" top=\"0%\" left=\"0%\" height=\"70%\" width=\"100%\" fit=\"meet\"/></layout></head><body>";
						else
							layoutPart = layoutPart + "<smil><head><layout><root-layout width=\"2296px\" height=\"1440px\"/><region id=\"Image\" left=\"0\" top=\"0\" width=\"2296px\" height=\"1008px\" fit=\"meet\"/><region id=\"Text\" left=\"0\" top=\"1008\" width=\"2296px\" height=\"432px\" fit=\"scroll\"/></layout></head><body>";
						
						StringBuilder attachmentQuery = new StringBuilder();
						// msgRowID is written into the SQL text; each linked attachment row gives
						// the stored file name, type, original name and size.
						attachmentQuery.append("SELECT att.filename, att.mime_type, att.transfer_name, att.total_bytes FROM attachment att LEFT JOIN message_attachment_join maj ON maj.attachment_id = att.ROWID WHERE maj.message_id = "+msgRowID);
						SQLiteDatabase db = intdb;
						Cursor fileCursor = db.rawQuery(attachmentQuery.toString(),null);
						if (fileCursor != null) {
							while(fileCursor.moveToNext()) {
								int columnIndex = fileCursor.getColumnIndex("filename");
								int columnMime = fileCursor.getColumnIndex("mime_type");
								int columnName = fileCursor.getColumnIndex("transfer_name");
								int columnSize = fileCursor.getColumnIndex("total_bytes");

								String fileName = fileCursor.getString(columnIndex);
								String mimeType = fileCursor.getString(columnMime);
								String transferName = fileCursor.getString(columnName);
								int filesize = fileCursor.getInt(columnSize);
								if (fileName != null) {
									// A leading "~/" is stripped before the lookup below, so
									// "~/Library/a.jpg" is searched as "Library/a.jpg".
									if (fileName.startsWith("~/"))
										fileName = fileName.substring(2);
								}
								final String fileID = queryFileId(fileName);
								final String filePath = buildFilePath(this.backupDir, fileID);

								
								// Rows missing a type, a transfer name or a stored file name are
								// skipped and add nothing to the size.
								if (mimeType != null && filePath != null && transferName != null && fileName != null) {
									Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","MESSAGE_ATTACHMENT :%s:%s:%s:%s:%d", fileName, filePath, mimeType, transferName, filesize);

										Attachment attachment = new Attachment();
										attachment.setContentType(mimeType);
										attachment.setLocalPath(filePath);
										attachment.setName(transferName);

										Vector<Attribute> vector = attachment.getAttributes();
										// Every file part uses sequence 0 and carries the transfer
										// name as location, as content ID in angle brackets, and
										// as name.
										vector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key, "0"));

										vector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_LOCATION.key, transferName));
										vector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<" + transferName + ">"));
										vector.add(newAttribute(MmsClientMessageStore.PART_NAME.key, transferName));
										message.getAttachments().add(attachment);
									// Example: parts of 1000 and 2500 bytes with the text "Hello"
									// give a MESSAGE_SIZE of 3505.
									totalMMSsize += filesize; // cumulative file attachment size
									if (strType.equals("received"))
										layoutPart = layoutPart + "<par dur=\"10s\"><img src=\"" + transferName + "\" region=\"Image\"/></par>";
									else
										layoutPart = layoutPart + "<par dur=\"10000ms\"><img src=\"" + transferName + "\" region=\"Image\" dur=\"10000ms\"/></par>";
								}
							}
							OTGiosUtil.closeCursor(fileCursor);
							// Received messages give the SMIL and text parts the locations 01.smil
							// and text_01.txt; sent messages give them content IDs instead,
							// matching the names inside their SMIL strings.
							if (strType.equals("received")) {
								if (strText != null) {
									layoutPart = layoutPart + "<par dur=\"10s\"><text src=\"text_01.txt\" region=\"Text\"/></par>";
									layoutPart = layoutPart + "</body></smil>";
								}

								Attachment attachment = new Attachment();
								attachment.setContentType("application/smil");
								attachment.setContent(layoutPart);
								Vector<Attribute> vector = attachment.getAttributes();
								vector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key, "-1"));

								vector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_LOCATION.key, "01.smil"));
								vector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<01.smil>"));
								message.getAttachments().add(attachment);

								if (strText != null) {
									Attachment attachmentText = new Attachment();
									attachmentText.setContentType("text/plain");
									attachmentText.setContent(strText);
									Vector<Attribute> vectorText = attachmentText.getAttributes();
									vectorText.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"0"));
	
									vectorText.add(newAttribute(MmsClientMessageStore.PART_CONTENT_LOCATION.key, "text_01.txt"));
									vectorText.add(newAttribute(MmsClientMessageStore.PART_CHARSET.key,"106"));
									message.getAttachments().add(attachmentText);

									totalMMSsize += strText.length(); // cumulative file attachment size
								}

							} else {
								if (strText != null) {
									layoutPart = layoutPart + "<par dur=\"10000ms\"><text src=\"text_1495710925065.txt\" region=\"Text\" dur=\"10000ms\"/></par>";
									layoutPart = layoutPart + "</body></smil>";
								}

								Attachment attachment = new Attachment();
								attachment.setContentType("application/smil");
								attachment.setContent(layoutPart);

								Vector<Attribute> vector = attachment.getAttributes();
								vector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key, "-1"));

								vector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<smil>"));
								vector.add(newAttribute(MmsClientMessageStore.PART_NAME.key, "smil.xml"));
								message.getAttachments().add(attachment);
								if (strText != null) {
									Attachment attachmentText = new Attachment();
									attachmentText.setContentType("text/plain");
									attachmentText.setContent(strText);
									Vector<Attribute> vectorText = attachmentText.getAttributes();
									vectorText.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"0"));
	
									vectorText.add(newAttribute(MmsClientMessageStore.PART_CHARSET.key,"106"));
									vectorText.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<text_1495710925065>"));
									message.getAttachments().add(attachmentText);

									totalMMSsize += strText.length(); // cumulative file attachment size
								}
							}
						}
					} else {
						// Without attachments the message still gets a SMIL part and a text part;
						// the size counts the text only when it is not null.
						mmsAttributes.add(newAttribute(MmsClientMessageStore.TEXT_ONLY.key,"1"));

						if (strType.equals("received")) {
							Attachment smilAttachment = new Attachment();
							smilAttachment.setContentType("application/smil");
							smilAttachment.setContent("<smil><head><layout><root-layout/><region id=\"Text\" top=\"70%\" left=\"0%\" height=\"30%\" width=\"100%\" fit=\"scroll\"/><region id=\"Image\" top=\"0%\" left=\"0%\" height=\"70%\" width=\"100%\" fit=\"meet\"/></layout></head><body><par dur=\"10s\"><text src=\"text_01.txt\" region=\"Text\"/></par></body></smil>");
							Vector<Attribute> smilVector = smilAttachment.getAttributes();
							smilVector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"-1"));

							smilVector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_LOCATION.key, "01.smil"));
							smilVector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<01.smil>"));
							message.getAttachments().add(smilAttachment);

							// Text part
							Attachment textAttachment = new Attachment();
							textAttachment.setContentType("text/plain");
							textAttachment.setContent(strText);
							Vector<Attribute> textVector = textAttachment.getAttributes();
							textVector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"0"));

							textVector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_LOCATION.key, "text_01.txt"));
							textVector.add(newAttribute(MmsClientMessageStore.PART_CHARSET.key,"106"));
							message.getAttachments().add(textAttachment);

						} else {
							Attachment smilAttachment = new Attachment();
							smilAttachment.setContentType("application/smil");
							smilAttachment.setContent("<smil><head><layout><root-layout width=\"2296px\" height=\"1440px\"/><region id=\"Text\" left=\"0\" top=\"1296\" width=\"2296px\" height=\"144px\" fit=\"meet\"/></layout></head><body><par dur=\"4000ms\"><text src=\"text_1494771673807.txt\" region=\"Text\" dur=\"4000ms\"/></par></body></smil>");
							Vector<Attribute> smilVector = smilAttachment.getAttributes();
							smilVector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"-1"));

							smilVector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<smil>"));
							smilVector.add(newAttribute(MmsClientMessageStore.PART_NAME.key, "smil.xml"));
							message.getAttachments().add(smilAttachment);

							// Text part
							Attachment textAttachment = new Attachment();
							textAttachment.setContentType("text/plain");
							textAttachment.setContent(strText);
							Vector<Attribute> textVector = textAttachment.getAttributes();
							textVector.add(newAttribute(MmsClientMessageStore.PART_SEQUENCE.key,"0"));

							textVector.add(newAttribute(MmsClientMessageStore.PART_CHARSET.key,"106"));


							textVector.add(newAttribute(MmsClientMessageStore.PART_CONTENT_ID.key, "<text_1494771673807>"));
							message.getAttachments().add(textAttachment);
						}
						if (strText != null) {
							totalMMSsize += strText.length();
						}
					}
					// Stored as a decimal string, for example "3505".
					mmsAttributes.add(newAttribute(MmsClientMessageStore.MESSAGE_SIZE.key,"" + totalMMSsize));

					String messageJson = mmsWriter.toJson(message).toString();
					if (messageJson != null) {
						if (isFirstMms) {
							isFirstMms = false;
						} else {
							mmsFileWriter.write(",");
						}
						mmsFileWriter.newLine();
						mmsFileWriter.write(messageJson);
					}
					writtenMmsCount++;
				}

				// Builds a debug line of index and value pairs with formatColumn; the row number
				// shown is the running SMS plus MMS count plus 1.
				StringBuilder builder = new StringBuilder();
				builder.append(formatColumn(col_RowID, msgRowID));
				builder.append(formatColumn(col_RemotePhone, strRemotePhone));
				builder.append(formatColumn(col_MyPhone, strMyPhone));
				builder.append(formatColumn(col_Type, strType));
				builder.append(formatColumn(col_Epoch, strEpoch));
				builder.append(formatColumn(col_Text, strText));
				builder.append("\n");
				String outputStr = builder.toString();
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.row#%d: %s", writtenSmsCount + writtenMmsCount + 1, outputStr);
			} //while(cursor.moveToNext())
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.Done parsing. Processed %d rows (%d,%d).", writtenSmsCount + writtenMmsCount, writtenSmsCount, writtenMmsCount);
			// Closes both arrays and objects; this is reached only when the loop ends without an
			// exception.
			smsFileWriter.newLine();
			smsFileWriter.write("]");
			smsFileWriter.newLine();
			smsFileWriter.write("}");
			smsFileWriter.flush();
			mmsFileWriter.newLine();
			mmsFileWriter.write("]");
			mmsFileWriter.newLine();
			mmsFileWriter.write("}");
			mmsFileWriter.flush();
		}
		catch(Exception e) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.extractSMSmsgs():: ", e);
			e.printStackTrace();
			// Nulling both files makes the finally block register neither output after a failure.
			smsFile = null;
			mmsFile = null;
		}
		finally {
            OTGiosUtil.closeCursor(cursor);
            IOUtils.closeQuietly(smsFileWriter);
            IOUtils.closeQuietly(mmsFileWriter);
            IOUtils.closeQuietly(intdb);
            // On encryption nothing is registered; otherwise each non-empty output file is added
            // as a standard item with its count.
            if (encrypted)
                return;
            
			if(smsFile != null && smsFile.exists() && (smsFile.length() > 0)) {
				Item smsItem = new Item("sms.sync", smsFile.getAbsolutePath(), "pending", smsFile.length(), writtenSmsCount);
				smsItem.setLocalPath(smsFile.getAbsolutePath());
				syncDb.insertStandardItem("sms.sync", smsItem, true);
			}
			
			if(mmsFile != null && mmsFile.exists() && (mmsFile.length() > 0)) {
				String zipPath = this.outputDir + attachmentsZipName;
				File attachmentsZipFile = new File(zipPath);
				Item mmsItem = new Item("mms.sync", mmsFile.getAbsolutePath(), "pending", mmsFile.length(), writtenMmsCount);
				mmsItem.setLocalPath(mmsFile.getAbsolutePath());
				syncDb.insertStandardItem("mms.sync", mmsItem, true);
				Item mmsAttachmentsItem = new Item("mms.sync.attachments", attachmentsZipFile.getAbsolutePath(), "pending", attachmentsZipFile.length(), 0);
				mmsAttachmentsItem.setLocalPath(attachmentsZipFile.getAbsolutePath());
			}
		}
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractSMSmsgs()-exit");
	}
    
    /**
     * Builds one key-value Attribute for the message and part attribute lists.
     */
    private static com.bridato.lcc.mm.model.Attribute newAttribute(String key, String value) {
    	com.bridato.lcc.mm.model.Attribute attribute = new com.bridato.lcc.mm.model.Attribute();
    	attribute.setKey(key);
    	attribute.setValue(value);
    	return attribute;
    }
    
    /**
     * Converts seconds to milliseconds and adds 0 to 499 ms: the remainder of nextInt by 500 lies
     * between -499 and 499, and its absolute value is taken. Example: 1578307200 gives a value
     * from 1578307200000 to 1578307200499.
     */
    private static long epochMillisJittered(long secs) {
    	final int window = 500;
    	Random rnd = new Random();
    	return 1000*secs + StrictMath.abs(rnd.nextInt()%window);
    }
    
    /**
     * Converts seconds to milliseconds exactly; 1578307200 gives 1578307200000.
     */
    private static long epochMillis(long secs) {
    	Random rnd = new Random();
    	return 1000*secs;
    }
    
	/**
	 * Formats one column for debug logs as "(index)value", prefixed by ", " unless the index is 0;
	 * a null value prints nothing after the index. Example: (0, "12") and then (1, "+1") give
	 * "(0)12, (1)+1".
	 */
	private static String formatColumn(int idx, String value) {
		return new StringBuilder()
				.append(idx == 0 ? "(" : ", (")
				.append(idx)
				.append(")")
				.append(value == null ? "" : value)
				.toString();
	}

	/**
	 * Writes every ZCALLRECORD row that has a date into calllogs.sync.json as {"messages":[...]}
	 * and registers the file with the number of calls written. Each call becomes a CALL message.
	 * Incoming calls get the number as sender and a received date; every other type gets it as
	 * recipient and a sent date.
	 */
	public final void extractCallLogs() {
		CallClientMessageStore callWriter = new CallClientMessageStore(Mct.getInstance().getLog(), null, android.os.Build.VERSION.SDK_INT, 1048576);
		
		callLogsJsonName = "calllogs.sync.json";
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractCallLogs()-enter(%s)", callLogsJsonName);

		String callDbPath = findFileByPattern("/CallHistory.");
		if (TextUtils.isEmpty(callDbPath)) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t. Unable to find CallLogs in the set!");
			return;
		}
		Cursor cursor = null;
		int nCounterTotal = 0;
		File callLogsFile = null;
		BufferedWriter callLogsFileWriter = null;
		
		SQLiteDatabase intdb = null;
        try {
    		encrypted = false;
    		intdb = new OTGiosDB$OTGiosDBHelper(this, this.context, callDbPath).getReadableDatabase();
			if (encrypted)
                return;
			
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.successfully opened db=%s", callDbPath);
			
			StringBuilder query = new StringBuilder();
			query.append("SELECT Z_PK AS Z_PK");
			// ZDATE is offset by 978307200 before SQLite reads it as unixepoch, and it is rendered
			// in the device's local time. Rows with ZDATE <= 0 get NULL Date and Time and are
			// skipped in the loop.
			query.append(", CASE WHEN ZDATE > 0 THEN DATE(ZDATE + 978307200, 'unixepoch', 'localtime')");
			query.append("       ELSE NULL");
			query.append("  END AS Date");
			query.append(", CASE WHEN ZDATE > 0 THEN TIME(ZDATE + 978307200, 'unixepoch', 'localtime')");
			query.append("       ELSE NULL");
			query.append("  END AS Time");
			query.append(", CASE ZORIGINATED");
			query.append("    WHEN 1 THEN \"outgoing\"");
			query.append("    WHEN 0 THEN \"incoming\"");
			query.append("    ELSE \"unknown\"");
			query.append("  END AS CallTypeGuess");
			// HEX turns the address value into hex digits, which hexToText turns back into
			// characters in the loop.
			query.append(", HEX(ZADDRESS) AS PhoneNum");
			query.append(", ZDURATION AS DurationSec");
			query.append(" FROM ZCALLRECORD");
			// Date and Time strings sort correctly as text, so rows come out in time order, with
			// NULL dates first.
			query.append(" ORDER BY Date, Time");
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","QUERY=%s", query.toString());
			cursor = intdb.rawQuery(query.toString(),null);
			if (null == cursor) {
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.exit. queried for CallLogs, no results, cll.count=0");
				return;
			}
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\tquery for CallLogs yielded %d entries.", cursor.getCount());

			final String callLogsPath = this.outputDir + callLogsJsonName;
			callLogsFile = new File(callLogsPath);
			callLogsFileWriter = new BufferedWriter(new FileWriter(callLogsFile.getAbsoluteFile()));
			callLogsFileWriter.write("{");
			callLogsFileWriter.newLine();
			callLogsFileWriter.write("\"messages\":[");
			
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.CallLogs opened res file=%s", callLogsPath);
			
			//ZORIGINATED 1 - outgoing; 0 - incoming; other = unknown
			boolean isFirstRec = true;
			while(cursor.moveToNext()) {
				int col_Pk = cursor.getColumnIndex("Z_PK");
				final String strPk = cursor.getString(col_Pk);
				int col_Date = cursor.getColumnIndex("Date");
				final String strDate = cursor.getString(col_Date);
				int col_Time= cursor.getColumnIndex("Time");
				final String strTime = cursor.getString(col_Time);
				int col_CallType = cursor.getColumnIndex("CallTypeGuess");
				final String strCallType = cursor.getString(col_CallType);
				int col_PhoneNum = cursor.getColumnIndex("PhoneNum");
				final String strPhoneNumHex = hexToText(cursor.getString(col_PhoneNum));
				int col_DurationSec = cursor.getColumnIndex("DurationSec");
				final String strDurationSec = cursor.getString(col_DurationSec);
				// Rows without a date or time are skipped.
				if (strDate == null || strTime == null)
					continue;
				// DurationSec may be fractional, so it is parsed as a double and truncated; 12.7
				// becomes 12. A NULL duration counts as 0.
				final long lDuration = strDurationSec == null ? 0 : (long)Double.parseDouble(strDurationSec.trim());

				Message message = new Message();
				message.setType(MessageType.CALL.toString());

				message.setDuration(lDuration);
				
				// Parses the two query strings in the default time zone; "2020-01-06" and
				// "12:30:05" are joined into "2020-01-06,12:30:05" first.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
				Date dateTime = sdf.parse(strDate + "," + strTime);

				// "unknown" calls take the else branch and are written as outgoing.
				if (strCallType.contains("incoming")) {
					message.setSender(strPhoneNumHex);
					message.setReceivedDate(dateTime);
					message.setDirection(MessageDirection.IN.toString());

					Attribute attrib = new Attribute();
					attrib.setKey("a");
					if (lDuration != 0)
						attrib.setValue("1"); //State: 1=Incoming, 2=Outgoing, 3=Missed(No duration)
					else
						attrib.setValue("3"); //State: 1=Incoming, 2=Outgoing, 3=Missed(No duration)
					message.getAttributes().add(attrib);
				} else {
					message.getRecipients().add(strPhoneNumHex);
					message.setSentDate(dateTime);
					message.setDirection(MessageDirection.OUT.toString());

					Attribute attrib = new Attribute();
					attrib.setKey("a"); attrib.setValue("2");
					message.getAttributes().add(attrib);
				}

				String messageJson = callWriter.toJson(message).toString();
				if (messageJson != null) {
					if (isFirstRec) {
						isFirstRec = false;
					} else {
						callLogsFileWriter.write(",");
					}
					callLogsFileWriter.newLine();
					callLogsFileWriter.write(messageJson);
				}
				
				StringBuilder builder = new StringBuilder();
				builder.append(formatColumn(col_Pk, strPk));
				builder.append(formatColumn(col_Date, strDate));
				builder.append(formatColumn(col_Time, strTime));
				builder.append(formatColumn(col_CallType, strCallType));
				builder.append(formatColumn(col_PhoneNum, strPhoneNumHex));
				builder.append(formatColumn(col_DurationSec, strDurationSec));
				builder.append("\n");
				String outputStr = builder.toString();
				// Counts only rows that reach this point, so rows skipped for a missing date are
				// not in the registered count.
				Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.row#%d: %s", nCounterTotal + 1, outputStr);
				nCounterTotal++;
			}
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.Done parsing. Processed %d rows.", nCounterTotal);
			callLogsFileWriter.newLine();
			callLogsFileWriter.write("]");
			callLogsFileWriter.newLine();
			callLogsFileWriter.write("}");
			callLogsFileWriter.flush();
		}
		catch(Exception e) {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.extractCallLogs():: ", e);
			e.printStackTrace();
		}
		finally {
            OTGiosUtil.closeCursor(cursor);
            IOUtils.closeQuietly(callLogsFileWriter);
            IOUtils.closeQuietly(intdb);
            if (encrypted)
                return;

			if(callLogsFile != null && callLogsFile.exists() && (callLogsFile.length() > 0)) {
				Item vcItem = new Item("calllogs.sync", callLogsFile.getAbsolutePath(), "pending", callLogsFile.length(), nCounterTotal);
				vcItem.setLocalPath(callLogsFile.getAbsolutePath());
				syncDb.insertStandardItem("calllogs.sync", vcItem, true);
			}
		}
		Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.extractCallLogs()-exit");
	}
	
    /** Translation from hex to character-using string
     */
    private static String hexToText(String hexStr) {
    	// Each pair of hex digits becomes one char with that code, so each byte maps to a char
    	// from 0 to 255; "2B31" gives "+1". Null, empty or odd-length input is returned unchanged.
    	// A pair that is not hex makes parseInt throw, which ends the call-log loop in its catch.
    	if (TextUtils.isEmpty(hexStr) || (hexStr.length()%2)!=0)
    		return hexStr;
    	StringBuilder sb = new StringBuilder(hexStr.length()/2);
    	for (int i=0; i<hexStr.length(); i+=2) {
    		String pair = hexStr.substring(i, i+2);
    		int cc = Integer.parseInt(pair, 16);
    		sb.append((char)cc);
    	}
    	return sb.toString();
    }


	/**
	 * Finds the backed-up file whose relativePath contains the given fragment, ignoring -wal, -shm
	 * and -journal companions, and returns its path on disk. The fragment is placed inside a LIKE
	 * pattern, so "/sms." matches any path containing it; when several rows match, the last row
	 * the cursor returns is used. Returns null when nothing matches or the computed file does not
	 * exist.
	 */
	private String findFileByPattern(String tableName) {
		String fName = null;
		StringBuilder sbb = new StringBuilder(60);
		sbb.append("SELECT * FROM ");
		sbb.append("Files");
		sbb.append(" WHERE ");
		sbb.append("relativePath");
		sbb.append(" LIKE '%");
		sbb.append(tableName);
		sbb.append("%'");
		sbb.append(" AND relativePath NOT LIKE '%-wal' AND relativePath NOT LIKE '%-shm' AND relativePath NOT LIKE '%-journal'");
		// Requires the Files database to be open.
		Cursor cursor = database.rawQuery(sbb.toString(), null);
		if ((null != cursor) && (cursor.getCount() > 0) && cursor.moveToLast()) {
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.have a record with %s=%s", "relativePath", cursor.getString(cursor.getColumnIndex("relativePath")));
			String realFName = cursor.getString(cursor.getColumnIndex("fileID"));
			// The cursor is closed here on the match path and further down on the no-match path.
			cursor.close();
			fName = buildFilePath(this.backupDir, realFName);
			Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB","\t.%s=%s generates fspec=%s", "fileID", realFName, fName);
			File f = new File(fName);
			if (!f.exists()) {
				Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.File %s does NOT exist!", fName);
				return null;
			}
		} else {
			Mct.getInstance().getLog().warn("MCTSDK-OTG-OTGiosDB","\t.no pattern %s found. return null.");
			if (null != cursor) {
				cursor.close();
			}
			return null;
		}
		return fName;
	}

}
