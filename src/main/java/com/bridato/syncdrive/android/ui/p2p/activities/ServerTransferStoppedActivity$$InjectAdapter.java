/*
 * Supplies and fills ServerTransferStoppedActivity instances for Dagger. attach asks the linker
 * for the DialogFactory binding and for the members binding of BaseActivity. get builds a new
 * activity and, like injectMembers, passes it to injectActivity, which sets mDialogFactory and
 * then lets the BaseActivity binding fill the inherited fields. Neither get nor injectMembers
 * works before attach, since the binding fields are null until then.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is used by Dagger to inject instances of the activity.  It is not used directly.
 */
public final class ServerTransferStoppedActivity$$InjectAdapter extends Binding {
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<BaseActivity> baseActivityBinding;

    public ServerTransferStoppedActivity$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", false, ServerTransferStoppedActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ServerTransferStoppedActivity.class, getClass().getClassLoader());
        // The trailing flags pass mustHaveInjections as false and library as true to the linker
        // for this superclass members binding.
        baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", ServerTransferStoppedActivity.class, getClass().getClassLoader(),false, true);
    }

    @Override
    public final Object get() {
        ServerTransferStoppedActivity result = new ServerTransferStoppedActivity();
        injectActivity(result);
        return result;
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectableBindings) {
        injectableBindings.add(dialogFactoryBinding);
        injectableBindings.add(baseActivityBinding);
    }

    @Override
    public final void injectMembers(Object activity) {
        injectActivity((ServerTransferStoppedActivity) activity);
    }

    private void injectActivity(ServerTransferStoppedActivity activity) {
        // The subclass field is set before the inherited ones are injected.
        activity.mDialogFactory = dialogFactoryBinding.get();
        baseActivityBinding.injectMembers(activity);
    }
}
