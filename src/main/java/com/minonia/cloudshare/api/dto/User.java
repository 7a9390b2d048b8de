package com.minonia.cloudshare.api.dto;

import java.io.Serializable;

/**
 * A share's owner or sharer.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uid;
    private String name;
    private String email;

    public User() {
    }

    public User(String uid, String name, String email) {
        this.uid = uid;
        this.name = name;
        this.email = email;
    }

    public final String getUid() {
        return uid;
    }

    public final String getName() {
        return name;
    }

    public final String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "User{" + uid + ", " + name + ", " + email + "}";
    }
}
