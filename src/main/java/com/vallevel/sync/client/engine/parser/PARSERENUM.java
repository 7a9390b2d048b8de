/*
 * Translates command names to integer codes and back, and classifies sync mode codes.
 * SyncCmd.fromName and toName are inverses for the twelve names they share; fromName gives 0 for
 * any other name, and toName gives "Unknown" for any other code. The SyncMode predicates test
 * fixed sets within 200 to 205, and normalize turns 200, 202 and 204 into the next code up.
 */
package com.vallevel.sync.client.engine.parser;

/**
 * Holds the parser's code tables as nested classes: RetCode, SyncCmd and SyncMode.
 */
public final class PARSERENUM
{

    public static class RetCode
    {
    }

    public static class SyncCmd
    {

        /**
         * Matching is exact and case-sensitive through compareTo, and s must not be null. An
         * unlisted name such as "sync" yields 0, which toName turns into "Unknown".
         */
        public static final int fromName(String s)
        {
            int i = 0;
            if(s.compareTo("SyncHdr") == 0)
                i = 10;
            else
            if(s.compareTo("Alert") == 0)
                i = 1;
            else
            if(s.compareTo("Put") == 0)
                i = 6;
            else
            if(s.compareTo("Results") == 0)
                i = 9;
            else
            if(s.compareTo("Get") == 0)
                i = 7;
            else
            if(s.compareTo("Add") == 0)
                i = 8;
            else
            if(s.compareTo("Replace") == 0)
                i = 4;
            else
            if(s.compareTo("Delete") == 0)
                i = 3;
            else
            if(s.compareTo("Move") == 0)
                i = 14;
            else
            if(s.compareTo("Sync") == 0)
                i = 2;
            else
            if(s.compareTo("Search") == 0)
                i = 15;
            else
            if(s.compareTo("Map") == 0)
                i = 5;
            return i;
        }

        public static final String toName(int i)
        {
            String s;
            switch(i)
            {
            // Codes 11 to 13, like 0 and any other unlisted value, fall through to "Unknown";
            // toName(4), for example, gives "Replace". writeStatus relies on this for its command
            // names.
            case 11:
            case 12:
            case 13:
            default:
                s = "Unknown";
                break;

            case 6:
                s = "Put";
                break;

            case 2:
                s = "Sync";
                break;

            case 10:
                s = "SyncHdr";
                break;

            case 1:
                s = "Alert";
                break;

            case 14:
                s = "Move";
                break;

            case 9:
                s = "Results";
                break;

            case 4:
                s = "Replace";
                break;

            case 3:
                s = "Delete";
                break;

            case 5:
                s = "Map";
                break;

            case 7:
                s = "Get";
                break;

            case 15:
                s = "Search";
                break;

            case 8:
                s = "Add";
                break;
            }
            return s;
        }

        public SyncCmd()
        {
        }
    }

    public static class SyncMode
    {

        /**
         * 200, 202 and 204 step up by one to 201, 203 and 205; any other value comes back
         * unchanged, so normalize(normalize(x)) equals normalize(x).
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
         * True only for 201, 203 and 205, the values normalize produces, so
         * isFromClient(normalize(m)) holds for every m from 200 to 205.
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

        /**
         * True only for 204 and 205, the pair that normalize links.
         */
        public static final boolean isServerOnly(int i)
        {
            boolean flag;
            if(i == 204 || i == 205)
                flag = true;
            else
                flag = false;
            return flag;
        }

        /**
         * True only for 202 and 203, the pair that normalize links.
         */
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
            // For example, toSlowSync(200) is 201, which isSlowSync accepts, but toSlowSync(202)
            // is 203, which isSlowSync rejects.
            return normalize(i);
        }

        /** One-way from the client: 202, or its refresh 203. */
        public static final boolean isOneWayFromClient(int i)
        {
            // Tests the same two codes as isClientOnly.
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
            // For example, 202 gives 203, while 200, 201, 204 and any value outside the range give
            // 205.
            return isClientOnly(i) ? 203 : 205;
        }

        /** Converts a mode given as an offset (0 to 5) to its SyncML alert code (200 to 205). */
        public static final int convert(int i)
        {
            // For example, convert(3) is 203, while 200 passes through unchanged because it is
            // above 5, and so does any negative value.
            return (i >= 0 && i <= 5) ? 200 + i : i;
        }

        public SyncMode()
        {
        }
    }
}
