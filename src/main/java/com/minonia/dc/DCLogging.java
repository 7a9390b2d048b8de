/*
 * Adapts the ILogging calls onto a Log instance and tags every entry with this class's simple
 * name. Plain messages and messages with exceptions go to info, debug text to debug, warnings to
 * warn, and a bare exception to debug with an empty message.
 */
package com.minonia.dc;

import com.minonia.p2p.common.ILogging;
import com.minonia.util.Log;

public class DCLogging implements ILogging
{
    static final String TAG = DCLogging.class.getSimpleName();
    private Log log;

    @Override
    public final void logMessage( String message ) {
        log.i(TAG,  message );
    }
    
    @Override
    public final void logDebug( String message ) {
        log.d( TAG,  message );
    }
    
    @Override
    public final void logWarning( String message ) {
        log.w( TAG,  message );
    }

    @Override
    public final void logException( Exception exception ) {
        log.d( TAG, "", exception );
    }
    
    @Override
    public final void logMessageWithException( String message, Exception exception )
    {
        log.i( TAG, message, exception );
    }
}
