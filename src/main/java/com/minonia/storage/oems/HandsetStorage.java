package com.minonia.storage.oems;

import com.minonia.util.Log;

import java.lang.reflect.Method;

/**
 * HandsetStorageXXX is a base class for the classes that encapsulate the OEM-specific
 * behavior of handsets.
 */
public class HandsetStorage {
    /**
     * log used by this class and its subclasses
     */
    protected final Log log;
    /**
     * HandsetStorage constructor
     * @param logIn - the log to use
     */
    protected HandsetStorage(final Log logIn) {
        log = logIn;
    }

    /**
     * Does this handset support the OEM API?
     * @return true if supported; false if not
     */
    protected boolean isAvailable() {
        // Base default reports no OEM API; subclasses override this after probing for their vendor
        // methods.
        return false;
    }

    /**
     * Find a Method in the given Class
     * @param objClass input class
     * @param methodName input method name
     * @param parameterTypes input for classes for the parameters to the method, if any
     * @return find Method m
     */
    protected final Method findMethod(final Class<?> objClass, final String methodName,
                                      final Class<?>[] parameterTypes) {
        // Stays null on a null class, a missing method or a security refusal, so callers must
        // null-check the result instead of catching exceptions.
        Method m = null;

        if (objClass != null) {
            try {
                m = objClass.getMethod(methodName, parameterTypes);
            } catch (SecurityException ex) {
                log.debug("HandsetStorage", "SecurityException");
            } catch (NoSuchMethodException ex) {
                log.debug("HandsetStorage", "NoSuchMethodException");
            }
            if (m != null) {
                log.debug("HandsetStorage", "%s found", methodName);
            } else {
                log.debug("HandsetStorage", "%s NOT found", methodName);
            }

        } else {
            log.debug("HandsetStorage", "objClass is null!");
        }
        return m;
    }

}
