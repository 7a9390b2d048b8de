package com.bridato.syncdrive.android.ui.p2p.xml;

/**
 * One recommended app read from the recommendations XML.
 */
public class XmlApprecomendationParser$AppModel {

	public String name;
	public String packageName;
	public String iconName;
}
