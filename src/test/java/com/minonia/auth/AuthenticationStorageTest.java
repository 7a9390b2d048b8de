package com.minonia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthenticationStorageTest {

    @Test
    public void tokensAndAccountComeFromTheTwoPreferenceFiles() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ContextTokenPref", Context.MODE_PRIVATE).edit()
                .putString("AccessToken", "tok1").putString("ContextToken", "ctx1")
                .putBoolean("dv_account_deactivated", true).commit();
        context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).edit()
                .putString("UserID", "u1").putString("emailkey", "a@b.c")
                .putString("user_login_status_key", "TRUE").commit();

        AuthenticationStorage storage = new AuthenticationStorage(context, new LogImpl(), true);
        assertEquals("tok1", storage.getAccessToken());
        assertTrue(storage.isUserLoggedIn());
        AuthenticationPreferenceManager prefs = new AuthenticationPreferenceManager(context, new LogImpl());
        assertEquals("ctx1", prefs.getContextToken());
        assertEquals("u1", prefs.getUserId());
        assertEquals("a@b.c", prefs.getEmail());
        assertTrue(prefs.isDvAccountDeactivated());
        assertEquals("tok1", AuthenticationStorage.TOKEN_PATTERN.matcher("NWB token=\"tok1\" authVersion=\"1.0\"")
                .replaceAll("$1").replace(" authVersion=\"1.0\"", ""));
    }

    @Test
    public void nothingStoredMeansLoggedOutWithoutTokens() {
        AuthenticationStorage storage = new AuthenticationStorage(RuntimeEnvironment.getApplication(), new LogImpl(), true);
        assertNull(storage.getAccessToken());
        assertFalse(storage.isUserLoggedIn());
        assertFalse(new AuthenticationPreferenceManager(RuntimeEnvironment.getApplication(), new LogImpl()).isDvAccountDeactivated());
    }
}
