/*
 * Reads a list of APN entries from the res/xml/apns_list.xml asset and, when the device is not on
 * Wi-Fi, makes sure the phone's current APN is one of them. loadAndParse must run first to fill
 * the list. setValidApn then loads the current APN and accepts it if a listed entry has the same
 * apn name and a compatible proxy and port. Otherwise it makes the first listed entry the
 * preferred APN and polls the phone state until the phone reconnects. The currentApn field holds
 * the entry being built between an apn start tag and its end tag.
 */
package com.vallevel.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.PhoneStateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the res/xml/apns_list.xml file to retrieve a list of available apns
 */
public class ApnParserConfig {

    private static final boolean verbose = CoreConfig.DEBUG & false;

    protected List<Apn> apns; // list of available apns
    protected Apn       currentApn; // temporary current apn

    /**
     * Constructor
     */
    public ApnParserConfig() {
        // Starting with an empty list lets isEmpty and setValidApn work even when no parse has
        // succeeded.
        this.apns = new ArrayList<Apn>();
    }

    /**
     * Parses the res/xml/apns_list.xml and fill the apns list.
     */
    public final void loadAndParse(final Context context) {
            XmlResourceParser     xmlp;
           try {
               // If the file is missing or cannot be opened, the method returns quietly and leaves
               // the list unchanged.
               xmlp = context.getAssets().openXmlResourceParser("res/xml/apns_list.xml");
           } catch (IOException e) {
               if (verbose) Log.e(CoreConfig.logTag, "ApnParserConfig - loadAndParse - res/xml/apns_list.xml not found");
               return;
           }

            try {
                int eventType = xmlp.getEventType();
                // Each pull event is examined in turn, and next() advances until END_DOCUMENT.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_DOCUMENT) { 
                    //Ignore
                    }
                    else if (eventType == XmlPullParser.START_TAG) {
                        if (xmlp.getName().equalsIgnoreCase("apn")) {
                            // A new Apn is created for each apn start tag and is added to the list
                            // only when its matching end tag arrives.
                            currentApn = new Apn(context);
                            for (int a = 0; a < xmlp.getAttributeCount(); a++) {
                                
                            	final String attrName = xmlp.getAttributeName(a);
                            
                                if (attrName.equalsIgnoreCase("name")) {
                                    currentApn.name = xmlp.getAttributeValue(a);
                                    // The name attribute fills both name and apn, because matching
                                    // and setSelectedApn use the apn field. For example,
                                    // name="web" sets both fields to "web". Attributes other than
                                    // name, proxy and port are ignored.
                                    currentApn.apn = currentApn.name;
                                } else if ((attrName.equalsIgnoreCase("proxy"))) {
                                    currentApn.proxy = xmlp.getAttributeValue(a);
                                } else if (attrName.equalsIgnoreCase("port")) {
                                    currentApn.port  = xmlp.getAttributeValue(a);
                                }
                            }
                        }
                    }       
                    else if (eventType == XmlPullParser.END_TAG) {
                        if (xmlp.getName().equalsIgnoreCase("apn")) {
                            // XmlPullParser reports an END_TAG for an empty element as well, so a
                            // self-closing apn tag is also added.
                            apns.add(currentApn);
                            currentApn = null;
                        }                            
                    } 
                    eventType = xmlp.next();                     
                }
                
            } catch (IOException e) {
                // A read or parse error stops the loop, but entries added before it stay in the
                // list.
                Log.e(CoreConfig.logTag, "SyncConfig",e);
            } catch (XmlPullParserException e) {
                Log.e(CoreConfig.logTag, "SyncConfig",e);
            }                


    }
    
    public final boolean isEmpty() {
        return apns.isEmpty();
    }
    
    /**
     * Returns the apn in the list matching the parameter
     * @param apn
     * @return The Apn found or null
     */
    private Apn findMatching(Apn apn) {
        // Compares apn names ignoring case and returns the first entry that matches. A null apn on
        // the argument matches nothing, because equalsIgnoreCase(null) is false.
        if (apns != null) {
            for (int i = 0; i < apns.size(); i++) {
                if (apns.get(i) != null && apns.get(i).apn != null) {
                    if (apns.get(i).apn.equalsIgnoreCase(apn.apn)) {
                        return apns.get(i);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Set the default web apn
     * It checks for the current apn; if it is valid, don't do anything;
     */
    public final void setValidApn(final Context context, PhoneStateManager.PhoneStateShareObject phoneState) {
        if (verbose) Log.v(CoreConfig.logTag, "ApnParserConfig - setValidApn");
        if (!apns.isEmpty()) {
            // On Wi-Fi the mobile APN is left as it is.
            if (phoneState != null && phoneState.getWifi()) {
                //do nothing
            } else {
                final Apn current = new Apn(context);
                // If the current APN cannot be read, nothing is changed.
                if (current.loadCurrent()) {

                    if (verbose) Log.d(CoreConfig.logTag, "ApnParserConfig - current APN is " + current.name);

                    final Apn match = findMatching(current);
                    // A listed entry with no proxy or port accepts any value there; when one is
                    // set, it must equal the current value ignoring case. For example, a listed
                    // "web" with a null proxy accepts a current "web" with any proxy.
                    if (match != null && (match.proxy == null || match.proxy.equalsIgnoreCase(current.proxy)) && (match.port == null || match.port.equalsIgnoreCase(current.port))) {
                        if (verbose) Log.d(CoreConfig.logTag, "ApnParserConfig - current APN matches one from resource file");
                    } else {
                        // The first listed entry is the fallback. The wait only happens when the
                        // switch succeeded and there is a phone state to poll.
                        if (apns.get(0).setSelectedApn() && phoneState != null) {
                            if (verbose) Log.d(CoreConfig.logTag, "ApnParserConfig - APN changed, waiting for network reconnection");
                            int waitCounter = 0;
                            boolean connected = false;
                            // Checks every 3 seconds for at most 7 tries, about 21 seconds at
                            // worst, and stops as soon as the phone is connected.
                            do {
                               try {
                                   Thread.sleep(3000);
                               } catch (InterruptedException e) {
                                   // An interrupt is only logged, and the loop goes on to the next
                                   // check.
                                   Log.e(CoreConfig.logTag, "ApnParserConfig - waitForApnSwitch",e);
                               }
                               
                               connected = phoneState.isConnected();
                               waitCounter ++;
                               
                           } while ((! connected) && (waitCounter < 7));
                        }
                    }
                }
            }
        }
    }
}
