package com.bridato.syncdrive.android.ui.p2p.xml;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bundled app recommendations: an XML resource of {@code <app name="" package=""
 * icon=""/>} elements, in order.
 */
public class XmlApprecomendationParser {

	private final List<XmlApprecomendationParser.AppModel> appModels = new ArrayList<XmlApprecomendationParser.AppModel>();

	/** Adds the apps of the XML resource; an unreadable resource leaves the list as it was. */
	public final void parse(Resources resources, int xmlId) {
		XmlResourceParser parser = resources.getXml(xmlId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "app".equals(parser.getName())) {
					XmlApprecomendationParser.AppModel app = new XmlApprecomendationParser.AppModel();
					app.name = parser.getAttributeValue(null, "name");
					app.packageName = parser.getAttributeValue(null, "package");
					app.iconName = parser.getAttributeValue(null, "icon");
					appModels.add(app);
				}
			}
		} catch (Exception e) {
			// keeps what was read so far
		} finally {
			parser.close();
		}
	}

	public final List<XmlApprecomendationParser.AppModel> getAppModels() {
		return appModels;
	}

	/**
	 * One recommended app read from the recommendations XML.
	 */
	public static class AppModel {

		public String name;
		public String packageName;
		public String iconName;
	}
}
