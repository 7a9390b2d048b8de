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

    public PARSERENUM$SyncMode()
    {
    }
}
