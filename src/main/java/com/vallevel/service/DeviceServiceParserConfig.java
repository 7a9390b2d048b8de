/*
 * Walks a service-configuration XML resource with Android's pull parser and feeds its elements to
 * the startElement and endElement callbacks inherited from ServiceParserConfig. Only elements
 * inside a services element are forwarded, each with its attributes copied into a name-to-value
 * map; the services element itself is not forwarded. IO and XML errors are logged and end the
 * walk, and elements forwarded before the error stay processed.
 */
package com.vallevel.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.minonia.syncdrive.android.nab.vox.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceServiceParserConfig extends ServiceParserConfig
{
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / ServiceParserConfig Method
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
    
    @SuppressWarnings("unchecked")
    @Override
    public void loadAndParse(Object config_, int xmlRes)
    {
        // Any non-Resources argument fails the cast with ClassCastException; a null one is logged
        // and nothing is parsed.
        Resources config = (Resources) config_;
        if (config == null)
        {
            Log.e(CoreConfig.logTag, "loadAndParse, no ressource");
        }
        else
        {
            XmlResourceParser parser = config.getXml(xmlRes);
            try
            {
                int eventType = parser.getEventType();
                // True between the opening and closing services tags. Because it is a single flag,
                // the closing tag of a nested services element would end forwarding.
                boolean isInsideHeader = false;

                while (true == (eventType != XmlPullParser.END_DOCUMENT))
                {
                    switch (eventType)
                    {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("services"))
                        {
                            isInsideHeader = true;
                        }
                        // process the body
                        else if (isInsideHeader)
                        {
                            HashMap<String, String> attribs = new HashMap<String, String>();
                            for (int idx = 0; idx < parser.getAttributeCount(); idx++)
                            {
	                            	// need to do this for http header
	                            	String val = parser.getAttributeValue(idx);
	                            	// An attribute whose raw value equals this literal reference
	                            	// is stored as the resolved string resource; all other values
	                            	// are stored exactly as written.
	                            	if(TextUtils.equals(val, "@string/nab_sync_authentication_http_header"))
	                            	{
	                            		attribs.put(parser.getAttributeName(idx), config.getString(R.string.stringIdFirst));
	                            	}
	                            	else
	                            	{
	                            		attribs.put(parser.getAttributeName(idx), val);
	                            	}
                            }
                            if(LOCAL_DEBUG)
                            {
                                Log.d(CoreConfig.logTag, "<" + parser.getName() + " " + attribs + " >");
                            }
                            startElement(parser.getName(), attribs);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("services"))
                        {
                            isInsideHeader = false;
                        }
                        else if (isInsideHeader)
                        {
                            if(LOCAL_DEBUG)
                            {
                                Log.v(CoreConfig.logTag, "</" + parser.getName() + ">");
                            }
                            endElement(parser.getName());
                        }
                        break;
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    }
                    // Advancing at the end of the loop body means the event read before the loop
                    // is handled too; the loop ends at END_DOCUMENT.
                    eventType = parser.next();
                }
            }
            catch (IOException e)
            {
                Log.e(CoreConfig.logTag, "SyncConfig", e);
            }
            catch (XmlPullParserException e)
            {
                Log.e(CoreConfig.logTag, "SyncConfig", e);
            }

        }
    }
}
