package com.bridato.syncdrive.android.model.util.listeners;

/**
 * Has no methods of its own; only isListening comes from the base.
 */
public interface TelephonyState$Listener extends AbstractStateReceiver$StateListener {
}
