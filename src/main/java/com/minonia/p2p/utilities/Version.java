/*
 * Represents a four-part version number (major, minor, build, revision) that can be parsed from
 * dotted text and compared on a chosen number of leading components.
 */
package com.minonia.p2p.utilities;

public class Version {

	public static final Version ZERO = new Version();
	
	int[] components = new int[4];
	
	private Version() {
		components[0] = 0;
		components[1] = 0;
		components[2] = 0;
		components[3] = 0;
	}
	
	public Version(int major, int minor, int build, int revision) {
		this();
		components[0] = major;
		components[1] = minor;
		components[2] = build;
		components[3] = revision;
	}
	
	/**
	 * Missing or non-numeric parts become 0, and parts past the fourth are ignored; for example,
	 * "3.2.x" gives 3.2.0.0.
	 */
	public Version(String version) {
		this();
		
		String[] splittedVersion = version.split("\\.");
		
		for (int i = 0; i < components.length; i++) {
			components[i] = parseComponent(splittedVersion, i, 0);
		}
	}
	
	public final boolean isZero() {
		boolean res = true;
		
		for (int comp:components) {
			if (comp != 0) {
				res = false;
				
				break;
			}
		}
		
		return res;
	}

	private static int parseComponent(String[] versionArray, int position, int defaultValue) {
		int comp;
		
		if (versionArray.length > position) {
			try {
				comp = Integer.parseInt(versionArray[position]);
			}
			catch (Exception ex) {
				comp = defaultValue;
			}
		}
		else {
			comp = defaultValue;
		}
		
		return comp;
	}
	
	@Override
	public String toString() {
		return String.format("%s%s%s%s%s%s%s", components[0], ".", components[1], ".", components[2], ".", components[3]);
	}
	
	public final int compareTo(Version version) {
		return compareTo(version, 4);
	}
	
	public final int compareTo(Version version, int level) {
		if (level > 4) {
			level = 4;
		}
		
		int res = 0;
		
		for (int i = 0; i < level; i++) {
			if (version.components[i] > components[i]) {
				res = 1;
				
				break;
			}
			else if (version.components[i] < components[i]) {
				res = -1;
				
				break;
			}
		}
		
		return res;
	}
}
