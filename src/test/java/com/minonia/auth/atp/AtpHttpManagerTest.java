package com.minonia.auth.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.KeyValuePair;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AtpHttpManagerTest {

    static class Provider implements AtpConfigurationProvider {
        final String platform;

        Provider(String platform) {
            this.platform = platform;
        }

        public String getServerUrl() { return "http://127.0.0.1:8080/atp/"; }
        public String getService() { return "vault"; }
        public String getApplicationIdentifier() { return "app1"; }
        public String getClientPlatform() { return platform; }
        public String getClientIdentifier() { return platform == null ? null : "dev1"; }
        public String getDefaultHeaderKey() { return "X-Api-Key"; }
        public String getDefaultHeaderValue() { return "key1"; }
    }

    /** An HttpManager that records the arguments of each call and answers null. */
    private static HttpManager recording(final List<Object[]> calls) {
        return (HttpManager) Proxy.newProxyInstance(AtpHttpManagerTest.class.getClassLoader(),
                new Class[]{HttpManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(args);
                        return null;
                    }
                });
    }

    private static String headers(Object[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : pairs) {
            KeyValuePair pair = (KeyValuePair) o;
            sb.append(pair.getKey()).append('=').append(pair.getValue()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void lccRequestsGetAtpHeadersParametersAndHttps() {
        final List<Object[]> calls = new ArrayList<Object[]>();
        HttpManager delegate = recording(calls);
        AtpHttpManager manager = new AtpHttpManager(new LogImpl(), delegate, new Provider("android"));
        AtpAdditionalHttpParams params = new AtpAdditionalHttpParams();
        params.setUseHttps(true);
        params.addParameter("lcid", "42");

        manager.post(false, new KeyValuePair[]{new KeyValuePair("grant", "password")}, "http://127.0.0.1/atp/token",
                new KeyValuePair[]{new KeyValuePair("Accept", "json")}, "tag", "UTF-8", params, null);

        Object[] args = calls.get(0);
        assertEquals("grant=password;lcid=42;", headers((Object[]) args[1]));
        assertEquals("https://127.0.0.1/atp/token", args[2]);
        assertEquals("Accept=json;X-Client-Platform=android;X-Client-Identifier=dev1;X-Api-Key=key1;",
                headers((Object[]) args[3]));
    }

    @Test
    public void extraParametersAreSentWhenTheCallerGivesNoUrlParameters() {
        final List<Object[]> calls = new ArrayList<Object[]>();
        HttpManager delegate = recording(calls);
        AtpHttpManager manager = new AtpHttpManager(new LogImpl(), delegate, new Provider(null));
        AtpAdditionalHttpParams params = new AtpAdditionalHttpParams();
        params.addParameter("lcid", "42");
        manager.post(false, null, "http://127.0.0.1/atp/token", null, "tag", "UTF-8", params, null);
        assertEquals("lcid=42;", headers((Object[]) calls.get(0)[1]));
    }

    @Test
    public void withoutClientIdsOnlyAMissingDefaultHeaderIsAddedAndUrlsStay() {
        final List<Object[]> calls = new ArrayList<Object[]>();
        HttpManager delegate = recording(calls);
        AtpHttpManager manager = new AtpHttpManager(new LogImpl(), delegate, new Provider(null));
        AtpAdditionalHttpParams params = new AtpAdditionalHttpParams();
        manager.post(false, new KeyValuePair[0], "http://127.0.0.1/atp/token",
                new KeyValuePair[]{new KeyValuePair("X-Api-Key", "own")}, "tag", "UTF-8", params, null);
        assertEquals("http://127.0.0.1/atp/token", calls.get(0)[2]);
        assertEquals("X-Api-Key=own;", headers((Object[]) calls.get(0)[3]));
    }

    @Test
    public void configurationPrefersStoredValuesThenTheProvider() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("service", "stored");
        GlobalAtpConfiguration configuration = new GlobalAtpConfiguration(new LogImpl(), new Provider("android"), values);
        assertEquals("http://127.0.0.1:8080/atp", configuration.getStringValue("defaultServer"));
        assertEquals("stored", configuration.getStringValue("service"));
        assertEquals("app1", configuration.getStringValue("applicationIdentifier"));
        assertNull(configuration.getStringValue("other"));
    }
}
