/*
 * Holds the fields carried by a pairing QR code and converts them to and from a comma-separated
 * string: the OS as a one-letter code, device name, numeric version, address, token and extra. The
 * string constructor parses what toString() writes, so a value built from fields survives a round
 * trip through toString() and back.
 */
package com.minonia.mct.sdk.pairing.qr;

public class QRCode {

    public enum Os {
        ios, android, blackberry, windows, unknown
    }

    private final Os os;
    private final String deviceName;
    private final int version;
    private final String address;
    private final String token;
    private final String suffix;
    private final String extra;

    public QRCode(final Os os, final String deviceName, final int version, final String address, final String token, final String extra) {
        this.os = os;
        this.deviceName = deviceName;
        this.version = version;
        this.address = address;
        this.token = token;
        this.extra = extra;
        // suffix is set to an empty string by both constructors and is not written by toString().
        this.suffix = "";
    }

    // Parses the comma-separated form produced by toString(); missing fields get defaults.
    public QRCode(final String code) {
        // Because fields are split on commas, no field may contain a comma; split also drops
        // trailing empty strings, so "a,Phone,2,addr,tok," gives five parts and extra falls back
        // to "".
        final String[] split = code.split(",");

        Os os = Os.unknown;
        if (split.length > 0) {
            if (split[0].compareToIgnoreCase("i") == 0) {
                os = Os.ios;
            } else if (split[0].compareToIgnoreCase("a") == 0) {
                os = Os.android;
            } else if (split[0].compareToIgnoreCase("b") == 0) {
                os = Os.blackberry;
            } else if (split[0].compareToIgnoreCase("w") == 0) {
                os = Os.windows;
            }
        }
        this.os = os;
        this.deviceName = split.length > 1 ? split[1] : "";
        // A non-numeric version makes Integer.valueOf throw NumberFormatException here.
        this.version = split.length > 2 ? Integer.valueOf(split[2]) : 0;
        this.address = split.length > 3 ? split[3] : "";
        this.token = split.length > 4 ? split[4] : "";
        this.extra = split.length > 5 ? split[5] : "";
        this.suffix = "";
    }

    @Override
    public String toString() {
        return String.format("%s,%s,%d,%s,%s,%s", toCode(this.os), this.deviceName, this.version, this.address, this.token, this.extra);
    }

    public static String toCode(final Os os) {
        // Os.unknown has no case and maps to "", which the parsing constructor reads back as
        // unknown.
        String code = "";
        switch (os) {
            case ios:
                code = "i";
                break;
            case android:
                code = "a";
                break;
            case blackberry:
                code = "b";
                break;
            case windows:
                code = "w";
                break;
        }
        return code;
    }

    public final Os getOs() {
        return os;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final int getVersion() {
        return version;
    }

    public final String getAddress() {
        return address;
    }

    public final String getExtra() {
        return extra;
    }

    public final String getToken() {
        return token;
    }

    public final String getSuffix() {
        return suffix;
    }
}
