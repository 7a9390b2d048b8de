/*
 * A Dagger 1 members-injection binding that fills the injected fields of a BaseActivity that
 * already exists. The Linker calls attach first, which looks up three bindings: a Provider of
 * ActivityStateHandler, the WarningFactory, and the members binding of RootActivity.
 * getDependencies reports those three, and injectMembers reads from them, so attach must run
 * before injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Members-injection binding for {@link BaseActivity}.
 */
public final class BaseActivity$$InjectAdapter extends Binding<BaseActivity> {
    private Binding<Provider<ActivityStateHandler>> mActivityStateHandler;

    private Binding<WarningFactory> mWarningFactory;

    private Binding<RootActivity> supertype;

    public BaseActivity$$InjectAdapter() {
        // No provide key is passed, only the members key. This binding can therefore inject an
        // existing BaseActivity but never construct one, and false marks it as not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", false, BaseActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        mActivityStateHandler =
                (Binding<Provider<ActivityStateHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ActivityStateHandler>",
                        BaseActivity.class, getClass().getClassLoader());
        mWarningFactory =
                (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory",
                        BaseActivity.class, getClass().getClassLoader());
        supertype =
                (Binding<RootActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity",
                        BaseActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        // All three bindings go into the members set and none into the get set, because this
        // binding only injects fields and never provides instances.
        injectMembersBindings.add(mActivityStateHandler);
        injectMembersBindings.add(mWarningFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final void injectMembers(BaseActivity object) {
        // The Provider itself is stored, not an ActivityStateHandler; BaseActivity calls get() on
        // it later, in onCreate.
        object.mActivityStateHandlerProvider = mActivityStateHandler.get();
        object.mWarningFactory = mWarningFactory.get();
        // The superclass's fields are injected after this class's own two fields have been set.
        supertype.injectMembers(object);
    }

}
