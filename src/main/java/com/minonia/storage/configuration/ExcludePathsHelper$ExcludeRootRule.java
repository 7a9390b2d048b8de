package com.minonia.storage.configuration;

/**
 * Ignores any path that starts with the pattern.
 */
class ExcludePathsHelper$ExcludeRootRule extends ExcludePathsHelper$RootRule {
	public ExcludePathsHelper$ExcludeRootRule(String pattern) {
		super(pattern, false);
	}
}
