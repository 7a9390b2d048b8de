/*
 * Supplies the object graph with instances of the default messaging app question activity and
 * fills their injected fields. attach resolves three bindings through the Linker, and
 * getDependencies reports them to the graph. injectMembers reads the two field values from their
 * bindings and then hands the same object to the BaseActivity members binding. get builds the
 * activity with its no-argument constructor and injects it before returning it. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SetDefaultMessagingAppQuestionActivity$$InjectAdapter extends Binding<SetDefaultMessagingAppQuestionActivity> {
    private Binding<DefaultMessagingAppUtils> mDefaultMessagingAppUtilsBinding;
    private Binding<DialogFactory> mDialogFactoryBinding;
    private Binding<BaseActivity> mBaseActivityBinding;

    public SetDefaultMessagingAppQuestionActivity$$InjectAdapter() {
        // The first key is the one this binding provides under, and the second is its
        // members-injection key; the false flag means it is not a singleton, so each get builds a
        // new activity.
        super("com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity", false, SetDefaultMessagingAppQuestionActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        mDefaultMessagingAppUtilsBinding = (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", SetDefaultMessagingAppQuestionActivity.class, getClass().getClassLoader());
        mDialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", SetDefaultMessagingAppQuestionActivity.class, getClass().getClassLoader());
        // The members/ prefix requests a binding that injects BaseActivity's fields into an
        // existing object, not one that creates a BaseActivity.
        mBaseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", SetDefaultMessagingAppQuestionActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings are used only while injecting an object, so they go into
        // injectMembersBindings and getBindings stays empty.
        injectMembersBindings.add(mDefaultMessagingAppUtilsBinding);
        injectMembersBindings.add(mDialogFactoryBinding);
        injectMembersBindings.add(mBaseActivityBinding);
    }

    @Override
    public final SetDefaultMessagingAppQuestionActivity get() {
        SetDefaultMessagingAppQuestionActivity result = new SetDefaultMessagingAppQuestionActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(SetDefaultMessagingAppQuestionActivity object) {
        object.mDefaultMessagingAppUtils = mDefaultMessagingAppUtilsBinding.get();
        object.mDialogFactory = mDialogFactoryBinding.get();
        // Superclass fields are injected after this class's own two fields.
        mBaseActivityBinding.injectMembers(object);
    }
}
