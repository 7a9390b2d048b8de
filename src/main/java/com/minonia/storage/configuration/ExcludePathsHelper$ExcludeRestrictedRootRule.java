package com.minonia.storage.configuration;

/**
 * Ignores paths under the pattern that sit at exactly its slash depth.
 */
class ExcludePathsHelper$ExcludeRestrictedRootRule extends ExcludePathsHelper$RestrictedRootRule {
	public ExcludePathsHelper$ExcludeRestrictedRootRule(String pattern) {
		super(pattern, false);
	}
}
