/*
 * Dagger binding that fills MainActivity's injected members. attach asks the linker for the
 * DataStorage binding and the members binding of AbstractLauncherActivity, getDependencies reports
 * both, and injectMembers uses them, so attach must run before injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.storage.DataStorage;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MainActivity$$InjectAdapter extends Binding<MainActivity> {
    private Binding<AbstractLauncherActivity> abstractLauncherActivityBinding;
    private Binding<DataStorage> dataStorageBinding;

    public MainActivity$$InjectAdapter() {
        // A null provide key with only a "members/" key means this binding injects into existing
        // instances rather than creating them, which suits the abstract MainActivity.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", false, MainActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage", MainActivity.class, getClass().getClassLoader());
        this.abstractLauncherActivityBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", MainActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.dataStorageBinding);
        injectMembersBindings.add(this.abstractLauncherActivityBinding);
    }

    @Override
    public final void injectMembers(MainActivity object) {
        object.mDataStorage = this.dataStorageBinding.get();
        // Delegating to the superclass binding fills the fields declared in
        // AbstractLauncherActivity, after this class's own mDataStorage field.
        this.abstractLauncherActivityBinding.injectMembers(object);
    }
}
