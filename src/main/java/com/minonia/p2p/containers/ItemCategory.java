package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * Transfer progress of one category: files in total, done and failed, bytes in total and done.
 */
public class ItemCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int totalFiles;
	private int completedFiles;
	private final int errorFiles;
	private final long totalBytes;
	private final long completedBytes;

	public ItemCategory(String name, int totalFiles, int completedFiles, int errorFiles, long totalBytes, long completedBytes) {
		this.name = name;
		this.totalFiles = totalFiles;
		this.completedFiles = completedFiles;
		this.errorFiles = errorFiles;
		this.totalBytes = totalBytes;
		this.completedBytes = completedBytes;
	}

	public final String getName() {
		return name;
	}

	public final int getTotalFiles() {
		return totalFiles;
	}

	public final int getCount() {
		return totalFiles;
	}

	public final int getCompletedFiles() {
		return completedFiles;
	}

	public final int getTransferredFiles() {
		return completedFiles;
	}

	public final void setTransferredFiles(int transferredFiles) {
		this.completedFiles = transferredFiles;
	}

	public final int getErrorFiles() {
		return errorFiles;
	}

	public final long getTotalBytes() {
		return totalBytes;
	}

	public final long getSizeInBytes() {
		return totalBytes;
	}

	public final long getCompletedBytes() {
		return completedBytes;
	}

	@Override
	public String toString() {
		return name + " " + completedFiles + "/" + totalFiles + " (" + errorFiles + " failed) " + completedBytes + "/" + totalBytes + " bytes";
	}
}
