package com.minonia.storage.configuration;

/**
 * Inverted: returns true, meaning the rule rejects the path, when the path does not end with the
 * extension.
 */
class ExcludePathsHelper$IncludeExtensionRule extends ExcludePathsHelper$ExtensionRule {
	public ExcludePathsHelper$IncludeExtensionRule(String pattern) {
		super(pattern, true);
	}

	@Override
	public final boolean matches(String input) {
		return !super.matches(input);
	}
}
