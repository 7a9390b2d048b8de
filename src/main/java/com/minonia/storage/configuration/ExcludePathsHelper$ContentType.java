package com.minonia.storage.configuration;

/**
 * Each value keys its own pair of include and exclude rule lists.
 */
public enum ExcludePathsHelper$ContentType {
	PICTURES, VIDEOS, MUSIC, DOCUMENTS,
}
