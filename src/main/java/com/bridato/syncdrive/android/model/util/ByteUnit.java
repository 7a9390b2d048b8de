/*
 * Byte size units, each pairing a display abbreviation with its size in bytes, in steps of 1024;
 * for example MEGA_BYTES is 1,048,576.
 */
package com.bridato.syncdrive.android.model.util;

public enum ByteUnit {

    BYTES("b", 1L),
    KILO_BYTES("kB", 1024L),
    MEGA_BYTES("MB", 1024L * 1024L),
    GIGA_BYTES("GB", 1024L * 1024L * 1024L),
    /**
     * The terabyte divisor is 1024^4 bytes.
     */
    TERA_BYTES("TB", 1024L * 1024L * 1024L * 1024L);

    private String mUnit;

    private long mConvUnit;

    private ByteUnit(String name, long divisor){
        mUnit=name;
        mConvUnit = divisor;
    }

    public final String getAbbrv(){
        return mUnit;
    }

    /**
     * Dividing a byte count by this gives the amount in this unit: 3,145,728 / 1,048,576 = 3 MB.
     */
    public final long getConversionUnit(){
        return mConvUnit;
    }

}
