package com.minonia.storage.configuration;

/**
 * Ignores any path that contains the pattern.
 */
class ExcludePathsHelper$ExcludeContainsRule extends ExcludePathsHelper$ContainsRule {
	public ExcludePathsHelper$ExcludeContainsRule(String pattern) {
		super(pattern, false);
	}
}
