package com.minonia.mct.android.ui.launcher;

/**
 * Intent extras and values of the launcher's transfer command and progress broadcasts.
 */
public final class Constants {

    /** Extra of the transfer command broadcast: the command. */
    public static final String MCT_TRANSFER_COMMAND = "transfer_command";
    public static final String TRANSFER_START = "transfer_start";
    public static final String TRANSFER_RESET = "transfer_reset";
    /** Extras of the transfer progress broadcast. */
    public static final String MCT_TRANSFER_FINISHED_ID = "FINISHED_ID";
    public static final String MCT_TRANSFER_CANCELLED_ID = "CANCELLED_ID";
    /** Status event: a packet of the peer's inventory arrived (detail: the packet). */
    public static final int MCT_PACKET_ADDED = 27;

    private Constants() {
    }
}
