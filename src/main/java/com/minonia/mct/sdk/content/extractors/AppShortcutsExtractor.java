/*
 * Selects installed applications that have a launch intent, lack the system flag and report a
 * non-empty installer, leaving out this app itself. It then writes one ApplicationShortcut entry
 * per selected app into a file, wrapped in an object under the application_shortcuts.sync key.
 * exportShortcuts does the filtering and file handling, while writeShortcuts produces the text and
 * reports progress once per entry.
 */
package com.minonia.mct.sdk.content.extractors;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AppShortcutsExtractor {

	private final PackageManager packageManager;
	private final String packageName;
	private Context context;
	private Log log;

	public AppShortcutsExtractor(Context context, Log log) {
		this.context = context;
		this.log = log;

		packageManager = this.context.getPackageManager();
		packageName = this.context.getPackageName();
	}

	/**
	 * Returns the number of apps selected, which is also the count given to onItemProgress. A
	 * failed write does not lower it.
	 */
	public final int exportShortcuts(java.io.File outputFile, ContentProgress progress) {
    	ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

        try {
        	List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName == null || packageInfo.packageName.equalsIgnoreCase(packageName)) {
                    continue;
                }

                try {
                	// All three checks must pass, and this app's own package is already excluded
                	// above by a case-insensitive name match. An exception for one package is
                	// logged, and only that package is skipped.
                	if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null
                			&& (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                			&& !TextUtils.isEmpty(packageManager.getInstallerPackageName(packageInfo.packageName))) {
                		appList.add(packageInfo);
                	}
                } catch (Exception e) {
                	log.error("AppShortcutsExtractor", "some problem with %s package", e, packageInfo.packageName);
                }
            }
            
            log.debug("AppShortcutsExtractor", "about to dump %d app.shortcuts into %s file", appList.size(), outputFile.getPath());

            // With no apps selected the file is never opened, yet onItemProgress is still called
            // below with zero.
            if (appList.size() > 0) {
            	BufferedWriter outputWriter = null;

            	try {
            		outputWriter = new BufferedWriter(new FileWriter(outputFile.getAbsoluteFile()));
            		writeShortcuts(outputWriter, appList, progress);
            	} catch (IOException e) {
            		log.debug("AppShortcutsExtractor", "dumpJSON thrown ", e);
            		progress.onError(e);
            	} finally {
            		// closeQuietly also copes with outputWriter still being null when the
            		// FileWriter constructor threw.
            		IOUtils.closeQuietly(outputWriter);
            	}
            }

        	progress.onItemProgress("application_shortcuts.sync", appList.size());
        	log.debug("AppShortcutsExtractor", "just called progress.complete(%d) - number of shortcuts exported", appList.size());
        } catch (Exception e) {
        	log.error("AppShortcutsExtractor", "extract() ", e);
        }

        return appList.size();
    }

	/**
	 * A comma precedes every entry after the first. For two apps the text is an opening brace, the
	 * key line, entry1, a comma and entry2, then a closing bracket and brace.
	 */
	private int writeShortcuts(BufferedWriter outputWriter, ArrayList<ApplicationInfo> appList,
			ContentProgress progress) throws IOException {
		log.debug("AppShortcutsExtractor", "dumpJSONformattedShortcuts() - start");

		int appIconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
		int shortcutsCounter = 0;
		ApplicationShortcut applicationShortcut;

		outputWriter.write("{");
		outputWriter.newLine();
		outputWriter.write("\"application_shortcuts.sync\":[");

		for (ApplicationInfo application : appList) {
			applicationShortcut = new ApplicationShortcut(application.packageName, application.loadLabel(packageManager).toString(), application.loadIcon(packageManager), appIconSize);

			if (shortcutsCounter != 0) {
				outputWriter.write(",");
			}

			outputWriter.newLine();
			outputWriter.write(applicationShortcut.toString());
			// The counter is incremented before it is reported, so for three apps progress reads
			// 1/3, 2/3, 3/3.
			progress.onProgress(new ProgressInfo(++shortcutsCounter, appList.size()));
			log.debug("AppShortcutsExtractor", "dumpJSONformattedShortcuts() - written shortcuts=%d, label=%s", shortcutsCounter, applicationShortcut.getString("short_label"));
		}

		outputWriter.newLine();
		outputWriter.write("]");
		outputWriter.newLine();
		outputWriter.write("}");

		// Flushing here lets a write failure surface as an IOException in the caller's catch,
		// since the quiet close there would swallow it.
		outputWriter.flush();
		log.debug("AppShortcutsExtractor", "dumpJSONformattedShortcuts(%d) - end", shortcutsCounter);

		return shortcutsCounter;
	}
}
