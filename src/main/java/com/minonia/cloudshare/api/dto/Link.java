package com.minonia.cloudshare.api.dto;

import java.io.Serializable;

/**
 * A link of a share or resource: its relation (e.g. "thumbnail") and URL.
 */
public class Link implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rel;
    private String href;

    public Link() {
    }

    public Link(String rel, String href) {
        this.rel = rel;
        this.href = href;
    }

    public final String getRel() {
        return rel;
    }

    public final String getHref() {
        return href;
    }

    @Override
    public String toString() {
        return "Link{" + rel + "=" + href + "}";
    }
}
