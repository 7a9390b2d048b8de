package com.minonia.storage.configuration;

/**
 * Ignores any path that ends with the pattern.
 */
class ExcludePathsHelper$ExcludeExtensionRule extends ExcludePathsHelper$ExtensionRule {
	public ExcludePathsHelper$ExcludeExtensionRule(String pattern) {
		super(pattern, false);
	}
}
