package com.minonia.storage.configuration;

import java.util.ArrayList;

/**
 * Holds one content type's include and exclude lists. The has* flags cache whether each list is
 * non-empty and are refreshed after every reload.
 */
class ExcludePathsHelper$RuleListRefs {
	final ArrayList<ExcludePathsHelper$Rule> includeRules = new ArrayList<ExcludePathsHelper$Rule>();
	final ArrayList<ExcludePathsHelper$Rule> excludeRules = new ArrayList<ExcludePathsHelper$Rule>();
	boolean hasIncludeRules = false;
	boolean hasExcludeRules = false;

	ExcludePathsHelper$RuleListRefs() {
	}
}
