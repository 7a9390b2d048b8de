/*
 * Dagger 1 members-injection binding for CustomAlertDialog. attach asks the Linker for the
 * SpanTokensHelper, ActivityLauncher and ApiConfigManager bindings, getDependencies reports them
 * as members-injection dependencies, and injectMembers writes each binding's value into the
 * matching dialog field. attach has to run before injectMembers, because the three binding fields
 * stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomAlertDialog$$InjectAdapter extends Binding<CustomAlertDialog> {
    private Binding<SpanTokensHelper> spanTokensHelperBinding;
    private Binding<ActivityLauncher> activityLauncherBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public CustomAlertDialog$$InjectAdapter() {
        // A null provide key means this binding only injects the fields of an existing instance
        // and never constructs one; false marks it as not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog", false,
                CustomAlertDialog.class);
    }

    @Override
    public final void attach(Linker linker) {
        spanTokensHelperBinding = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper",
                CustomAlertDialog.class, getClass().getClassLoader());
        activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher",
                CustomAlertDialog.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                CustomAlertDialog.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(spanTokensHelperBinding);
        injectMembersBindings.add(activityLauncherBinding);
        injectMembersBindings.add(apiConfigManagerBinding);
    }

    @Override
    public final void injectMembers(CustomAlertDialog object) {
        // get() is called once per field, so each injection takes whatever the dependency binding
        // supplies at that moment.
        object.mSpanTokensHelper = spanTokensHelperBinding.get();
        object.mActivityLauncher = activityLauncherBinding.get();
        object.mApiConfigManager = apiConfigManagerBinding.get();
    }
}
