/*
 * Exports device contacts to one vCard file in the app cache directory, and imports contacts, by
 * handing both jobs to the injected contactVcard helper and forwarding its callbacks to a
 * ContentProgress. The export listener's finish callback stores the counts that getContactCount
 * and getSkippedCount return, so on a new instance both read zero until an export finishes. The
 * helper is closed in a finally block after every extractFiles call.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.ITransferListener;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AggregatedContactsExtractor extends ContactsExtractor implements TransferConstants {

	int skippedCount, contactCount;
	private boolean cancelled = false;
	final IContactVcard contactVcard;
	final Context context;

	@Override
	final public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public AggregatedContactsExtractor(final Context context, final IContactVcard contactVcard) {
		this.context = context;
		this.contactVcard = contactVcard;
		cancelled = false;
	}

    @Override
    public final List<File> extractFiles(final ContentProgress progress) {
        final List<File> files = new ArrayList<>();
        try {
            contactVcard.prepare();

            final String path = context.getCacheDir().getAbsolutePath() + java.io.File.separator
                    + RemoteStorageManager.contactsFileName;
            final InputStream input = contactVcard.export(new ITransferListener() {
                @Override
                public void onProgress(final int transferred, final int total, final int timeRemaining) {
                    progress.onProgress(new ProgressInfo(transferred, total));
                }

                @Override
                public void onFinished() {
                    contactCount = contactVcard.getCount();
                    skippedCount = contactVcard.getTotal();
                    progress.onStarted();
                }
            }, path);
            // The stream is only closed, never read. A non-null stream is what adds the path to
            // the result, and null leaves the list empty.
            if (input != null) {
                input.close();
                files.add(new File(path));
            }
        } catch (IOException ignored) {
            progress.onError(ignored);
        } finally {
            if (contactVcard != null) {
                contactVcard.close();
            }
        }
        return files;
    }

    @Override
    public final int getContactCount() {
        return contactCount;
    }

    @Override
    public final int getSkippedCount() {
        return skippedCount;
    }

    @Override
    public final void importContacts(final ContentProgress progress) {
        // Any exception from the import goes to progress.onError instead of propagating. Progress
        // and completion come only from the listener callbacks.
        try {
            contactVcard.importContacts(new IContactImportListener() {
                @Override
                public void onProgress(final int itemCount, final int totalItemCount) {
                    progress.onProgress(new ProgressInfo(itemCount, totalItemCount));
                }

                @Override
                public void onFinished() {
                    progress.onFinished();
                }
            });
        } catch (final Exception e) {
            progress.onError(e);
        }
    }

}
