/*
 * Supplies and fills ServerIpAndPortDisplayActivity instances for Dagger's runtime graph. attach
 * asks the linker for two bindings: one for the WifiHotSpotManager field, and one that injects the
 * members declared by ContentTransferBaseActivity. get and injectMembers both go through
 * injectActivity, which sets the subclass field and then hands the activity to the superclass
 * binding. attach has to run before either of them, because both binding fields are null until it
 * does.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is used by Dagger to inject instances of the activity.  It is not used directly.
 */
public final class ServerIpAndPortDisplayActivity$$InjectAdapter extends Binding {
    private Binding<WifiHotSpotManager> hotSpotManagerBinding;
    private Binding<ContentTransferBaseActivity> contentTransferBaseBinding;

    public ServerIpAndPortDisplayActivity$$InjectAdapter() {
        // The first key provides new instances and the "members/" key injects into existing ones.
        // False marks the binding as not a singleton, so each get builds a fresh activity.
        super("com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", false, ServerIpAndPortDisplayActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        hotSpotManagerBinding = (Binding<WifiHotSpotManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", ServerIpAndPortDisplayActivity.class, getClass().getClassLoader());
        contentTransferBaseBinding = (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", ServerIpAndPortDisplayActivity.class, getClass().getClassLoader(),false, true);
    }

    @Override
    public final Object get() {
        ServerIpAndPortDisplayActivity result = new ServerIpAndPortDisplayActivity();
        injectActivity(result);
        return result;
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectableBindings) {
        // Both are reported as members-injection dependencies so the graph links them before this
        // adapter is used.
        injectableBindings.add(hotSpotManagerBinding);
        injectableBindings.add(contentTransferBaseBinding);
    }

    @Override
    public final void injectMembers(Object activity) {
        injectActivity((ServerIpAndPortDisplayActivity) activity);
    }

    private void injectActivity(ServerIpAndPortDisplayActivity activity) {
        activity.mHotSpotManager = hotSpotManagerBinding.get();
        contentTransferBaseBinding.injectMembers(activity);
    }
}
