package com.minonia.cloudshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.minonia.cloudshare.api.CsConfiguration;
import com.minonia.cloudshare.api.CsConfigurationProvider;
import com.minonia.cloudshare.api.dto.ResourceSummaryGroup;
import com.minonia.cloudshare.containers.ShareDescriptionItem;
import com.minonia.cloudshare.containers.ShareResourceDescriptionItem;
import com.minonia.containers.DetailFormatter;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudShareTest {

    static final int[] calls = new int[1];

    static DetailFormatter formatter(final String text) {
        return (DetailFormatter) Proxy.newProxyInstance(CloudShareTest.class.getClassLoader(),
                new Class[]{DetailFormatter.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls[0]++;
                        return text;
                    }
                });
    }

    @Test
    public void shareItemsCacheTheirDisplayedTextsAndSummaries() {
        ShareResourceDescriptionItem resource = new ShareResourceDescriptionItem();
        ShareDescriptionItem share = new ShareDescriptionItem();
        share.setResourcesSummaryGroup(Arrays.asList(new ResourceSummaryGroup("PICTURE", 3, resource),
                new ResourceSummaryGroup("SONG", 1, resource)));

        calls[0] = 0;
        assertEquals("1 Jan", share.getDisplayedCreationDate(formatter("1 Jan")));
        assertEquals("1 Jan", share.getDisplayedCreationDate(formatter("2 Feb")));
        assertEquals(1, calls[0]);
        assertEquals(2, share.getResourceSummaryGroupCount());
        assertSame(resource, share.getResourceSummaryGroups().get(0).getSample());

        assertEquals("", resource.getFormattedSize(formatter("")));
        assertEquals("", resource.getFormattedSize(formatter("3 MB")));
        assertEquals("", resource.getFormattedLastModifiedDate(formatter("")));
        assertEquals("today", resource.getFormattedLastModifiedDate(formatter("today")));
        assertEquals(1, resource.getCount());
    }

    @Test
    public void csConfigurationTakesSettingsFirstThenTheServerWithoutItsSlash() {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("clientId", "c1");
        CsConfiguration configuration = new CsConfiguration(new LogImpl(), new CsConfigurationProvider() {
            public String getServerUrl() {
                return "http://127.0.0.1:8081/cs/";
            }
        }, settings);
        assertEquals("c1", configuration.getStringValue("clientId"));
        assertEquals("http://127.0.0.1:8081/cs", configuration.getStringValue("defaultServer"));
        assertNull(configuration.getStringValue("missing"));
    }
}
