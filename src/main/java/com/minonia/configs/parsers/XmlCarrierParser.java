package com.minonia.configs.parsers;

import android.util.Xml;

import com.minonia.configs.Config;
import com.minonia.configs.carrier.CarrierDetails;
import com.minonia.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the carrier list:
 * {@code <carriers><carrier key="..." name="..." url="..."/>...</carriers>} and adds each carrier
 * with a key to the Config. Returns true when at least one carrier was read.
 */
public class XmlCarrierParser {

    private final Log log;
    private final InputStream in;

    public XmlCarrierParser(Log log, InputStream in) {
        this.log = log;
        this.in = in;
    }

    public final boolean parse(Config config) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        int count = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "carrier".equals(parser.getName())) {
                String key = parser.getAttributeValue(null, "key");
                if (key == null || key.length() == 0) {
                    log.w("XmlCarrierParser", "carrier without key skipped");
                    continue;
                }
                CarrierDetails carrier = new CarrierDetails();
                carrier.setOpcoKey(key);
                carrier.setName(parser.getAttributeValue(null, "name"));
                carrier.setConfigUrl(parser.getAttributeValue(null, "url"));
                config.addCarrier(carrier);
                count++;
            }
        }
        log.d("XmlCarrierParser", "parsed %d carriers", count);
        return count > 0;
    }
}
