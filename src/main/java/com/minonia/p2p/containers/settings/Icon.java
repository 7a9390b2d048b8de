/*
 * Builds an icon as a Wallpaper whose name is empty.
 */
package com.minonia.p2p.containers.settings;

public class Icon extends Wallpaper {
    public Icon(String mime, int width, int height, byte[] pixels) {
        super("", mime, width, height, pixels);
    }
}
