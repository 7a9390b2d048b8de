package com.minonia.storage.configuration;

/**
 * Inverted: returns true, meaning the rule rejects the path, when the path does not contain the
 * pattern.
 */
class ExcludePathsHelper$IncludeContainsRule extends ExcludePathsHelper$ContainsRule {
	public ExcludePathsHelper$IncludeContainsRule(String pattern) {
		super(pattern, true);
	}

	@Override
	public final boolean matches(String input) {
		return !super.matches(input);
	}
}
