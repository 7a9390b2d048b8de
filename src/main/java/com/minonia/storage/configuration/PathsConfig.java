package com.minonia.storage.configuration;

/**
 * The include/exclude rule definitions of each content type (comma separated, see
 * ExcludePathsHelper.parseRules) and the folder, under each storage root, whose files are excluded.
 */
public class PathsConfig {

    private final String excludedPaths;
    private final String[] rules;

    /**
     * @param rules include then exclude rules of pictures, videos, music and documents (8 values)
     */
    public PathsConfig(String excludedPaths, String... rules) {
        this.excludedPaths = excludedPaths;
        this.rules = new String[8];
        System.arraycopy(rules, 0, this.rules, 0, Math.min(rules.length, 8));
    }

    public final String getExcludedPaths() {
        return excludedPaths;
    }

    public final String getPicturesIncludeRules() {
        return rules[0];
    }

    public final String getPicturesExcludeRules() {
        return rules[1];
    }

    public final String getVideosIncludeRules() {
        return rules[2];
    }

    public final String getVideosExcludeRules() {
        return rules[3];
    }

    public final String getMusicIncludeRules() {
        return rules[4];
    }

    public final String getMusicExcludeRules() {
        return rules[5];
    }

    public final String getDocumentsIncludeRules() {
        return rules[6];
    }

    public final String getDocumentsExcludeRules() {
        return rules[7];
    }
}
