/*
 * Dagger binding that fills the injected members of AbstractOTGSourceTransferInProgressActivity.
 * attach looks up two bindings through the Linker: one for ConnectivityState and one for the
 * members of the AbstractTransferInProgressActivity superclass. getDependencies reports both as
 * members-injection dependencies. injectMembers sets mConnectivityState and then hands the same
 * object to the superclass binding so it can fill its own fields. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractOTGSourceTransferInProgressActivity$$InjectAdapter
    extends Binding<AbstractOTGSourceTransferInProgressActivity> {
    private Binding<ConnectivityState> connectivityStateBinding;
    private Binding<AbstractTransferInProgressActivity> activityBinding;

    public AbstractOTGSourceTransferInProgressActivity$$InjectAdapter() {
        // The provide key is null and only a "members/" key is given, so this binding only injects
        // fields into an existing activity and never creates one; false marks it as not a
        // singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractOTGSourceTransferInProgressActivity", false,
                AbstractOTGSourceTransferInProgressActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        connectivityStateBinding = (Binding<ConnectivityState>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", AbstractOTGSourceTransferInProgressActivity.class,
                getClass().getClassLoader());
        activityBinding = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity",
                AbstractOTGSourceTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(connectivityStateBinding);
        injectMembersBindings.add(activityBinding);
    }

    @Override
    public final void injectMembers(AbstractOTGSourceTransferInProgressActivity object) {
        object.mConnectivityState = connectivityStateBinding.get();
        activityBinding.injectMembers(object);
    }
}
