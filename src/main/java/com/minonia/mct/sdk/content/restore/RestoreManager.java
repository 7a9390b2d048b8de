/*
 * Restores previously transferred data onto the device, category by category. Callers register a
 * RestoreCategoryInfo per category with addCategory and then call restoreAll, which hands the
 * inherited restore method a deduplicated list of category keys. The overridden sync methods each
 * read their category's entry from the shared categoryInfos map: contacts come from a vCard file,
 * messages, call logs and wallpapers go through MctMessagesUtil, settings come from the loaded
 * Settings, and app shortcuts come from a JSON parser. Progress goes both to the caller's
 * TransferProgress and to a status-bar notification throttled by seconds elapsed since
 * progressStartTime. Each finished category is appended to the static completeString summary,
 * which is persisted in the "RESTORE_DETAILS" preferences.
 */
package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.contacts.ContactOperations$ContactsRestoreCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.contacts.ContactOperations;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.settings.BookmarksIO;
import com.minonia.mct.sdk.content.extractors.settings.UserDictionaryIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.TransferManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreManager extends TransferManager {
  /**
   * Selects the syncContacts path: true parses vCards and inserts them one by one through
   * ContactOperations, false hands the whole file to the ContactVcardImpl importer.
   */
  private boolean standardContacts;

  /**
   * Keyed by category name. The contacts, message, call log and shortcut handlers remove their key
   * once processed, even when the entry was missing or unusable.
   */
  private Map<String, RestoreCategoryInfo> categoryInfos = new HashMap();
  /**
   * Running count used by saveRestoreProgress to decide whether a comma separator is needed; it is
   * also persisted as "Resume_restore_count".
   */
  private int restoredCount = 0;
  /**
   * In the importer path, imported plus duplicate contacts, clamped to the reported total; this is
   * the figure the notifications show.
   */
  int currentCount = 0;
  /**
   * Imported contacts only, without duplicates; this is the figure saved into the summary when the
   * importer finishes.
   */
  int contactsRestored = 0;

  /**
   * Denominator for standard-path progress; taken from the target-side DB item when that item has
   * a positive count, otherwise left as set through setContactCount.
   */
  private int contactCount;
  final Context context;
  private SharedPreferences restoreDetailsPreferences;
  /**
   * Set by restoreAll just before restore and reset to 0 afterwards; every notification throttle
   * measures elapsed seconds from this value.
   */
  long progressStartTime = 0;

  /**
   * Shortcuts whose app is neither installed nor already pinned; cleared by each constructor and
   * replaced by syncShortcuts whenever a shortcut category entry exists.
   */
  private static ArrayList<ApplicationShortcut> restoredShortcuts;
  /**
   * The string contains category name, No of items restored details
   * Eg: 1 Contacts , 4 calllogs
   */
  public static String completeString;
  public static boolean channelsSupported = false;
  /**
   * Set by showPartialProgress after a cancelled category; the next saveRestoreProgress call
   * writes it into completeString and clears it.
   */
  private String pendingCountString = null;

  int totalContacts = 0;

  /**
   * Stays null until the contact importer's onFinished publishes its list.
   */
  public static List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems() {
    return partiallyTransferredItems;
  }

  private final MctMessagesUtil messagesUtil;

  private final String sessionKey;
  private final MctMessagesUtil.CancelHandler cancelHandler;

  public static ArrayList<ApplicationShortcut> getRestoredShortcuts() {
    return restoredShortcuts;
  }

  /**
   * completeString and restoredShortcuts are static, so constructing a new manager resets the
   * summary prefix and the shortcut list for every caller. The preference file is opened on the
   * application context.
   */
  public RestoreManager(Context context, Log log, MctMessagesUtil messagesUtil, String sessionKey,
      MctMessagesUtil.CancelHandler cancelHandler) {
    super(log, null);
    this.context = context;

    this.messagesUtil = messagesUtil;
    completeString = this.context.getString(R.string.restore_complete_summary);
    this.sessionKey = sessionKey;
    this.cancelHandler = cancelHandler;
    channelsSupported = MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, this.context);
    restoredShortcuts = null;

    restoreDetailsPreferences = this.context.getApplicationContext()
        .getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
  }

  /**
   * Checks run in order and the first match wins. When isNotR2g is true the result is 23762
   * whatever fromRestore is. Otherwise, with a target SDK of O or higher and fromRestore true, it
   * returns 23761; every other case gets 23763.
   */
  public static final int getNotificationId(Context context, boolean fromRestore) {
    if (MctUtils.isNotR2g(context)) {
      return 23762;
    }
    if (MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, context)) {
      if (fromRestore) {
        return 23761;
      }
    }
    return 23763;
  }

  /**
   * Builds and posts the single restore notification. The channel is created only when both the
   * target SDK and the running OS are O or higher. Passing total 0 and progress 0, as the
   * completion and cancel paths do, shows no progress bar.
   */
  public static void showProgressNotification(Context context, String title, String text, int total, int progress,
      boolean hideStatusBar, Intent pendingIntent) {
    NotificationManager manager = null;
    String partiallyTransferredChannel = null;
    NotificationCompat.Builder compatBuilder = null;
    partiallyTransferredChannel = context.getString(R.string.restore_notification_channel);
    Intent emptyIntent = new Intent(context, RestoreManager.class);
    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0,
        emptyIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    if (MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel partiallyTransferredChannelObj = new NotificationChannel(partiallyTransferredChannel, context.getString(R.string.restore_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
      partiallyTransferredChannelObj.setDescription(context.getString(R.string.restore_notification_channel));
      manager.createNotificationChannel(partiallyTransferredChannelObj);
      compatBuilder = new NotificationCompat.Builder(context);
      compatBuilder.setOnlyAlertOnce(true);
    }else{
      compatBuilder = new NotificationCompat.Builder(context);
    }

    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon);
    compatBuilder.setContentTitle(title)
        .setContentText(text)
        .setProgress(total, progress, false)
        .setSmallIcon(R.drawable.notification_small_icon)
        .setOnlyAlertOnce(true)
        .setContentIntent(emptyPendingIntent);
    if (MctUtils.isNotR2g(context)) {
      compatBuilder.setLargeIcon(icon);
    }
    // The caller's intent is used only when hideStatusBar is true; otherwise it is replaced by an
    // empty Intent. Every caller in this class passes false.
    if (!hideStatusBar) {
      pendingIntent = new Intent();
    }
    // The built notification is kept in the static progressNotification. Its content intent is
    // replaced just below, overriding the one set on the builder.
    progressNotification = MctUtils.withChannel(context, compatBuilder.build(), partiallyTransferredChannel);
    progressNotification.contentIntent = PendingIntent
        .getActivity(context, 0, pendingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    // When isNotR2g is true, getNotificationId ignores its flag, so the flag only has an effect in
    // this first branch.
    if (!MctUtils.isNotR2g(context)) {
      ((NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(getNotificationId(context, true),
              progressNotification);
    } else {
      ((NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
          getNotificationId(context, false), progressNotification);
    }
  }

  static List<IPIMPartiallyTransferredItem> partiallyTransferredItems;
  public static Notification progressNotification;

  /**
   * Returns 0 before any importer run has published items.
   */
  public static int getPartiallyTransferredCount() {
    if (partiallyTransferredItems == null) {
      return 0;
    }
    return partiallyTransferredItems.size();
  }

  @Override
  protected final String getTag() {
    return RestoreManager.class.getSimpleName();
  }


  /**
   * SMS and MMS are collapsed into one "messages.sync" key so messages are handled once. For
   * example, the keys {sms.sync, mms.sync, contacts.sync} yield messages.sync and contacts.sync,
   * in HashMap iteration order.
   */
  public final void restoreAll(TransferProgress progress) {
    List<String> categories = new ArrayList();
    for (String category : this.categoryInfos.keySet()) {
      if (("sms.sync".equals(category)) || ("mms.sync".equals(category))) {
        if (!categories.contains("messages.sync")) {
          categories.add("messages.sync");
        }
      } else if (!categories.contains(category)) {
        categories.add(category);
      }
    }
    this.progressStartTime = System.currentTimeMillis();
    restore(categories, progress);
    this.progressStartTime = 0L;
  }

  /**
   * A second entry with the same category name replaces the first.
   */
  public final void addCategory(RestoreCategoryInfo catInfo) {
    this.categoryInfos.put(catInfo.getCategoryName(), catInfo);
  }

  public final void removeCategory(String categoryName) {
    this.log.info(RestoreManager.class.getSimpleName(), "Removing data class to be restored " + categoryName);
    this.categoryInfos.remove(categoryName);
  }

  /**
   * Collects the display name of every existing contact. An empty list is returned when the
   * provider gives no cursor or no rows. Querying without permission can throw SecurityException,
   * which syncContacts catches.
   */
  private List<String> getContactNames() {
    Cursor cur = null;
    List<String> names = new ArrayList();
    int count = 0;
    Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
    if (contentUri != null) {
      cur = this.context.getContentResolver().query(contentUri, null, null, null, null);
    }
    if (cur != null) {
      count = cur.getCount();
    }
    if ((count > 0) && (cur != null)) {
      while (cur != null) {
        if (!cur.moveToNext()) {
          break;
        }
        String column_name = "display_name";
        String name = cur.getString(cur.getColumnIndex(column_name));
        names.add(name);
      }
    }
    return names;
  }

  @Override
  protected final void syncContacts(TransferProgress progress) {
    // A cancel requested before contacts start drops the category without reporting progress.
    if (TransferHandler.cancelRequested) {
      this.categoryInfos.remove("contacts.sync");
      return;
    }
    IContactVcard contactsImportUtil;
    if (this.standardContacts) {
      RestoreCategoryInfo catInfo = this.categoryInfos.get("contacts.sync");
      // Without a file there is nothing to read, so the entry is dropped and no error is reported.
      if ((catInfo == null) || (catInfo.getFilePath() == null)) {
        this.categoryInfos.remove("contacts.sync");
        return;
      }
      DB db = new DB_TARGET_SIDE(this.context);
      Item item = db.getStandardItem("contacts.sync");
      if ((item != null) && (item.getCount() > 0)) {
        this.contactCount = item.getCount();
      }
      db.close();
      try {
        FileReader fr = new FileReader(catInfo.getFilePath());
        // The restore counter is the number of vCards already handled in an earlier run, and that
        // many leading cards are counted and skipped. For example, with a counter of 3 and a file
        // of 10 cards, cards 1 to 3 are skipped and 4 to 10 are inserted. counter is a one-element
        // array so the callback can increment it.
        int restoreCounter = catInfo.getRestoreCounter();
        VCardReader vCardReader = new VCardReader(fr);
        ContactOperations contactUtils = new ContactOperations(this.context, this.log);
        // Existing contact names are passed as exclusions. If contacts permission is denied, the
        // restore continues without exclusions.
        try {
          contactUtils.setExcludedNames(getContactNames());
        } catch (SecurityException ex) {
          this.log.info(RestoreManager.class.getSimpleName(), "Android M- Contacts access permission denied: " + ex.getMessage());
        }
        VCard vCard;
        int[] counter = {0};
        while ((vCard = vCardReader.readNext()) != null) {
          // counter advances on skipped cards and on each insert's onComplete, but not on onError,
          // so failed inserts are not counted.
          if (counter[0] < restoreCounter) {
            counter[0] += 1;
          } else {
            contactUtils.insertContact(vCard, new ContactOperations$ContactsRestoreCallback() {
              public void onError(Exception e) {
                progress.onItemError(catInfo.getCategoryName(), e);
              }

              public void onComplete() {
                progress.onItemProgress(catInfo.getCategoryName(), new ProgressInfo(counter[0] += 1, getContactCount()));

                // While TransferHandler.restoreInProgress is set, notifications and summary saving
                // are skipped; only the TransferProgress callbacks still run.
                if (!TransferHandler.restoreInProgress) {
                  // Only refresh the notification once per configured interval
                  final int progressCount = (int) ((System.currentTimeMillis() - progressStartTime) / 1000);
                  int progressPercent = context.getResources().getInteger(R.integer.notification_update_interval);
                  if ((progressCount % progressPercent) == 0) {
                    String contactDetails = context.getString(R.string.restore_progress_title, getCategoryLabel("contacts.sync"), counter[0], getContactCount());
                    String percentComplete = "";
                    Intent extraIntent = new Intent();
                    RestoreManager.showProgressNotification(context, contactDetails, percentComplete, getContactCount(), counter[0], false, extraIntent);
                  }
                }
              }
            });
          }
        }
        this.log.debug(RestoreManager.class.getSimpleName(), "DONE w/standard contacts, total#=%d; about to notify", new Object[]{Integer.valueOf(counter[0])});
        // The saved count includes the cards skipped for resume, so it reflects the total position
        // in the file.
        if (!TransferHandler.restoreInProgress) {
            RestoreManager.this.saveRestoreProgress("contacts.sync", counter[0]);
        }
        fr.close();
        vCardReader.close();
      } catch (ExceptionInInitializerError e) {
      } catch (IOException e) {
        progress.onError(e);
      }
    } else {
      RestoreCategoryInfo catInfo = this.categoryInfos.get("contacts.sync");
      if ((catInfo == null) || (catInfo.getFilePath() == null)) {
        this.categoryInfos.remove("contacts.sync");
        return;
      }

      contactsImportUtil = null;
      try {
        // The importer is built from an XML field mapping and must be prepared before importFrom.
        // The finally block closes it whenever construction succeeded.
        contactsImportUtil = new ContactVcardImpl(this.context, R.xml.contact_vcard_mapping);
        final IContactVcard importer = contactsImportUtil;
        importer.prepare();
        // One ProgressInfo instance is mutated and re-sent by every callback, so receivers should
        // not keep a reference to it.
        final ProgressInfo info = new ProgressInfo(0L, 0L);
        importer.importFrom(new FileInputStream(catInfo.getFilePath()), new ITransferListener() {
          public void onFinished() {
            // Publishes the partially transferred items and broadcasts only when the list is
            // non-null; receivers read the list through getPartiallyTransferredItems.
            RestoreManager.partiallyTransferredItems = importer
                .getPartiallyTransferredItems();
            if (RestoreManager.partiallyTransferredItems != null) {
              MCTBroadcastManager.getInstance(context);
              MCTBroadcastManager.sendBroadcast(new Intent("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts"));
            }
            // Aligns the final total with the last processed count, so the last report reads as
            // complete. For example, a last onProgress of 48 out of 50 makes the final total 48,
            // with 48 transferred.
            if (RestoreManager.this.currentCount != totalContacts) {
              totalContacts = RestoreManager.this.currentCount;
              info.setTotal(RestoreManager.this.currentCount);
            }
            progress.onItemProgress("contacts.sync", info);
            RestoreManager.this.log.info(RestoreManager.class.getSimpleName(), "Contacts Restore completed " + contactsRestored+ " current+duplicate count" + RestoreManager.this.currentCount + " ");
              if (!TransferHandler.restoreInProgress) {
                  saveRestoreProgress("contacts.sync", contactsRestored);
              }
          }

            @Override
            public void onProgress(int petCount, int totalCount, int duplicateCount) {
                RestoreManager.this.currentCount = duplicateCount + petCount;
                totalContacts = totalCount;
                contactsRestored = petCount;

                if (RestoreManager.this.currentCount > totalCount) {
                    RestoreManager.this.currentCount = totalCount;
                }
                info.setTransferred(RestoreManager.this.currentCount);
                info.setTotal(totalCount);
                progress.onItemProgress("contacts.sync", info);

                if (!TransferHandler.restoreInProgress) {
                  final int progressCount = (int) ((System.currentTimeMillis() - progressStartTime) / 1000);
                  int progressPercent = context.getResources().getInteger(R.integer.notification_update_interval);
                  if ((progressCount % progressPercent) == 0) {
                    String contactDetails = context.getString(R.string.restore_progress_title, getCategoryLabel("contacts.sync"), RestoreManager.this.currentCount, totalCount);
                    String percentComplete = "";
                    Intent extraIntent = new Intent();
                    RestoreManager.showProgressNotification(context, contactDetails, percentComplete, totalCount, RestoreManager.this.currentCount, false, extraIntent);
                  }
                }
                if (TransferHandler.cancelRequested) {
                  RestoreManager.this.log.info(getTag(), "shutdown vox sdk");
                  importer.setEnabled(true);
                }
            }
        });
      } catch (Exception e) {
        progress.onError(e);
          if (!TransferHandler.restoreInProgress) {
              saveRestoreProgress("contacts.sync", currentCount);
          }
      } finally {
        if (contactsImportUtil != null) {
          contactsImportUtil.close();
        }
      }
    }
    // Reached after both paths unless they returned early, so the key is removed whether or not
    // the restore succeeded.
    this.categoryInfos.remove("contacts.sync");
  }

  @Override
  protected final void syncMessages(TransferProgress progress) {
    RestoreCategoryInfo catInfo = this.categoryInfos.get("sms.sync");
    if (catInfo != null) {
      Result result = new Result("", catInfo.getFilePath(), "", "");
      this.messagesUtil.importSms(result, createProgressListener("sms.sync", progress), this.cancelHandler, catInfo.getCategoryCount(), catInfo.getRestoreCounter());
    }
    this.categoryInfos.remove("sms.sync");
    catInfo = this.categoryInfos.get("mms.sync");
    if (catInfo != null) {
      Result result = new Result("", "", catInfo.getFilePath(), "");
      // An MMS folder path, when present, is passed as the Result's last file next to the MMS data
      // file.
      if (!TextUtils.isEmpty(catInfo.getFolderPath())) {
        result.setLastFile(new File(catInfo.getFolderPath()));
      }
      this.messagesUtil.importMms(result, createProgressListener("mms.sync", progress), this.cancelHandler, catInfo.getCategoryCount(), catInfo.getRestoreCounter());
    }
    this.categoryInfos.remove("mms.sync");
  }

  @Override
  protected final void syncCallLogs(final TransferProgress progress) {
    RestoreCategoryInfo catInfo = this.categoryInfos.get("calllogs.sync");
    if (catInfo != null) {
      Result result = new Result(catInfo.getFilePath(), "", "", "");
      this.messagesUtil.importCallLogs(result, createProgressListener("calllogs.sync", progress), this.cancelHandler, catInfo.getCategoryCount(), catInfo.getRestoreCounter());
    }
    this.categoryInfos.remove("calllogs.sync");
  }

  @Override
  protected final void syncPhotos() {
  }

  @Override
  protected final void syncVideos() {
  }

  @Override
  protected final void syncMusic() {
  }

  @Override
  protected final void syncDocuments() {
  }

  /**
   * Wallpapers go through the settings importer using the fourth Result slot, and the entry stays
   * in categoryInfos.
   */
  @Override
  protected final void syncWallpapers(TransferProgress progress) {
    RestoreCategoryInfo catInfo = this.categoryInfos.get("wallpapers");
    if (catInfo != null) {
      Result result = new Result("", "", "", catInfo.getFilePath());

      this.messagesUtil.importSettings(this.context, result, createProgressListener("wallpapers", progress), this.cancelHandler);
    }
  }

  @Override
  protected final void syncBookmarks(final TransferProgress progress) {
    // getSettings throws when no settings can be loaded, and the catch below turns that into a
    // bookmarks item error. onProgress and onItemInfo are both forwarded as item progress.
    try {
      new BookmarksIO(this.context, getSettings().getBookmarks()).restoreSettings(new ContentProgress() {
        public void onStarted() {
        }

        public void onProgress(ProgressInfo p) {
          progress.onItemProgress("bookmarks", p);
        }

        public void onFinished() {
        }

        public void onError(Exception e) {
          progress.onItemError("bookmarks", e);
        }

        public void onItemInfo(String itemName, ProgressInfo pi) {
          progress.onItemProgress("bookmarks", pi);
        }

        public void onItemError(String itemName, Exception e) {
          progress.onItemError("bookmarks", e);
        }

        public void onItemProgress(String itemName, long proc) {
        }
      });

    } catch (Exception e) {
      progress.onItemError("bookmarks", e);
    }
  }

  @Override
  protected final void syncUserDictionary(final TransferProgress progress) {
    try {
      // Same forwarding as bookmarks, under the "userdictionary" key.
      new UserDictionaryIO(this.context, getSettings().getUserDictionary()).restoreSettings(new ContentProgress() {
        public void onStarted() {
        }

        public void onProgress(ProgressInfo p) {
          progress.onItemProgress("userdictionary", p);
        }

        public void onFinished() {
        }

        public void onError(Exception e) {
          progress.onItemError("userdictionary", e);
        }

        public void onItemInfo(String itemName, ProgressInfo pi) {
          progress.onItemProgress("userdictionary", pi);
        }

        public void onItemError(String itemName, Exception e) {
          progress.onItemError("userdictionary", e);
        }

        public void onItemProgress(String itemName, long proc) {
        }
      });
    } catch (Exception e) {
      progress.onItemError("userdictionary", e);
    }
  }

  @Override
  protected final void syncRingtones() {
  }

  @Override
  protected final void syncShortcuts(TransferProgress transferProgress) {
    RestoreCategoryInfo catInfo = this.categoryInfos.get("application_shortcuts.sync");
    if (catInfo != null) {
      this.log.debug(getTag(), "catInfo: name=%s, count=%d, restoreCount=%d, file=%s, attFolder=%s", new Object[]{catInfo.getCategoryName(), Integer.valueOf(catInfo.getCategoryCount()), Integer.valueOf(catInfo.getRestoreCounter()), catInfo.getFilePath(), catInfo.getFolderPath()});
      MctApplicationShortcutsJsonStreamParser parser = new MctApplicationShortcutsJsonStreamParser(this.log);
      ArrayList<ApplicationShortcut> shortcuts = parser.parseShortcuts(catInfo, transferProgress);
      List<ApplicationInfo> packageArrayList = null;
      ArrayList<ApplicationShortcut> shortcutsNotInstalledArray = new ArrayList();
      if ((shortcuts != null) && (shortcuts.size() > 0)) {
        packageArrayList = this.context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationShortcut shortcut : shortcuts) {
          if ((!isPackageInstalled(packageArrayList, shortcut.getString("package_name"))) && (!isShortcutPinned(shortcut))) {
            shortcutsNotInstalledArray.add(shortcut);
          }
        }
      }
      restoredShortcuts = shortcutsNotInstalledArray;
      this.categoryInfos.remove("application_shortcuts.sync");
      SharedPreferences preferences = this.context.getApplicationContext().getSharedPreferences("RESTORE_APP_SHORTCUTS", Context.MODE_PRIVATE);
      SharedPreferences.Editor preferenceEditor = preferences.edit();
      preferenceEditor.putLong("RESTORED_SHORTCUTS_TIME", System.currentTimeMillis());
      preferenceEditor.commit();
    }
  }

  /**
   * Linear case-insensitive scan that skips entries with a null package name. A null target never
   * matches, because equalsIgnoreCase(null) returns false.
   */
  private boolean isPackageInstalled(List<ApplicationInfo> packages, String targetPackage) {
    boolean result = false;
    for (ApplicationInfo packageInfo : packages) {
      if ((packageInfo.packageName != null) && (packageInfo.packageName.equalsIgnoreCase(targetPackage))) {
        result = true;
        break;
      }
    }
    this.log.info(RestoreManager.class.getSimpleName(), "is selected package=%s installed already? rc=%b", new Object[]{targetPackage, Boolean.valueOf(result)});
    return result;
  }

  /**
   * The expected ID is this app's package, a dash, then the shortcut's package; for example "a.b"
   * and "c.d" give "a.b-c.d". ShortcutManager exists only from API 25, so older devices always
   * return false.
   */
  private boolean isShortcutPinned(ApplicationShortcut applicationShortcut) {
    boolean result = false;
    String sourcePackage = this.context.getPackageName();
    String shortcutID = sourcePackage + "-" + applicationShortcut.getString("package_name");
    int version = Build.VERSION.SDK_INT;
    if (version >= 25) {
      ShortcutManager shortcutManager = this.context.getSystemService(ShortcutManager.class);
      List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
      if (pinnedShortcuts != null) {
        for (ShortcutInfo shortcutInfo : pinnedShortcuts) {
          if ((shortcutID.equalsIgnoreCase(shortcutInfo.getId()))) {
            result = true;
            break;
          }
        }
      }
    }
    this.log.info(RestoreManager.class.getSimpleName(), "is selected shortcut ID=%s installed already? rc=%b", new Object[]{shortcutID, Boolean.valueOf(result)});
    return result;
  }

  @Override
  protected final void syncWifi(final TransferProgress progress) {
    try {
      // When the settings hold no Wi-Fi list, nothing is restored and no progress is reported.
      Wifis wifis = getSettings().getWifis();
      if (wifis != null) {
        new WifiIO(this.context, this.log, wifis).restoreSettings(new ContentProgress() {
          public void onStarted() {
          }

          public void onProgress(ProgressInfo p) {
            progress.onItemProgress("wifi", p);
          }

          public void onFinished() {
          }

          public void onError(Exception e) {
            progress.onItemError("wifi", e);
          }

          public void onItemInfo(String itemName, ProgressInfo pi) {
            progress.onItemProgress("wifi", pi);
          }

          public void onItemError(String itemName, Exception e) {
            progress.onItemError("wifi", e);
          }

          public void onItemProgress(String itemName, long proc) {
          }
        });
      }
    } catch (Exception e) {
      progress.onItemError("wifi", e);
    }
  }

  /**
   * Loads settings lazily into the inherited field and reuses them afterwards. It throws
   * NullPointerException when loading yields null, so the settings handlers report that as an item
   * error.
   */
  private Settings getSettings() throws Exception {
    if (this.settings == null) {
      this.settings = DB.loadSettings(this.context);
    }
    if (this.settings == null) {
      throw new NullPointerException("Settings is null");
    }
    return this.settings;
  }

  /**
   * Adapts MctMessagesUtil callbacks to TransferProgress plus the throttled notification. Summary
   * saving and cancel notices are skipped while restoreInProgress is set; errors are always
   * forwarded.
   */
  private MctMessagesUtil.ProgressListener createProgressListener(final String category, final TransferProgress progress) {
    return new MctMessagesUtil.ProgressListener() {
      public void onProgress(int current, int total) {
          progress.onItemProgress(category, new ProgressInfo(current, total));
          if (!TransferHandler.restoreInProgress) {
            final int progressCount = (int) ((System.currentTimeMillis() - progressStartTime) / 1000);
            int progressPercent = context.getResources().getInteger(R.integer.notification_update_interval);
              if ((progressCount % progressPercent) == 0) {
                String contactDetails = context.getString(R.string.restore_progress_title, getCategoryLabel(category), current, total);
                String percentComplete = "";
                Intent extraIntent = new Intent();
                showProgressNotification(context, contactDetails,
                        percentComplete, total, current, false, extraIntent);
              }
          }
      }

      // The importer's reported total becomes the count written into the summary.
      public void onComplete(int total) {
          if (!TransferHandler.restoreInProgress) {
              saveRestoreProgress(category, total);
          }
      }

      public void onCancelled(int current) {
          if (!TransferHandler.restoreInProgress) {
              RestoreManager.this.showPartialProgress(category, current);
          }
      }

      public void onError(Exception ex) {
          progress.onItemError(category, ex);
      }
    };
  }

  /**
   * Appends " N label" to completeString, persists it with the running count, and posts a
   * completion notification without a progress bar. restoredCount adds the persisted count on each
   * call. For example, starting from 0 persisted, the first call adds no comma and stores 1; the
   * second reads 1, so the count becomes 2, which adds a comma, and 3 is stored. A pending
   * cancelled entry is written before the current one. An identical fragment already in the
   * summary is not appended again.
   */
  final void saveRestoreProgress(String categoryType, int count) {
    String progressString = String.format(" %d %s", new Object[]{Integer.valueOf(count), getCategoryLabel(categoryType)});
    SharedPreferences preferences = this.context.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
    this.restoredCount += preferences.getInt("Resume_restore_count", 0);
    if (this.restoredCount > 0) {
      completeString += ",";
    }
    this.restoredCount += 1;
    if (this.pendingCountString != null) {
      completeString += this.pendingCountString + ",";
      this.pendingCountString = null;
    }
    if (!completeString.contains(progressString)) {
      this.log.debug(RestoreManager.class.getSimpleName(), "Saving  before restore complete string:%s", new Object[]{completeString});
      completeString += progressString;
      this.log.debug(RestoreManager.class.getSimpleName(), "Saving after restore complete string:%s", new Object[]{completeString});
    }
    int completeResTemp = R.string.restore_complete_title_alternate;
    int completeRes = R.string.restore_complete_title;
    // The title resource depends on the same isNotR2g check used for notification IDs.
    if (MctUtils.isNotR2g(this.context)) {
      completeRes = completeResTemp;
    }
    this.log.debug(RestoreManager.class.getSimpleName(), "Saving restore complete string:%s", new Object[]{completeString});
    SharedPreferences.Editor preferenceEditor = preferences.edit();
    preferenceEditor.putString("Restore_complete_string", completeString);
    preferenceEditor.putInt("Resume_restore_count", this.restoredCount);
    preferenceEditor.commit();
    String contactDetails = this.context.getString(completeRes);
    String percentComplete = completeString;
    Intent extraIntent = new Intent();
    showProgressNotification(this.context, contactDetails, percentComplete, 0, 0, false, extraIntent);
  }

  /**
   * A count of -1 leaves the notification text empty. pendingCountString is still recorded, so the
   * next saveRestoreProgress call writes the fragment into the summary.
   */
  public final void showPartialProgress(String categoryType, int count) {
    String contactDetails = this.context.getString(R.string.restore_cancelled_title);
    String percentComplete = "";
    if (count != -1) {
      percentComplete = this.context.getString(R.string.restore_cancelled_count, count, getCategoryLabel(categoryType));
    }
    this.pendingCountString = String.format(" %d %s", new Object[]{Integer.valueOf(count), getCategoryLabel(categoryType)});
    Intent extraIntent = new Intent();
    showProgressNotification(this.context, contactDetails, percentComplete,
            0, 0, false, extraIntent);
  }

  /**
   * Only the contacts, SMS, MMS, call log and settings keys have labels; any other key, such as
   * "wallpapers", yields "INVALID_KEY" in notification text and summaries.
   */
  private String getCategoryLabel(String categoryType) {
    if (categoryType.equals("contacts.sync")) {
      return this.context.getString(R.string.category_contacts);
    }
    if (categoryType.equals("sms.sync")) {
      return this.context.getString(R.string.category_sms);
    }
    if (categoryType.equals("mms.sync")) {
      return this.context.getString(R.string.category_mms);
    }
    if (categoryType.equals("calllogs.sync")) {
      return this.context.getString(R.string.category_call_logs);
    }
    if (categoryType.equals("settings.sync")) {
      return this.context.getString(R.string.category_settings);
    }
    return "INVALID_KEY";
  }

  public final void setStandardContacts(boolean standardContacts) {
    this.standardContacts = standardContacts;
  }

  /**
   * Total used for standard-path progress reports and notifications.
   */
  public final int getContactCount() {
    return contactCount;
  }

  public final void setContactCount(int contactCount) {
    this.contactCount = contactCount;
  }

  /**
   * Delegates to the inherited initPreferences with the given preferences.
   */
  public final void restoreFromPreferences(SharedPreferences preferences) {
    initPreferences(preferences);
  }
}
