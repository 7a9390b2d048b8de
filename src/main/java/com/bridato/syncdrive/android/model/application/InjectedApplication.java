package com.bridato.syncdrive.android.model.application;

/**
 * An application that owns the object graph and injects the objects handed to it.
 */
public interface InjectedApplication {

    void inject(Object object);
}
