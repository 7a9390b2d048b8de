package com.minonia.cloudshare.api.dto;

/**
 * Common type of a share's resource entries: either a summary group or a single resource.
 */
public interface ResourceGroup {
}
