package com.minonia.storage.configuration;

/**
 * Inverted: returns true, meaning the rule rejects the path, when it does not start with the
 * pattern.
 */
class ExcludePathsHelper$IncludeRootRule extends ExcludePathsHelper$RootRule {
	public ExcludePathsHelper$IncludeRootRule(String pattern) {
		super(pattern, true);
	}

	@Override
	public final boolean matches(String input) {
		return !super.matches(input);
	}
}
