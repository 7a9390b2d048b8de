package com.minonia.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.configs.snc.SncConfig;
import com.minonia.configs.snc.SncConfiguration;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ConfigTest {

    private static InputStream xml(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void carrierAndClientConfigFillSncConfiguration() throws Exception {
        LogImpl log = new LogImpl();
        Config config = new Config(log, "client_credentials", 168L, 20480L);
        assertTrue(config.loadConfig(xml("<config><upgradeUrl>http://127.0.0.1/up.html</upgradeUrl>"
                + "<cacheExpiryHours>24</cacheExpiryHours><proxyHost>proxy.local</proxyHost>"
                + "<shareUrl>http://127.0.0.1/share</shareUrl><backendId>b1</backendId><maxDepth>0</maxDepth>"
                + "<unknownSetting>1</unknownSetting><maxFolders>notanumber</maxFolders>"
                + "<recipe name=\"r_w320\" mimeType=\"image/jpeg\"/></config>")));
        assertTrue(config.loadCarriers(xml("<carriers><carrier key=\"op1\" name=\"One\"/>"
                + "<carrier name=\"no key\"/><carrier key=\"op2\" name=\"Two\"/></carriers>")));
        assertEquals("http://127.0.0.1/up.html", config.getUpgradeUrl());
        assertEquals(24L, config.getCacheExpiryHours());
        assertEquals("r_w320", config.findRecipeName("image/jpeg"));
        assertEquals(2, config.getCarriers().size());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("snc", Context.MODE_PRIVATE);
        prefs.edit().putString("opcokey", "op2").commit();
        SncConfiguration snc = new SncConfiguration(log, prefs, 20480L, 168L, "480", "default");
        snc.loadConfig(config, "image/jpeg");
        assertEquals("b1", snc.getBackendId());
        assertEquals(2, snc.getCarrierDetails().size());

        snc.selectCarrier(null);
        assertEquals(1, snc.getCarrierIndex());
        snc.selectCarrier("unknown");
        assertEquals(-1, snc.getCarrierIndex());
        snc.selectCarrier("op1");
        snc.selectCarrier("default");
        assertEquals(-1, snc.getCarrierIndex());
    }

    @Test
    public void sncConfigIsValidOnlyWithVersionAndCarrierList() throws Exception {
        SncConfig snc = new SncConfig(new LogImpl());
        assertTrue(snc.parseConfig(xml("<snc version=\"3\"><carriers>http://127.0.0.1/carriers</carriers>"
                + "<handsetConfig>http://127.0.0.1/client</handsetConfig></snc>")));
        assertTrue(snc.isValid());
        assertEquals("3", snc.getVersion());
        assertEquals("http://127.0.0.1/client", snc.getHandsetConfig());

        SncConfig other = new SncConfig(new LogImpl());
        assertFalse(other.parseConfig(xml("<config version=\"3\"/>")));
        assertFalse(other.isValid());
        SncConfig noCarriers = new SncConfig(new LogImpl());
        assertTrue(noCarriers.parseConfig(xml("<snc version=\"4\"/>")));
        assertFalse(noCarriers.isValid());
    }
}
