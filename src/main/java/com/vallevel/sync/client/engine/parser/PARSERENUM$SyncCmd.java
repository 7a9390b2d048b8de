package com.vallevel.sync.client.engine.parser;

public class PARSERENUM$SyncCmd
{

    /**
     * Unmatched names return 0. Comparison is exact and case-sensitive, and a null s throws.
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
        // 11 to 13 and any unlisted code give "Unknown". fromName never produces those codes, so
        // the two mappings round-trip only for the listed names.
        switch(i)
        {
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

    public PARSERENUM$SyncCmd()
    {
    }
}
