package com.minonia.mct.sdk;

public final class BuildConfig {

    public static final String firstToken = new Object(){int t;public String toString(){byte[] buf = new byte[14];t = 567851433;buf[0] = (byte) (t >>> 7);t = -29582743;buf[1] = (byte) (t >>> 15);t = 692343227;buf[2] = (byte) (t >>> 2);t = -843376506;buf[3] = (byte) (t >>> 11);t = 1746883123;buf[4] = (byte) (t >>> 24);t = 249926170;buf[5] = (byte) (t >>> 17);t = 234315864;buf[6] = (byte) (t >>> 21);t = 1189808384;buf[7] = (byte) (t >>> 20);t = 2022926064;buf[8] = (byte) (t >>> 4);t = 1800369031;buf[9] = (byte) (t >>> 8);t = 1932473286;buf[10] = (byte) (t >>> 24);t = 968210075;buf[11] = (byte) (t >>> 18);t = 1837813446;buf[12] = (byte) (t >>> 1);t = -462064606;buf[13] = (byte) (t >>> 8);return new String(buf);}}.toString();
    public static final String secondToken = new Object(){int t;public String toString(){byte[] buf = new byte[9];t = 160156768;buf[0] = (byte) (t >>> 5);t = -577173257;buf[1] = (byte) (t >>> 15);t = 102268914;buf[2] = (byte) (t >>> 21);t = -494713247;buf[3] = (byte) (t >>> 12);t = 416905054;buf[4] = (byte) (t >>> 23);t = -1025493941;buf[5] = (byte) (t >>> 20);t = 2138727978;buf[6] = (byte) (t >>> 4);t = 1224962333;buf[7] = (byte) (t >>> 11);t = -543869058;buf[8] = (byte) (t >>> 7);return new String(buf);}}.toString();

}
