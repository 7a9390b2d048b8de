package com.minonia.configs.snc;

import android.util.Xml;

import com.minonia.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SNC (global or OpCo) config from the config server:
 * {@code <snc version="N"><carriers>URL</carriers><handsetConfig>URL</handsetConfig></snc>},
 * where the URLs point at the carrier list and at the client configuration.
 */
public class SncConfig {

    private final Log log;
    private String version;
    private String carriers;
    private String handsetConfig;

    public SncConfig(Log log) {
        this.log = log;
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getCarriers() {
        return carriers;
    }

    public final String getHandsetConfig() {
        return handsetConfig;
    }

    /**
     * Returns true when the root element is {@code snc}; the values read replace the current ones.
     */
    public final boolean parseConfig(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        boolean isSnc = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (parser.getDepth() == 1) {
                isSnc = "snc".equals(name);
                String v = parser.getAttributeValue(null, "version");
                if (isSnc && v != null) {
                    version = v;
                }
            } else if ("carriers".equals(name)) {
                carriers = parser.nextText().trim();
            } else if ("handsetConfig".equals(name)) {
                handsetConfig = parser.nextText().trim();
            }
        }
        log.d("SncConfig", "parseConfig: version=%s carriers=%s handsetConfig=%s", version, carriers, handsetConfig);
        return isSnc;
    }

    /**
     * A config is usable with a version and a carrier list address.
     */
    public final boolean isValid() {
        return version != null && version.length() > 0 && carriers != null && carriers.length() > 0;
    }
}
