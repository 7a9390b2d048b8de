package com.minonia.storage.configuration;

/**
 * Inverted: returns true, meaning the rule rejects the path, when it is not at the pattern's exact
 * depth under its prefix.
 */
class ExcludePathsHelper$IncludeRestrictedRootRule extends ExcludePathsHelper$RestrictedRootRule {
	public ExcludePathsHelper$IncludeRestrictedRootRule(String pattern) {
		super(pattern, true);
	}

	@Override
	public final boolean matches(String input) {
		return !super.matches(input);
	}
}
