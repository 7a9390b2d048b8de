package com.minonia.storage.configuration;

import com.minonia.storage.util.TextUtils;

/**
 * Matches only direct children of the pattern folder. For example, pattern "/sdcard/dcim/" has 3
 * slashes, so "/sdcard/dcim/a.jpg" matches but "/sdcard/dcim/x/a.jpg" (4 slashes) does not.
 */
abstract class ExcludePathsHelper$RestrictedRootRule extends ExcludePathsHelper$Rule {
	public ExcludePathsHelper$RestrictedRootRule(String pattern, boolean include) {
		super(pattern, include, true, true, false);
	}

	@Override
	public boolean matches(String input) {
		return TextUtils.isEmpty(input) ||
				(input.startsWith(pattern) && this.slashCount == countSlashes(input));
	}
}
