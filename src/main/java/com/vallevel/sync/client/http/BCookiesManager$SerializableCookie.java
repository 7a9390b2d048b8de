package com.vallevel.sync.client.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Serializable holder for a cookie. Only the listed fields are written, and they are restored as a
 * BasicClientCookie, so any other attributes or cookie subtype are lost.
 */
class BCookiesManager$SerializableCookie implements Serializable {
    private static final long serialVersionUID = 1559103655681236818L;
    private Cookie mCookie;

    public BCookiesManager$SerializableCookie(Cookie cookie) {
        mCookie = cookie;
    }

    public Cookie getCookie() {
        return mCookie;
    }

    /**
     * The write order must match readObject exactly, since the fields are read back by position.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeObject(mCookie.getName());
        out.writeObject(mCookie.getValue());
        out.writeInt(mCookie.getVersion());
        out.writeObject(mCookie.getDomain());
        out.writeObject(mCookie.getPath());
        out.writeObject(mCookie.getExpiryDate());
        out.writeObject(mCookie.getComment());
        out.writeBoolean(mCookie.isSecure());
    }

    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setVersion(in.readInt());
        cookie.setDomain((String) in
                .readObject());
        cookie.setPath((String) in.readObject());
        cookie.setExpiryDate((Date) in
                .readObject());
        cookie
                .setComment((String) in.readObject());
        cookie.setSecure(in.readBoolean());
        // The restored cookie is always a BasicClientCookie, whatever type was written.
        mCookie = cookie;
    }
}
