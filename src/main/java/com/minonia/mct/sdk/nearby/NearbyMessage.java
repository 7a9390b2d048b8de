package com.minonia.mct.sdk.nearby;

import android.database.Cursor;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descendant from generic transport message. Knows how to structure itself from database record
 */
public class NearbyMessage extends NpValues {
    /**
     * Only set here. It is kept per instance and never sent or stored in this class.
     */
    private String originId; // session id for this message
    /**
     * Chooses the DB row in loadFromDb. That call overwrites it with the stored "origin" value,
     * and messages built from JSON are always "remote".
     */
    private String role; // used as DB key

    /**
     * Key lists for callers. The keys written by loadFromDb include three CT_INITIAL_* keys that
     * are in neither list.
     */
    public static final String[] fullMessageKeys = {
            "origin",
            "CT_MESSAGE_COUNTER",
            "CT_INITIAL_SSID",
            "CT_IP_ADDRESS",
            "CT_TRANSFER_PAUSED_STATE",
            "CT_SSID",
            "CT_SESSION_ID",
            "CT_APPLICATION_STATE",
            "CT_OTHER_SESSION_ID",
            "CT_PORT",
            "CT_TRANSFER_TYPE"
    };
    /**
     * Subset of fullMessageKeys without the IP address and port keys.
     */
    public static final String[] reducedMessageKeys = {
            "origin",
            "CT_MESSAGE_COUNTER",
            "CT_INITIAL_SSID",
            "CT_SSID",
            "CT_SESSION_ID",
            "CT_TRANSFER_PAUSED_STATE",
            "CT_OTHER_SESSION_ID",
            "CT_APPLICATION_STATE",
            "CT_TRANSFER_TYPE"
    };

    /**
     * The counter starts at 0. A peer that receives a 0 counter accepts the message even if it
     * holds a higher counter, so a fresh session can replace a stale one.
     */
    public NearbyMessage(String r) { // usually either local or remote
        role = r; // role
        putInt("CT_MESSAGE_COUNTER", 0); // starts with zero
    }

    /**
     * Every message parsed from received JSON is treated as the remote role, whatever its content
     * says.
     */
    public NearbyMessage(JSONObject json) throws JSONException {
        super(json);
        role = "remote"; // role
    }

    /**
     * @return role of this message
     */
    public final String getRole() {
        return role;
    }

    /**
     * @param originId session id of this message
     */
    public final void setOriginId(String originId) {
        this.originId = originId;
    }

    /**
     * @param isPaused value to set for transfer paused
     */
    public final void setTransferPaused(boolean isPaused) {
        // Stored as the strings "true"/"false" rather than a boolean, so it round-trips through
        // the DB text column and the JSON form.
        putString("CT_TRANSFER_PAUSED_STATE", isPaused ? "true" : "false");
    }

    /** Local state flags, kept with the message but not sent (not among the message keys). */
    public final void setInitialized(boolean initialized) {
        putString("CT_INITIALIZED", initialized ? "true" : "false");
    }

    public final void setConnected(boolean connected) {
        putString("CT_CONNECTED", connected ? "true" : "false");
    }

    public final void setApplicationState(boolean isForeground) {
        putString("CT_APPLICATION_STATE", isForeground ? "true" : "false");
    }

    /**
     * loads values related to this message's role from DB
     * @param db database instance to use for the job
     */
    public final void loadFromDb(DB db) {
        // The cursor may be null or empty. In both cases the message keeps its current values, for
        // example the initial counter of 0.
        Cursor c = db.getMessageCursor(role);

        if (c != null) {
            // Only the first row is read if several rows match the role.
            if (c.moveToFirst() && c.getCount() > 0) {
                // Start always extracting origin id:
                role           = c.getString(   c.getColumnIndex("origin"));
                putInt    ("CT_MESSAGE_COUNTER"        , c.getInt   (c.getColumnIndex("CT_MESSAGE_COUNTER"        )));
                putString ("CT_INITIAL_SSID"           , c.getString(c.getColumnIndex("CT_INITIAL_SSID"           )));
                putString ("CT_SSID"                   , c.getString(c.getColumnIndex("CT_SSID"                   )));
                putString ("CT_INITIAL_IP_ADDRESS"     , c.getString(c.getColumnIndex("CT_INITIAL_IP_ADDRESS"     )));
                putString ("CT_IP_ADDRESS"             , c.getString(c.getColumnIndex("CT_IP_ADDRESS"             )));
                putInt    ("CT_INITIAL_PORT"           , c.getInt   (c.getColumnIndex("CT_INITIAL_PORT"           )));
                putInt    ("CT_PORT"                   , c.getInt   (c.getColumnIndex("CT_PORT"                   )));
                putString ("CT_INITIAL_SESSION_ID"     , c.getString(c.getColumnIndex("CT_INITIAL_SESSION_ID"     )));
                putString ("CT_SESSION_ID"             , c.getString(c.getColumnIndex("CT_SESSION_ID"             )));
                putString ("CT_OTHER_SESSION_ID"       , c.getString(c.getColumnIndex("CT_OTHER_SESSION_ID"       )));
                // Any value other than case-insensitive "true", including null, loads as "false".
                setTransferPaused("true".equalsIgnoreCase(c.getString(c.getColumnIndex("CT_TRANSFER_PAUSED_STATE"))));
                setApplicationState("true".equalsIgnoreCase(c.getString(c.getColumnIndex("CT_APPLICATION_STATE"))));
                putString ("CT_TRANSFER_TYPE"          , c.getString(c.getColumnIndex("CT_TRANSFER_TYPE"          )));
                Mct.getInstance().getLog().d("NearbyMessage", "just updated msg from db: %s", toString());
            } else {
                Mct.getInstance().getLog().d("NearbyMessage", "no records in db for role=%s", role);
            }
            // Closed only on the non-null path, after the values are copied out.
            c.close();
        } else {
            Mct.getInstance().getLog().d("NearbyMessage", "no matching in db for role=%s", role);
        }
    }
}
