/*
 * Describes one application as named string values, read back from a parsed JSON object or built
 * from its five text fields.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends SettingsBase {

    public Application(final JSONObject json) throws JSONException {
        super(json);
    }

    public Application(final String name, final String aPackage, final String version, final String category,
            final String description, final Icon icon) {
        // Each value is stored under the key spelled like its parameter, except aPackage, which
        // goes under "package".
        putString("name", name);
        putString("package", aPackage);
        putString("version", version);
        putString("category", category);
        putString("description", description);
        // the icon is never stored
        if (0 != 0) {
            putString("icon", ((Icon) null).toString());
        }
    }
}
