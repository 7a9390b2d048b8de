/*
 * Dagger 1 binding that builds DialogFactory by constructor injection. attach resolves the Log and
 * ToastFactory bindings, getDependencies lists them as get-dependencies, and get passes their
 * values to the DialogFactory constructor.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DialogFactory$$InjectAdapter extends Binding<DialogFactory> {
    private Binding<Log> logBinding;
    private Binding<ToastFactory> toastFactoryBinding;

    public DialogFactory$$InjectAdapter() {
        // Registered under both a provide key and a members key; true marks it as a singleton,
        // matching the @Singleton on DialogFactory.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", true, DialogFactory.class);
    }

    @Override
    public final void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", DialogFactory.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactory",
                DialogFactory.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(logBinding);
        getBindings.add(toastFactoryBinding);
    }

    @Override
    public final DialogFactory get() {
        // Returns a new instance on each call; reusing a single instance is left to Dagger's
        // singleton handling.
        return new DialogFactory(logBinding.get(), toastFactoryBinding.get());
    }
}
