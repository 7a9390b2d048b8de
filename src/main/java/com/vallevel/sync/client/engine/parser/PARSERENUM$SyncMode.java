package com.vallevel.sync.client.engine.parser;

public class PARSERENUM$SyncMode
{

    /**
     * Maps 200, 202 and 204 to the next odd value. Other values pass through unchanged.
     */
    public static final int normalize(int i)
    {
        switch(i)
        {
        case 200:
            i = 201;
            break;

        case 202:
            i = 203;
            break;

        case 204:
            i = 205;
            break;
        }
        return i;
    }

    /**
     * Only the odd codes 201, 203 and 205 count. Values that normalize does not change, such as
     * 200, return false.
     */
    public static final boolean isFromClient(int i)
    {
        boolean flag;
        if(i == 201 || i == 203 || i == 205)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public static final boolean isServerOnly(int i)
    {
        boolean flag;
        if(i == 204 || i == 205)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public static final boolean isClientOnly(int i)
    {
        boolean flag;
        if(i == 202 || i == 203)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /** Slow sync (201), where every item is exchanged. */
    public static final boolean isSlowSync(int i)
    {
        return i == 201;
    }

    /** The slow or refresh counterpart of a mode, as normalize gives it. */
    public static final int toSlowSync(int i)
    {
        return normalize(i);
    }

    /** One-way from the client: 202, or its refresh 203. */
    public static final boolean isOneWayFromClient(int i)
    {
        return i == 202 || i == 203;
    }

    /** Refresh from the client (203) or from the server (205). */
    public static final boolean isRefreshMode(int i)
    {
        return i == 203 || i == 205;
    }

    /** The refresh mode in the direction of a mode: 203 for client modes, 205 otherwise. */
    public static final int getRefreshMode(int i)
    {
        return isClientOnly(i) ? 203 : 205;
    }

    /** Converts a mode given as an offset (0 to 5) to its SyncML alert code (200 to 205). */
    public static final int convert(int i)
    {
        return (i >= 0 && i <= 5) ? 200 + i : i;
    }

    public PARSERENUM$SyncMode()
    {
    }
}
