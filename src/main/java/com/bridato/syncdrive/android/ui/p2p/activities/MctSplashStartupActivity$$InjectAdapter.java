/*
 * Dagger binding that creates and injects MctSplashStartupActivity. attach must run first to
 * resolve the ActivityLauncher and ApiConfigManager bindings through the linker. After that,
 * injectMembers copies their values into the activity's two fields, and get creates a new instance
 * and injects it. getDependencies reports both bindings as members-injection dependencies so the
 * graph knows they must be linked.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MctSplashStartupActivity$$InjectAdapter extends Binding<MctSplashStartupActivity> {
    private Binding<ActivityLauncher> activityLauncherBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public MctSplashStartupActivity$$InjectAdapter() {
        // The two keys name the class for provision and for members injection. false marks the
        // binding as not a singleton, so each get returns a new activity.
        super("com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity", "members/com" +
                ".bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity", false, MctSplashStartupActivity.class);
    }

    public void attach(Linker linker) {
        activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android"
                + ".ui.nab.util.ActivityLauncher", MctSplashStartupActivity.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding
                ("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", MctSplashStartupActivity.class,
                        getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(activityLauncherBinding);
        injectMembersBindings.add(apiConfigManagerBinding);
    }

    @Override
    public void injectMembers(MctSplashStartupActivity object) {
        object.mActivityLauncher = activityLauncherBinding.get();
        object.mApiConfigManager = apiConfigManagerBinding.get();
    }

    @Override
    public MctSplashStartupActivity get() {
        MctSplashStartupActivity result = new MctSplashStartupActivity();
        injectMembers(result);
        return result;
    }

}
