package com.minonia.storage.configuration;

import android.annotation.SuppressLint;

abstract class ExcludePathsHelper$Rule {
	/**
	 * Value used for comparison, always lower-case.
	 */
	protected final String pattern;
	/**
	 * Include meant for the include list, otherwise the rule is for the
	 * exclude list.
	 */
	protected final boolean include;
	/**
	 * Root meant for folder matching.
	 */
	protected final boolean isRoot;
	/**
	 * Restricted root meant for matching a depth equal to the pattern
	 * depth.
	 */
	protected final boolean isDepthLimited;
	/**
	 * Meant for file extension matching.
	 */
	protected final boolean isExtension;
	/**
	 * How many slashes the pattern has inside it.
	 */
	protected final int slashCount;

	@SuppressLint("DefaultLocale")
	public ExcludePathsHelper$Rule(String pattern, boolean include, boolean isRoot, boolean isDepthLimited, boolean isExtension) {
		this.pattern = pattern.toLowerCase();
		this.include = include;
		this.isRoot = isRoot;
		this.isDepthLimited = isDepthLimited;
		this.isExtension = isExtension;
		// The slash count is computed only for depth-limited rules. For all other rules it stays 0
		// and is unused.
		this.slashCount = this.isDepthLimited ? countSlashes(pattern) : 0;
	}

	public abstract boolean matches(String input);

	@Override
	public boolean equals(Object o) {
		// Equality compares the flags and the lower-cased pattern, so the same rule built for two
		// aliases compares equal. hashCode is not overridden, so these rules must not be used as
		// keys in hash-based collections.
		boolean retValue = super.equals(o);
		if (!retValue && o instanceof ExcludePathsHelper$Rule) {
			ExcludePathsHelper$Rule otherRule = (ExcludePathsHelper$Rule) o;
			retValue = otherRule.include == include
					&& otherRule.isRoot == isRoot
					&& otherRule.isDepthLimited == isDepthLimited
					&& otherRule.isExtension == isExtension
					&& otherRule.pattern.equals(pattern);
		}

		return retValue;
	}

	@Override
	public String toString() {
		return String.format("%s[mask=%s]", this.getClass().getSimpleName(), pattern);
	}

	protected static int countSlashes(String input) {
		// Counts the '/' characters by comparing the length before and after removing them. For
		// example, "/a/b/" gives 5 - 2 = 3.
		return input.length() - input.replace("/", "").length();
	}
}
