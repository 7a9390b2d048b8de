package com.minonia.storage.configuration;

import com.minonia.storage.util.TextUtils;

/**
 * Matches when the path contains the pattern anywhere.
 */
abstract class ExcludePathsHelper$ContainsRule extends ExcludePathsHelper$Rule {
	public ExcludePathsHelper$ContainsRule(String pattern, boolean include) {
		super(pattern, include, false, false, false);
	}

	@Override
	public boolean matches(String input) {
		// An empty input counts as a match, so an include subclass rejects empty paths.
		return TextUtils.isEmpty(input) || input.contains(pattern);
	}
}
