/*
 * Builds a Settings object by streaming UTF-8 JSON with Gson's JsonReader, reading only the
 * top-level wallpapers and wifis members and skipping all others. parse is the single entry point,
 * and token reading and the filling of each entry come from the MctJsonStreamParser base class.
 * The caller owns the input stream and closes it.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Stream settings JSON from an InputStream.
 */
public class MctSettingsJsonStreamParser extends MctJsonStreamParser {
    public MctSettingsJsonStreamParser(Log log) {
        super(log);
    }


    /**
     * If the input does not start with an object, an empty Settings is returned. Each wallpapers
     * or wifis member becomes one entry in a fresh list, so a repeated key replaces the earlier
     * list rather than adding to it. The loop ends at the first token that is not a name.
     */
    public final Settings parse(InputStream in)
            throws IOException, UnsupportedEncodingException {
        Settings settings = new Settings();
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        log.d("MctSettingsJsonStreamParser", "(start parse dump) ");
        JsonToken token = readToken(reader);
        if (token.equals(JsonToken.BEGIN_OBJECT))
        {
           reader.beginObject();
            token = readToken(reader);
            while (token.equals(JsonToken.NAME))
            {
                String namee =  reader.nextName();
                if (namee.equals("wallpapers"))
                {
                    Wallpaper wallpaper = new Wallpaper();
                    readSettings(reader,wallpaper);
                    WallPapers walliPapers = new WallPapers();
                    walliPapers.getWallpaperList().add(wallpaper);
                    settings.setWallPapers(walliPapers);
                }
                else if (namee.equals("wifis"))
                {
                    Wifi wifi = new Wifi();
                    readSettings(reader,wifi);
                    Wifis wifis = new Wifis();
                    wifis.getWifiList().add(wifi);
                    settings.setWifis(wifis);
                }
                else
                {
                    reader.skipValue();
                }
                token = readToken(reader);
            }
        }
        log.d("MctSettingsJsonStreamParser", "(end parse dump) ");
        return(settings);
    }
}
