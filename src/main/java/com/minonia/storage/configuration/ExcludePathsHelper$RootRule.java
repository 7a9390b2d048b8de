package com.minonia.storage.configuration;

import com.minonia.storage.util.TextUtils;

/**
 * Matches any path that starts with the pattern, at any depth.
 */
abstract class ExcludePathsHelper$RootRule extends ExcludePathsHelper$Rule {
	public ExcludePathsHelper$RootRule(String pattern, boolean include) {
		super(pattern, include, true, false, false);
	}

	@Override
	public boolean matches(String input) {
		return TextUtils.isEmpty(input) || input.startsWith(pattern);
	}
}
