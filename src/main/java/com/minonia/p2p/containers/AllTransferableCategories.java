/*
 * Aggregates per-category transfer figures into running totals for files and bytes, updated when a
 * category is added and when bytes are reported as transferred. The totals are captured from each
 * category at add time, so later changes made directly to a category object do not reach them;
 * only the two adjustTransferred overloads move the byte counters afterwards.
 */
package com.minonia.p2p.containers;

import com.minonia.mct.sdk.content.transfer.db.ItemInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTransferableCategories implements Serializable {

	private static final long serialVersionUID = 1L;
	
	ArrayList<TransferableCategory> categories = new ArrayList<TransferableCategory>();
	int totalFiles;
	int transferredFiles;
	long bytesTransferred;
	long bytesRemaining;
	long sizeInBytes;

	/**
	 * Transferred bytes are derived as size minus remaining: a category of 1000 bytes with 600
	 * remaining adds 400 to bytesTransferred and 600 to bytesRemaining.
	 */
	public void add(TransferableCategory c) {
		categories.add(c);
		totalFiles += c.getCount();
		transferredFiles += c.getTransferredFiles();
		bytesRemaining += c.getRemaining();
		bytesTransferred += (c.getSizeInBytes() - c.getRemaining());
		sizeInBytes += c.getSizeInBytes();
	}

	public TransferableCategory get(int index) {
		return categories.get(index);
	}

	public int size() {
		return categories.size();
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public int getTransferredFiles() {
		return transferredFiles;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public long getBytesRemaining() {
		return bytesRemaining;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	public boolean isComplete() {
		// Either test suffices, so the transfer counts as complete once the file count or the byte
		// total is reached, whichever comes first.
		return transferredFiles == totalFiles || sizeInBytes <= bytesTransferred;
	}
	
	public void adjustTransferred(long bytes) {
		bytesTransferred += bytes;
		bytesRemaining -= bytes;
	}
	
	/**
	 * Only the first category whose name matches the item type, ignoring case, is adjusted; the
	 * overall byte totals move even when no category matches.
	 */
	public void adjustTransferred(ItemInfo info){
		if (categories != null) {
			for (TransferableCategory cat: categories) {
				if (cat.getName().equalsIgnoreCase(info.getType())) {
					cat.subtractRemaining(info.getItem().getSize());
					break;
				}
			}
		}
		bytesTransferred += info.getItem().getSize();
		bytesRemaining -= info.getItem().getSize();
	}

	public boolean isAppShortcutSelected() {
		boolean isAppsSelected = false;
		if (categories != null) {
			for (TransferableCategory cat: categories) {
				if (cat.getName().equalsIgnoreCase("application_shortcuts.sync")) {
					isAppsSelected = true;
					break;
				}
			}
		}
		return isAppsSelected;
	}
	@Override
	public String toString(){
		String temp = "AllTransferableCategories: ";
		temp = temp + "# of categories=" + size();
		temp = temp + "; ";
		temp = temp + "totalFiles=" + getTotalFiles();
		temp = temp + "; ";
		temp = temp + "transferredFiles=" + getTransferredFiles();
		temp = temp + "; ";
		temp = temp + "bytesTransferred=" + getBytesTransferred();
		temp = temp + "; ";
		temp = temp + "bytesRemaining=" + getBytesRemaining();
		temp = temp + "; ";
		temp = temp + "totalSizeInBytes=" + getSizeInBytes();
		temp = temp + "; ";
		return temp;
	}
}
