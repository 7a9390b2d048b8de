/*
 * Decides whether a file path should be skipped for one of four content types, using
 * comma-separated include and exclude rule strings from a PathsConfig. The first isExcluded call
 * loads the rules through loadRules, which builds a list of storage root folders and has
 * parseRules expand each root rule against every one of them; once initialized is set, later
 * configs are not read again. Rules compare lower-cased paths by prefix, prefix plus depth, suffix
 * or substring, and include rules invert their result so that a match means outside.
 * isInStorageRoot works separately, comparing a path with the current storage directories.
 */
package com.minonia.storage.configuration;

import android.annotation.SuppressLint;

import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.storage.util.TextUtils;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides methods for checking if certain files or folders in the storage
 * should be ignored by the application. 
 */
public class ExcludePathsHelper {

	private static final String TAG = "ExcludePathsHelper";

	private String[] rootPaths;
	/**
	 * One RuleListRefs per ContentType, filled in the constructor so a lookup by any enum value
	 * finds an entry.
	 */
	private HashMap<ExcludePathsHelper.ContentType, ExcludePathsHelper.RuleListRefs> rulesByContentType;
	private Log log;
	/**
	 * Set at the end of loadRules, after all four content types are filled; guards the lazy load
	 * in isExcluded.
	 */
	private boolean initialized;
	private Storage storage;
	private DataStorage dataStorage;

	/**
	 * @param rootPaths folders whose first-level sub-folders are storage roots too (e.g. "/storage")
	 */
	public ExcludePathsHelper(Log log, Storage storage, DataStorage dataStorage, String[] rootPaths) {
		this.log = log;
		this.storage = storage;
		this.dataStorage = dataStorage;
		this.rootPaths = rootPaths;
		rulesByContentType = new HashMap<ExcludePathsHelper.ContentType, ExcludePathsHelper.RuleListRefs>();
		for (ExcludePathsHelper.ContentType contentType : ExcludePathsHelper.ContentType.values()) {
			rulesByContentType.put(contentType, new ExcludePathsHelper.RuleListRefs());
		}
	}

	/**
	 * Load exclusion rules into 8 different lists, 4 content types for include,
	 * exclude.
	 * 
	 * @param paths
	 *            configuration of what to include/exclude
	 */
	private synchronized void loadRules(PathsConfig paths) {
		String[] storageRoots = null;
		{
			// The array holds the external storage path first and, only when phone storage is
			// supported, the phone storage path second.
			boolean internalStorageSupported = storage.isPhoneStorageSupported(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
			String[] roots = new String[internalStorageSupported ? 2 : 1];
			roots[0] = storage.getExternalStorageDirectoryPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
			log.d(TAG, "getStorageRoots: - %s", roots[0]);
			if (internalStorageSupported) {
				roots[1] = storage.getPhoneStorageDirectoryPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
				log.d(TAG, "getStorageRoots: - %s", roots[1]);
			}

			storageRoots = roots;
		}

		// Collect the first-level folders of each root path
		ArrayList<String> workingRoots = new ArrayList<String>();
		// Only existing directories are listed; a null listFiles result, as on an I/O error, is
		// skipped.
		for (String rootPath : rootPaths) {
			File rootFile = new File(rootPath);
			if (rootFile.exists() && rootFile.isDirectory()) {
				File[] firstLevelFiles = rootFile.listFiles();
				if (firstLevelFiles != null) {
					for (File firstLevelFile : firstLevelFiles) {
						if (firstLevelFile.isDirectory()) {
							addRootPathWithSlash(workingRoots, firstLevelFile.getAbsolutePath());
						}
					}
				}
			}
		}

		// Add some known root paths that might not exist yet
		addRootPathWithSlash(workingRoots, "/sdcard/");
		addRootPathWithSlash(workingRoots, "/mnt/sdcard/");

		// Each storage root also contributes its /mnt-toggled twin: "/mnt/sdcard" adds
		// "/mnt/sdcard/" and, via substring(4), "/sdcard/", while "/storage/x" adds "/storage/x/"
		// and "/mnt/storage/x/". Duplicates are dropped by addRootPathWithSlash.
		for (String storageRoot : storageRoots) {
			addRootPathWithSlash(workingRoots, storageRoot);
			if(TextUtils.isEmpty(storageRoot)) {
				continue;
			}
			// Also add the root without the "/mnt" prefix, e.g. "/mnt/sdcard/" as "/sdcard/"
			if(storageRoot.startsWith("/mnt/")) {
				addRootPathWithSlash(workingRoots, storageRoot.substring(4));
            }
			// Also add the root with a "/mnt" prefix
			else if(storageRoot.startsWith("/")){
				addRootPathWithSlash(workingRoots, "/mnt" + storageRoot);
			}
			else{
				log.d(TAG, "Storage root does not start with a slash!?!: %s", storageRoot);
			}
		}

		// An empty root list becomes null, which makes parseRules skip all root rules.
		String[] combinedRootPaths = workingRoots.size() > 0
				? workingRoots.toArray(new String[workingRoots.size()]) : null;
		addRulesForContentType(ExcludePathsHelper.ContentType.PICTURES, combinedRootPaths, paths.getPicturesIncludeRules(), paths.getPicturesExcludeRules());
		addRulesForContentType(ExcludePathsHelper.ContentType.VIDEOS, combinedRootPaths, paths.getVideosIncludeRules(), paths.getVideosExcludeRules());
		addRulesForContentType(ExcludePathsHelper.ContentType.MUSIC, combinedRootPaths, paths.getMusicIncludeRules(), paths.getMusicExcludeRules());
		addRulesForContentType(ExcludePathsHelper.ContentType.DOCUMENTS, combinedRootPaths, paths.getDocumentsIncludeRules(), paths.getDocumentsExcludeRules());
		initialized = true;
	}

	/**
	 * parseRules clears each list first, so a repeated call replaces earlier rules instead of
	 * appending; the cached non-empty flags let isExcluded skip empty lists.
	 */
	private void addRulesForContentType(ExcludePathsHelper.ContentType contentType, String[] rootPaths, String includeRuleDefs, String excludeRuleDefs) {

		log.d(TAG, "addRulesForContentType: contentType=%s, includeRuleDefs=%s, excludeRuleDefs=%s", contentType, includeRuleDefs, excludeRuleDefs);

		ExcludePathsHelper.RuleListRefs refs = rulesByContentType.get(contentType);

		// Load include rules
		parseRules(refs.includeRules, true, rootPaths, includeRuleDefs);
		// Load exclude rules
		parseRules(refs.excludeRules, false, rootPaths, excludeRuleDefs);

		refs.hasIncludeRules = refs.includeRules.size() > 0;
		refs.hasExcludeRules = refs.excludeRules.size() > 0;
	}

	/**
	 * Checks to see if given path should not be processed based on current
	 * configuration.
	 * 
	 * @param path
	 *            the file path. <strong>Use {@link File#getAbsolutePath()}
	 *            only!</strong>
	 * @param contentType
	 *            the expected type of content
	 * @param config
	 *            initialization configuration
	 * @return <code>true</code> if file should be ignored, otherwise
	 *         <code>false</code>
	 */
	@SuppressLint("DefaultLocale")
	public final synchronized boolean isExcluded(String path, ExcludePathsHelper.ContentType contentType, PathsConfig config) {
		// Initial loading of rules
		if (!initialized) {
			loadRules(config);
		}

		ExcludePathsHelper.RuleListRefs refs = rulesByContentType.get(contentType);
		// With include rules present, a path starts as ignored and is kept as soon as one include
		// rule reports no match, i.e. the path fits that rule. Example: include "*.jpg" gives
		// pattern ".jpg"; "/sdcard/a.png" fits no rule and is ignored, while "/sdcard/A.JPG"
		// lowercases to fit and is kept.
		boolean filterOutSource = refs.hasIncludeRules;
		// Patterns are lower-cased by the Rule constructor, so lowering the path makes every
		// comparison case-insensitive.
		String pathLowerCase = path.toLowerCase();
		if (filterOutSource) {
			for (ExcludePathsHelper.Rule rule : refs.includeRules) {
				// Include rules report a match when the path is outside their pattern
				if (!rule.matches(pathLowerCase)) {
					filterOutSource = false;
					break;
				}
			}
		}
		if (filterOutSource) {
			log.d(TAG, "IGNORE [BY INCLUDE] %s; contentType=%s", path, contentType);
		} else {
			// Exclude rules are only consulted for paths that passed the include step; the first
			// matching exclude rule ignores the path.
			if (refs.hasExcludeRules) {

				for (ExcludePathsHelper.Rule rule : refs.excludeRules) {
					if (rule.matches(pathLowerCase)) {
						filterOutSource = true;
						log.d(TAG, "IGNORE [BY EXCLUDE] %s; contentType=%s; %s", path, contentType, rule);
						break;
					}
				}
			}
		}
		return filterOutSource;
	}
	
	/**
	 * Entries are read in order and empty ones between commas skipped; they are not trimmed, so
	 * spaces stay part of the pattern. "//" starts a root rule, "*." an extension rule, anything
	 * else a substring rule.
	 */
	private void parseRules(ArrayList<ExcludePathsHelper.Rule> ruleContainer, boolean isInclude, String[] rootPaths, String confRuleDefs) {
		ruleContainer.clear();
		if (!TextUtils.isEmpty(confRuleDefs)) {
			String[] ruleDefs = confRuleDefs.split(",");
			if (ruleDefs.length > 0) {
				for (String ruleDef : ruleDefs) {
					if (!TextUtils.isEmpty(ruleDef)) {
						// Root rules
						if (ruleDef.startsWith("//")) {
							if (rootPaths != null && rootPaths.length > 0) {
								// A trailing "/." marks a depth-limited root rule. Example:
								// "//DCIM/." strips to "DCIM/"; with root "/sdcard/" the pattern
								// is "/sdcard/dcim/" with 3 slashes, so "/sdcard/dcim/a.jpg"
								// matches but "/sdcard/dcim/x/a.jpg" with 4 slashes does not.
								// "//DCIM" instead yields the plain prefix "/sdcard/dcim".
								boolean boundaryLimitedRule = ruleDef.endsWith("/.");
								ExcludePathsHelper.Rule newRule = null;
								boolean exceptionOccurred = false;
								try {
									// Get rid of the additional specifiers
									if (boundaryLimitedRule) {
										ruleDef = ruleDef.substring(2, ruleDef.length() - 1);
									} else {
										ruleDef = ruleDef.substring(2);
									}
								} catch (Exception e) {
									// If trimming the specifiers throws, the entry is logged below
									// and no rule is added for it.
									e.printStackTrace();
									exceptionOccurred = true;
								}
								if (!exceptionOccurred) {
									for (String rootPath : rootPaths) {
										if (isInclude) {
											if (boundaryLimitedRule) {
												newRule = new ExcludePathsHelper.IncludeRestrictedRootRule(rootPath + ruleDef);
											} else {
												newRule = new ExcludePathsHelper.IncludeRootRule(rootPath + ruleDef);
											}
										} else {
											if (boundaryLimitedRule) {
												newRule = new ExcludePathsHelper.ExcludeRestrictedRootRule(rootPath + ruleDef);
											} else {
												newRule = new ExcludePathsHelper.ExcludeRootRule(rootPath + ruleDef);
											}
										}
										// contains relies on Rule.equals, so an identical rule
										// produced again, e.g. from a repeated config entry, is
										// kept once.
										if (!ruleContainer.contains(newRule)) {
											ruleContainer.add(newRule);
											log.d(TAG, " - add rule: %s", newRule);
										}
									}									
								} else {
									log.d(TAG, " - could not add rule for: %s", ruleDef);
								}
							}
						} else {
							ExcludePathsHelper.Rule newRule = null;
							// Extension rules
							if (ruleDef.startsWith("*.")) {
								if (isInclude) {
									// substring(1) keeps the dot, so "*.mp3" matches names ending
									// in ".mp3" but not ones ending in "xmp3".
									newRule = new ExcludePathsHelper.IncludeExtensionRule(ruleDef.substring(1));
								} else {
									newRule = new ExcludePathsHelper.ExcludeExtensionRule(ruleDef.substring(1));
								}
							}
							// All other rules considered as contains
							else {
								if (isInclude) {
									newRule = new ExcludePathsHelper.IncludeContainsRule(ruleDef);
								} else {
									newRule = new ExcludePathsHelper.ExcludeContainsRule(ruleDef);
								}
							}
							
							ruleContainer.add(newRule);
							log.d(TAG, " - add rule: %s", newRule);
						}
						// No duplicate check is done for the non-root rules
					}
				}
			}
		}
	}

	/**
	 * Appends "/" when missing so "/sdcard" and "/sdcard/" end up as one entry; empty values are
	 * not added.
	 */
	private void addRootPathWithSlash(ArrayList<String> workingRoots, String toAdd) {
		// Add with a trailing slash, without duplicates
		if (!TextUtils.isEmpty(toAdd)
				&& toAdd.endsWith("/") == false) {
			toAdd += "/";
		}
		if (!TextUtils.isEmpty(toAdd)) {
			if (!workingRoots.contains(toAdd)) {
				log.d(TAG, " - addDeviceSpecificRootPathWithSlash: %s", toAdd);
				workingRoots.add(toAdd);
			}
		}
	}
	
	/**
	 * Returns true when imagePath starts with the application storage path, with the external
	 * storage path followed by root, or, when phone storage is supported, with the data storage
	 * mirror path or the phone storage path followed by root. Example: external
	 * "/storage/emulated/0" and root "/DCIM" test the prefix "/storage/emulated/0/DCIM".
	 * Comparisons are case-sensitive and root is appended unchanged.
	 */
	public final boolean isInStorageRoot(String imagePath, String root) {

        String appPath = storage.getApplicationStorageDirectoryPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        File externalStorage = storage.getExternalStorageDirectory(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        String externalStoragePath = externalStorage == null ? null : externalStorage.getAbsolutePath();
        if ((!TextUtils.isEmpty(appPath) 
        		&& imagePath.startsWith(appPath))
				|| (!TextUtils.isEmpty(externalStoragePath) 
						&& imagePath.startsWith(externalStoragePath + root))) {
            return true;
        }
	
		if (storage.isPhoneStorageSupported(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS)) {
			String internalStoragePath = dataStorage.getMirrorPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
			File internalStorage = storage.getPhoneStorageDirectory(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
			String internalStoragePathTmp = internalStorage == null ? null : internalStorage.getAbsolutePath();

			// && binds tighter than ||, so each path is checked for emptiness right before its own
			// prefix test.
			if (!TextUtils.isEmpty(internalStoragePath) && imagePath.startsWith(internalStoragePath) ||
					(!TextUtils.isEmpty(internalStoragePathTmp) && imagePath.startsWith(internalStoragePathTmp + root))) {
				return true;
			}
		}
		return false;
	}

	abstract static class ContainsRule extends ExcludePathsHelper.Rule {
		public ContainsRule(String pattern, boolean include) {
			super(pattern, include, false, false, false);
		}

		@Override
		public boolean matches(String input) {
			// An empty input counts as a match here and in the other base rules; the include
			// subclasses' inversion turns that into no match.
			return TextUtils.isEmpty(input) || input.contains(pattern);
		}
	}

	public enum ContentType {
		PICTURES, VIDEOS, MUSIC, DOCUMENTS,
	}

	static class ExcludeContainsRule extends ExcludePathsHelper.ContainsRule {
		public ExcludeContainsRule(String pattern) {
			super(pattern, false);
		}
	}

	static class ExcludeExtensionRule extends ExcludePathsHelper.ExtensionRule {
		public ExcludeExtensionRule(String pattern) {
			super(pattern, false);
		}
	}

	static class ExcludeRestrictedRootRule extends ExcludePathsHelper.RestrictedRootRule {
		public ExcludeRestrictedRootRule(String pattern) {
			super(pattern, false);
		}
	}

	static class ExcludeRootRule extends ExcludePathsHelper.RootRule {
		public ExcludeRootRule(String pattern) {
			super(pattern, false);
		}
	}

	abstract static class ExtensionRule extends ExcludePathsHelper.Rule {
		public ExtensionRule(String pattern, boolean include) {
			super(pattern, include, false, false, true);
		}

		@Override
		public boolean matches(String input) {
			return TextUtils.isEmpty(input) || input.endsWith(pattern);
		}
	}

	static class IncludeContainsRule extends ExcludePathsHelper.ContainsRule {
		public IncludeContainsRule(String pattern) {
			super(pattern, true);
		}

		@Override
		public final boolean matches(String input) {
			// Inverts the base test, so for include rules true means the path lies outside the
			// pattern, which is what isExcluded expects.
			return !super.matches(input);
		}
	}

	static class IncludeExtensionRule extends ExcludePathsHelper.ExtensionRule {
		public IncludeExtensionRule(String pattern) {
			super(pattern, true);
		}

		@Override
		public final boolean matches(String input) {
			return !super.matches(input);
		}
	}

	static class IncludeRestrictedRootRule extends ExcludePathsHelper.RestrictedRootRule {
		public IncludeRestrictedRootRule(String pattern) {
			super(pattern, true);
		}

		@Override
		public final boolean matches(String input) {
			return !super.matches(input);
		}
	}

	static class IncludeRootRule extends ExcludePathsHelper.RootRule {
		public IncludeRootRule(String pattern) {
			super(pattern, true);
		}

		@Override
		public final boolean matches(String input) {
			return !super.matches(input);
		}
	}

	abstract static class RestrictedRootRule extends ExcludePathsHelper.Rule {
		public RestrictedRootRule(String pattern, boolean include) {
			super(pattern, include, true, true, false);
		}

		@Override
		public boolean matches(String input) {
			// A path matches only when it starts with the pattern and has exactly as many slashes,
			// so with a pattern ending in "/" only direct children of that folder qualify.
			return TextUtils.isEmpty(input) ||
					(input.startsWith(pattern) && this.slashCount == countSlashes(input));
		}
	}

	abstract static class RootRule extends ExcludePathsHelper.Rule {
		public RootRule(String pattern, boolean include) {
			super(pattern, include, true, false, false);
		}

		@Override
		public boolean matches(String input) {
			return TextUtils.isEmpty(input) || input.startsWith(pattern);
		}
	}

	/**
	 * Base for all rules; each subclass constructor fixes the kind flags, which feed equals, while
	 * matching itself is done by the subclass matches.
	 */
	abstract static class Rule {
		/**
		 * Value used for comparison, always lower-case.
		 */
		protected final String pattern;
		/**
		 * Include meant for the include list, otherwise the rule is for the
		 * exclude list.
		 */
		protected final boolean include;
		/**
		 * Root meant for folder matching.
		 */
		protected final boolean isRoot;
		/**
		 * Restricted root meant for matching a depth equal to the pattern
		 * depth.
		 */
		protected final boolean isDepthLimited;
		/**
		 * Meant for file extension matching.
		 */
		protected final boolean isExtension;
		/**
		 * How many slashes the pattern has inside it.
		 */
		protected final int slashCount;

		@SuppressLint("DefaultLocale")
		public Rule(String pattern, boolean include, boolean isRoot, boolean isDepthLimited, boolean isExtension) {
			this.pattern = pattern.toLowerCase();
			this.include = include;
			this.isRoot = isRoot;
			this.isDepthLimited = isDepthLimited;
			this.isExtension = isExtension;
			// slashCount is only computed for depth-limited rules, others keep 0; counting on the
			// original pattern gives the same number as on the lower-cased one.
			this.slashCount = this.isDepthLimited ? countSlashes(pattern) : 0;
		}

		public abstract boolean matches(String input);

		@Override
		public boolean equals(Object o) {
			// Identity first; otherwise two rules are equal when include, the kind flags and
			// pattern agree, and slashCount follows from pattern.
			boolean retValue = super.equals(o);
			if (!retValue && o instanceof ExcludePathsHelper.Rule) {
				ExcludePathsHelper.Rule otherRule = (ExcludePathsHelper.Rule) o;
				retValue = otherRule.include == include
						&& otherRule.isRoot == isRoot
						&& otherRule.isDepthLimited == isDepthLimited
						&& otherRule.isExtension == isExtension
						&& otherRule.pattern.equals(pattern);
			}

			return retValue;
		}

		@Override
		public String toString() {
			return String.format("%s[mask=%s]", this.getClass().getSimpleName(), pattern);
		}

		protected static int countSlashes(String input) {
			// Counts by length difference after removing slashes, e.g. "/sdcard/dcim/" is 13 long
			// and 10 without slashes, giving 3.
			return input.length() - input.replace("/", "").length();
		}
	}

	/**
	 * Holds one content type's rule lists and their cached non-empty flags; the lists are only
	 * cleared and refilled by parseRules.
	 */
	static class RuleListRefs {
		final ArrayList<ExcludePathsHelper.Rule> includeRules = new ArrayList<ExcludePathsHelper.Rule>();
		final ArrayList<ExcludePathsHelper.Rule> excludeRules = new ArrayList<ExcludePathsHelper.Rule>();
		boolean hasIncludeRules = false;
		boolean hasExcludeRules = false;

		RuleListRefs() {
		}
	}
}
