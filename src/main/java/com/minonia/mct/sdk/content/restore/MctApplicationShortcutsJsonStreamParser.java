/*
 * Streams a JSON file shaped as {"<category>": [ {...}, {...} ]} into a list of
 * ApplicationShortcut objects without loading the whole document. parseShortcuts opens the file
 * named by the RestoreCategoryInfo and checks for the opening object, the category name and the
 * start of the array. It then hands each array element to parseShortcut and reports progress after
 * each one. The result is an empty list when the file is missing or the top-level layout does not
 * match, and null when another IOException occurs while reading.
 */
package com.minonia.mct.sdk.content.restore;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MctApplicationShortcutsJsonStreamParser extends MctJsonStreamParser
{
    public MctApplicationShortcutsJsonStreamParser(Log log)
    {
        super(log);
    }

    public final ArrayList<ApplicationShortcut> parseShortcuts(RestoreCategoryInfo info, TransferProgress transferProgress)
    {
        ArrayList<ApplicationShortcut> mAppShortcuts = null;

        String categoryName = info.getCategoryName();
        mAppShortcuts = new ArrayList<ApplicationShortcut>();
        log.i("MctApplicationShortcutsJsonStreamParser", "import Category(%s)", categoryName);
        JsonReader reader = null;
        try
        {
            File file = new File(info.getFilePath());
            log.d("MctApplicationShortcutsJsonStreamParser", "about to start parsing %s", file.getPath());
            FileInputStream input = new FileInputStream(file);

            Gson gson = new Gson();

            reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            int counter = 0;

            if ((readToken(reader) != JsonToken.BEGIN_OBJECT))
            {
                // JSONObject = {
                log.d("MctApplicationShortcutsJsonStreamParser", "end parsing %s", categoryName);
                return mAppShortcuts;
            }
            
            reader.beginObject();
            
            // Only the first key of the top-level object is checked. If it is not the category
            // name, the empty list is returned and later keys are never looked at.
            if (!(readToken(reader) == JsonToken.NAME && reader.nextName().equals(categoryName)))
            {
                log.d("MctApplicationShortcutsJsonStreamParser", "end parsing %s", categoryName);
                return mAppShortcuts;
            }
            
            if ((readToken(reader) != JsonToken.BEGIN_ARRAY))
            {
                // JSONArray = [
                log.d("MctApplicationShortcutsJsonStreamParser", "end parsing %s", categoryName);
                return mAppShortcuts;
            }
            
            log.d("MctApplicationShortcutsJsonStreamParser", "%s: (BEGIN_ARRAY)", categoryName);
            reader.beginArray(); // JSONArray start

            JsonToken token;
            // Every array element must be an object. Any other element throws, and the IOException
            // handler turns that into a null result.
            while ((token = reader.peek()) != JsonToken.END_ARRAY) // JSONObject
            {
                if (token != JsonToken.BEGIN_OBJECT)
                {
                    throw new IOException("JSON Parse Error (4)");
                }
                
                log.d("MctApplicationShortcutsJsonStreamParser", "%s: (BEGIN_OBJECT)", categoryName);
                reader.beginObject();
                counter++;
                log.i("MctApplicationShortcutsJsonStreamParser", "get shortcut %d and add to the list", counter);
                mAppShortcuts.add(parseShortcut(reader));

                // Progress is the parsed count over the count stored in RestoreCategoryInfo. With
                // the constructors that leave that count at 0, the third shortcut reports 3 of 0.
                transferProgress.onItemProgress(categoryName, new ProgressInfo(counter, info.getCategoryCount()));

                // parseShortcut stops at the first token that is not a name, normally the object's
                // closing brace. That brace is consumed here so the next peek sees the next
                // element or the end of the array.
                if (reader.peek() == JsonToken.END_OBJECT)
                {
                    log.d("MctApplicationShortcutsJsonStreamParser", "%s: (END_OBJECT)", categoryName);
                    reader.endObject();
                }
            }
            log.d("MctApplicationShortcutsJsonStreamParser", "%s: (END_ARRAY)", categoryName);
            reader.endArray(); // JSONArray end
            log.d("MctApplicationShortcutsJsonStreamParser", "end parsing %s", categoryName);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before the broader IOException, so a missing file is
            // reported but the empty list, not null, is returned.
            transferProgress.onError(e);
        }
        catch (IOException e)
        {
            transferProgress.onError(e);
            mAppShortcuts = null;
        }
        finally
        {
            // Closing the JsonReader also closes the underlying stream. Errors from close are
            // ignored so they cannot replace the result. When the file could not be opened, reader
            // is still null and nothing is closed.
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        
        return mAppShortcuts;
    }
    
    /**
     * Reads the name/value pairs of one object whose opening brace the caller has already
     * consumed. The closing brace is left for the caller.
     */
    private ApplicationShortcut parseShortcut(JsonReader reader)
            throws IOException
    {
        log.d("MctApplicationShortcutsJsonStreamParser", "START createAppShortcutFromJSONstream()");
        
        ApplicationShortcut appShortcut = new ApplicationShortcut();
        
        // Only string values for the three known keys are read. For an unknown key the value is
        // skipped.
        while (JsonToken.NAME.equals(readToken(reader)))
        {
            String elementName = reader.nextName();
            
            if (elementName.equals("package_name"))
            {
                appShortcut.putString("package_name", reader.nextString());
            }
            else if (elementName.equals("short_label"))
            {
                appShortcut.putString("short_label", reader.nextString());
            }
            else if (elementName.equals("apps_icon"))
            {
                appShortcut.putString("apps_icon", reader.nextString());
            }
            else
            {
                log.d("MctApplicationShortcutsJsonStreamParser", "unknown element %s", elementName);
                reader.skipValue();
            }
        }
        
        log.d("MctApplicationShortcutsJsonStreamParser", "END createAppShortcutFromJSONstream()");
        
        return appShortcut;
    }

}
