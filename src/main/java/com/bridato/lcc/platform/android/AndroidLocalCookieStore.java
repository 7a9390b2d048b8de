package com.bridato.lcc.platform.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookie store that keeps cookies in memory and mirrors them to the private file "cookie.store" as
 * a serialized ArrayList of SerializableCookie.
 */
class AndroidLocalCookieStore
implements CookieStore {
	
    // Context used to reach the cookie store file
    Context context = null;
    // In-memory cookie store, loaded lazily from the cookie store file
    CookieStore cookieStore = null;

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#addCookie(org.apache.http.cookie.Cookie)
     */
    @Override
    public void addCookie(Cookie cookie) {
        // Adding to memory first means the loaded cookies and the new one are all written out
        // together.
        CookieStore cs = getCookieStore();
        cs.addCookie(cookie);
        // The whole file is rewritten on every add. It holds a snapshot of all cookies in memory,
        // not just the new one.
        ArrayList<SerializableCookie> cookies;
        try {
            List<Cookie> storedCookies = cs.getCookies();
            cookies = new ArrayList<SerializableCookie>(storedCookies.size());
            for (Cookie c : storedCookies) {
                cookies.add(new SerializableCookie(c));
            }
            File cookieFile = context.getFileStreamPath("cookie.store");
            if (cookieFile != null) {
                if (!cookieFile.exists())
                    cookieFile.createNewFile();
                // Mode 0 is Context.MODE_PRIVATE, which truncates, so the old contents are
                // replaced rather than appended to.
                ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("cookie.store", 0));
                out.reset();
                out.writeObject(cookies);
                out.close();
            }
        } catch (IOException e) {
            // Write failures reach the caller unchecked, because CookieStore.addCookie declares no
            // IOException.
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#getCookies()
     */
    @Override
    public List<Cookie> getCookies() {
        return getCookieStore().getCookies();
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#clearExpired(java.util.Date)
     */
    @Override
    public boolean clearExpired(Date date) {
        return getCookieStore().clearExpired(date);
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#clear()
     */
    @Override
    public void clear() {
        // The in-memory store is cleared and the cookie store file is deleted, so a new process
        // does not reload them. clearExpired clears only the in-memory store.
        getCookieStore().clear();
        context.deleteFile("cookie.store");
    }
    
    /**
     * Synchronized so the first callers on different threads share one lazy load instead of each
     * creating its own store.
     */
    private synchronized CookieStore getCookieStore() {
        if (cookieStore != null) {
            return cookieStore;
        } else {
            cookieStore = new BasicCookieStore();
            try {
                // A failed read is ignored. The store then keeps whatever was added before the
                // failure, possibly nothing.
                loadCookies(cookieStore);
            } catch (IOException e) {
            }
            return cookieStore;
        }
    }

   private void loadCookies(CookieStore cs) throws IOException {
       InputStream in = null;
       ObjectInput  oin = null;
       File cookieFile = context.getFileStreamPath("cookie.store");
       if ((cookieFile == null) || (!cookieFile.exists())) {
           // No cookie store file yet
           return;
       }
       try {
           in = context.openFileInput("cookie.store");
           oin = new ObjectInputStream(in);
           Object o;
           try {
               o = oin.readObject();
           } catch (ClassNotFoundException e) {
               // The stored cookie class was not found in the classpath
               return;
           } catch (ClassCastException e) {
               // Invalid file format for some reason - just ignore it for now
               return;
           }
           // Any other object type in the file leaves the store unchanged. The unchecked cast
           // trusts that the list holds only SerializableCookie.
           if (o instanceof ArrayList) {
               ArrayList<SerializableCookie> cookies = (ArrayList<SerializableCookie>) o;
               for (SerializableCookie c : cookies) {
                   cs.addCookie(c);
               }
           } // else wrong cookie store file... just ignore it for now
       } finally {
          if (oin != null)
              oin.close();
          if (in != null)
              in.close();
      }
  
  }
}
