/*
 * Dagger member-injection binding for AbstractSourceTransferInProgressActivity. attach asks the
 * Linker for the ConnectivityState and DialogFactory bindings, and for the members binding of
 * AbstractTransferInProgressActivity. getDependencies reports all three. injectMembers fills this
 * class's two fields and then passes the same instance to the parent binding. attach must run
 * before injectMembers, since the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractSourceTransferInProgressActivity$$InjectAdapter extends Binding {
    private Binding<ConnectivityState> connectivityStateBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<AbstractTransferInProgressActivity> parentBinding;

    public AbstractSourceTransferInProgressActivity$$InjectAdapter() {
        // The provide key is null and the members key is set, so this binding only injects fields
        // into an existing instance. It never constructs one.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSourceTransferInProgressActivity", false,
                AbstractSourceTransferInProgressActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        connectivityStateBinding = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", AbstractSourceTransferInProgressActivity.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", AbstractSourceTransferInProgressActivity.class, getClass().getClassLoader());
        // The trailing false/true ask for the parent's members binding without requiring it to
        // have injections of its own.
        parentBinding = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity", AbstractSourceTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set set, Set set2) {
        // All three go into the second set, the dependencies used for member injection. The first
        // set is left untouched.
        set2.add(connectivityStateBinding);
        set2.add(dialogFactoryBinding);
        set2.add(parentBinding);
    }

    @Override
    public final void injectMembers(Object obj) {
        AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity = (AbstractSourceTransferInProgressActivity) obj;
        abstractsourcetransferinprogressactivity.mConnectivityState = connectivityStateBinding.get();
        abstractsourcetransferinprogressactivity.mDialogFactory = dialogFactoryBinding.get();
        // Superclass fields are injected through the parent binding after this class's own two
        // fields.
        parentBinding.injectMembers(abstractsourcetransferinprogressactivity);
    }
}
