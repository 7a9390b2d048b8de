package com.minonia.configs.parsers;

import android.util.Xml;

import com.minonia.configs.Config;
import com.minonia.configs.Recipe;
import com.minonia.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the client configuration: {@code <config><name>value</name>...</config>}. Each element
 * calls the Config setter of its name (e.g. {@code <upgradeUrl>} calls setUpgradeUrl); elements
 * with no setter or a value of the wrong type are skipped. {@code <recipe name="" mimeType=""/>}
 * elements make the recipe list, {@code <recipe default="true" name=""/>} the default recipe.
 * Returns true when the root element was {@code config}.
 */
public class XmlConfigParser {

    private final Log log;
    private final InputStream in;

    public XmlConfigParser(Log log, InputStream in) {
        this.log = log;
        this.in = in;
    }

    public final boolean parse(Config config) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<Recipe> recipes = new ArrayList<Recipe>();
        boolean isConfig = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (parser.getDepth() == 1) {
                isConfig = "config".equals(name);
            } else if ("recipe".equals(name)) {
                if ("true".equals(parser.getAttributeValue(null, "default"))) {
                    config.setDefaultRecipeName(parser.getAttributeValue(null, "name"));
                } else {
                    recipes.add(new Recipe(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "mimeType")));
                }
            } else if (parser.getDepth() == 2) {
                String text = parser.nextText();
                set(config, name, text == null ? "" : text.trim());
            }
        }
        if (!recipes.isEmpty()) {
            config.setRecipes(recipes);
        }
        return isConfig;
    }

    private void set(Config config, String name, String value) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : Config.class.getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                Class<?> type = method.getParameterTypes()[0];
                try {
                    Object arg;
                    if (type == String.class) {
                        arg = value;
                    } else if (type == int.class) {
                        arg = Integer.valueOf(value);
                    } else if (type == long.class) {
                        arg = Long.valueOf(value);
                    } else if (type == float.class) {
                        arg = Float.valueOf(value);
                    } else if (type == boolean.class) {
                        arg = Boolean.valueOf(value);
                    } else {
                        continue;
                    }
                    method.invoke(config, arg);
                    return;
                } catch (Exception e) {
                    log.w("XmlConfigParser", "bad value for %s: %s", name, value);
                    return;
                }
            }
        }
        log.d("XmlConfigParser", "no setting %s", name);
    }
}
