package com.minonia.storage.configuration;

import com.minonia.storage.util.TextUtils;

/**
 * Matches when the path ends with the pattern, which includes the leading dot.
 */
abstract class ExcludePathsHelper$ExtensionRule extends ExcludePathsHelper$Rule {
	public ExcludePathsHelper$ExtensionRule(String pattern, boolean include) {
		super(pattern, include, false, false, true);
	}

	@Override
	public boolean matches(String input) {
		// An empty input counts as a match, so an include subclass rejects empty paths.
		return TextUtils.isEmpty(input) || input.endsWith(pattern);
	}
}
