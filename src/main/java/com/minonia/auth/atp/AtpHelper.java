package com.minonia.auth.atp;

import com.minonia.util.Log;

/**
 * Base for ATP helpers; the log is read by LoginResult.
 */
public abstract class AtpHelper {

    protected Log log;

}
