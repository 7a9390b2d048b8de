/*
 * Dagger 1 binding that builds ClientTransferStoppedSummaryActivity and fills its injected
 * members. attach must run first, because it resolves the two bindings that get, injectMembers and
 * getDependencies all read. Injection sets the messaging-utils field directly, then hands the same
 * object to the supertype's members binding for inherited fields.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injector for ClientTransferStoppedSummaryActivity.
 */
public final class ClientTransferStoppedSummaryActivity$$InjectAdapter extends Binding {
    /**
     * Members binding of the superclass; its "members/" key means it injects inherited fields
     * rather than providing an instance.
     */
    private Binding<AbstractTransferSummaryActivity> activityBinding;

    private Binding<DefaultMessagingAppUtils> messagingUtilsBinding;

    public ClientTransferStoppedSummaryActivity$$InjectAdapter() {
        // Passes the provide key, the members key, false for non-singleton, and the class that
        // needs the binding.
        super("com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity",
            "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity",
            false,
            ClientTransferStoppedSummaryActivity.class);
    }

    /**
     * Requests the bindings of the injected dependencies.
     *
     * @param linker the linker that resolves the bindings
     */
    @Override
    public final void attach(Linker linker) {
        messagingUtilsBinding = (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils",
            ClientTransferStoppedSummaryActivity.class, getClass().getClassLoader());

        // Requested without requiring injectable members, because the supertype only contributes
        // inherited fields.
        activityBinding = (Binding<AbstractTransferSummaryActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity",
            ClientTransferStoppedSummaryActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final Object get() {
        // Uses the no-arg constructor; a call before attach would fail when injectFields reads the
        // still-null bindings.
        ClientTransferStoppedSummaryActivity clientTransferStoppedSummaryActivity =
                            new ClientTransferStoppedSummaryActivity();
        injectFields(clientTransferStoppedSummaryActivity);
        return clientTransferStoppedSummaryActivity;
    }

    /**
     * Collects the bindings this binding depends on.
     *
     * @param getBindings the bindings needed to provide instances
     * @param injectMembersBindings the bindings needed to inject members
     */
    @Override
    public final void getDependencies(Set getBindings,
            Set injectMembersBindings) {
        // Both bindings are member-injection dependencies; nothing is needed just to construct the
        // object.
        injectMembersBindings.add(messagingUtilsBinding);
        injectMembersBindings.add(activityBinding);
    }

    @Override
    public final void injectMembers(Object t) {
        injectFields((ClientTransferStoppedSummaryActivity) t);
    }

    private void injectFields(ClientTransferStoppedSummaryActivity object) {
        object.mDefaultMessagingAppUtils = (DefaultMessagingAppUtils) messagingUtilsBinding.get();
        // Own field is set first, then superclass members are injected into the same instance.
        activityBinding.injectMembers(object);
    }
}
