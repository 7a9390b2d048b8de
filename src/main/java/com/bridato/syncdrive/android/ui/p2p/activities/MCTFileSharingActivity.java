/*
 * Takes files shared from another app, turns each shared content URI into a real file path, and
 * collects the readable ones as pending items for transfer. onCreate keeps the launching intent
 * and, unless permissions must be asked for first, calls checkForPermissions;
 * onRequestPermissionsResult calls it again for the matching request code. handleIntent sends each
 * stream URI through parseUriToInventoryItem, which picks a category from the MIME type and uses
 * resolveFilePath to read the path behind the opened descriptor. When at least one item is added,
 * the collection and intent are published through the FileShareContent singleton and
 * SyncDriveApplication.fileShareContent, which the splash screen later checks for share mode.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.system.Os;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Android Wrapper callback activity for MCT component.
 * 
 * This activity is launched via an intent triggered by another Application
 * to share files.
 */
public class MCTFileSharingActivity extends RootActivity {

	protected final static String logTag = MCTFileSharingActivity.class
			.getSimpleName();

	/**
	 * Request code handed to requestMissingPermissions and matched in onRequestPermissionsResult;
	 * it must stay a constant expression to be usable as a case label (0x63 is 99).
	 */
	final int permissionRequestCode = 0x00000063;
	/**
	 * Gathers the items from every URI of one share intent; a new collection is made in each
	 * onCreate.
	 */
	private ItemCollection itemCollection;
	/**
	 * Kept in a field so checkForPermissions uses the same intent whether it runs straight from
	 * onCreate or later from the permission callback.
	 */
	Intent intent;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemCollection = new ItemCollection();
		mLog.debug(logTag, "File Share Launched!!!");
		mLog.debug(logTag, "Re-Launched : " + viewClassLookupFailed);
		//Checking if the screen has been re-launched.
		if (viewClassLookupFailed) {
			// When the base class reports viewClassLookupFailed, stopInventoryExtraction is called
			// on the Mct instance before the new share is handled.
			Mct.getInstance().stopInventoryExtraction();
		}
		// Stored before the permission check because checkForPermissions reads this field rather
		// than calling getIntent itself.
		intent = getIntent();
		/* Sending intent to super class */
		if (!requestMissingPermissions(this, permissionRequestCode)) {
			checkForPermissions();
		}
	}

	/**
	 * Processes the share only once the required permissions are held, otherwise it hands off to
	 * the permission screen without finishing. On success it publishes the share; on failure it
	 * shows a toast naming the URI, or "unsupported intent" when the intent has no data.
	 */
	private void checkForPermissions() {
		isSourceRole = true;
		mLog.debug(logTag, "checkForPermissions(): source=%b, target=%b", isSourceRole, isTargetRole);
		if (!mPermissionManager.hasPermissions(this, PermissionConstant.REQUIRED_PERMISSIONS)) {
			// The activity stays open on this path; finish is only reached once the permissions
			// are present.
			mActivityLauncher.launchPermissionActivity(this, 3, 1, true);
		} else {
			// handleIntent returns true only if at least one URI became an item, so a share of
			// only unreadable or empty files takes the failure branch.
			if (intent != null && handleIntent(intent)) {
				FileShareContent fileShareContent = FileShareContent.getInstance();
				fileShareContent.setFileShareMode(true);
				fileShareContent.setShareIntent(intent);
				fileShareContent.setItemCollection(itemCollection);
				// The static field is what MCTRealGenericSplashStartupActivity tests to skip the
				// consent screen and go straight to the intro.
				SyncDriveApplication.fileShareContent = fileShareContent;
				// A restart happens only when this activity is the task root or isLgeDevice is
				// true; in every other case the share is just stored and the activity finishes.
				if(isTaskRoot() || isLgeDevice()) {
					restartApp();
				}
			} else {
				String info = "unsupported intent";
				Uri uri = intent.getData();
				if (uri != null) {
					info = uri.toString();
				}
				String msg = new StringBuilder()
						.append("unable to share ").append(info).toString();
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				mLog.debug(logTag, msg + "! Exiting...");
			}

			// Reached on both success and failure, so this activity never stays on screen once
			// permissions are held.
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		mLog.debug(logTag, "onRequestPermissionsResult(): requestCode=%d", requestCode);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case permissionRequestCode:
				// Called again whatever the grant results; checkForPermissions checks the
				// permissions again and may open the permission activity.
				checkForPermissions();
				break;

			default: {
				// ignore unknown requests
				break;
			}
		}
	}
	/**
	 * ACTION_SEND_MULTIPLE reads a list of stream URIs, and any other action is treated as a
	 * single EXTRA_STREAM. Results are OR-ed, so three URIs with only the second unreadable still
	 * give true. An exception anywhere returns false, even though items already added stay in the
	 * collection.
	 */
	private boolean handleIntent(Intent intent) {
		boolean adddedToCollectionA = false;
		try {
			String action = intent.getAction();
			String intentType = intent.getType();
			mLog.debug(logTag, "Action=%s, Type=%s, Intent=%s", action, intentType, intent.toString());

			if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				ArrayList<Uri> uris = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uris != null) {
					String type = intent.getType();
					for (int i = 0; i < uris.size(); i++) {
						boolean addedA = parseUriToInventoryItem(type, uris.get(i));
						adddedToCollectionA |= addedA;
					}
				} else {
					mLog.debug(logTag, "empty URIs, nothing to do");
				}
			} else {
				// single URI
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				boolean addedA = parseUriToInventoryItem(intent.getType(),
						uri);
				adddedToCollectionA |= addedA;
			}
		} catch (Exception e) {
			mLog.debug(logTag, "Exception in handleIntent(): ", e);
			e.printStackTrace();
			adddedToCollectionA = false;
		}

		return adddedToCollectionA;
	}
	//Extract information about item.
	private boolean parseUriToInventoryItem(String type, Uri uri) {
		boolean result = false;
		try {
			mLog.debug(logTag, "parseUriToInventoryItem(type=%s, uri=%s)", type, uri);
			String mimeType = null;
			// use OS MIME type decoding
			try {
				String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
				// getFileExtensionFromUrl gives an empty string when the URI has no extension, so
				// content URIs without a file name fall back to the resolver's type.
				if ((ext == null) || TextUtils.isEmpty(ext)) {
					mimeType = getContentResolver().getType(uri);
				} else {
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					mimeType = mime.getMimeTypeFromExtension(ext);
				}
			} catch (Exception e) {
				mimeType = null;
				mLog.debug(logTag, "Exception in parseUriToInventoryItem() : MCTFileSharingActivity", e);
				e.printStackTrace();
			}
			//Set the inventory application type
			String category = "document.sync";
			if (mimeType != null) {
				if (mimeType.startsWith("video/")) {
					category = "videos.sync";
				} else if (mimeType.startsWith("image/")) {
					category = "photos.sync";
				}
			}
			mLog.debug(logTag, "mimeType=%s, parsed=%s", mimeType, category);
			// A null or empty path from resolveFilePath skips the item and leaves result false.
			String path = resolveFilePath(uri);
			mLog.debug(logTag, "resolved FD path=%s", path);
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				// Only regular, readable, non-empty files are added; zero-byte files are logged
				// and skipped.
				if (file.isFile() && file.canRead() && file.length() > 0) {
					// The item id is the path's hash code as text, so sharing the same path twice
					// produces the same id; how a repeat is handled is up to addItem.
					Item item = new Item(String.valueOf(path.hashCode()), path, "", "pending",  file.length(), new Date(file.lastModified()));
					result = itemCollection.addItem(item, category);
					mLog.debug(logTag, "\tadded(%b) media item(%s)=%s", result, category, item);
				} else {
					mLog.debug(logTag, "unable to access %s: isFile=%b, canRead=%b, size=%d", path, file.isFile(), file.canRead(), file.length());
				}
			}
		} catch (Exception e) {
			mLog.debugException(logTag, "unable to parse uri: ", e);
		}
		return result;
	}

	//Resolve the file path for a selected file.
	private String resolveFilePath(Uri uri) {
		String result = null;
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
			int fdint = parcelFileDescriptor.getFd();
			java.io.File file = new java.io.File("/proc/self/fd/" + fdint);
			if (Build.VERSION.SDK_INT >= 21) {
				result = Os.readlink(file.getAbsolutePath());
			} else {
				result = file.getCanonicalPath();
			}
			// Only absolute paths outside /proc/ and /fd/ are kept.
			// "/storage/emulated/0/DCIM/a.jpg" passes, while a link such as "pipe:[123]" fails the
			// leading '/' test and gives null.
			if (TextUtils.isEmpty(result) || result.charAt(0) != '/' || result.startsWith("/proc/") || result.startsWith("/fd/")) {
				result = null;
			}
		} catch (IOException e) {
			// An I/O failure gives "" and any other failure gives null; the caller treats both as
			// no path through TextUtils.isEmpty.
			result = "";
		} catch (Exception e) {
			result = null;
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return result;
	}
}
