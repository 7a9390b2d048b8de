/*
 * Deletes the ios-otg-backup folder under external storage by running a recursive rm in a shell.
 */
package com.minonia.mct.sdk.otg;

import android.os.Environment;

import java.util.List;

final class OTGManager$4 implements Runnable {
	OTGManager$4() {
	}

	public final void run() {
		String command = "rm -r " + Environment.getExternalStorageDirectory().toString() + "/ios-otg-backup";
		if (MtpClient.log != null) {
			MtpClient.log.verbose("MCTSDK-OTG-OTGManager", "removeIosOtgBackupFolders() : TEST RM CMD %s", command);
		}
		// The echo and exit after the rm let the shell session finish once the command has run.
		List<String> lines = Shell.SH.execute(new String[]{command, "echo DONE!", "exit"});
		if (lines != null) {
			for (Object line : lines) {
			}
		}
	}
}
