/*
 * Dagger binding that builds and fills a ContentUploadInProgressActivity. attach looks up the
 * DialogFactory binding and the members binding of AbstractTargetTransferInProgressActivity, and
 * getDependencies reports both to the graph. injectMembers uses them to set the dialog factory and
 * then the inherited fields. attach must run before get or injectMembers, since both binding
 * fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentUploadInProgressActivity$$InjectAdapter extends Binding<ContentUploadInProgressActivity> {
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<AbstractTargetTransferInProgressActivity> activityBinding;

    public ContentUploadInProgressActivity$$InjectAdapter() {
        // Registers under both the plain class key and the members/ key; the false flag marks it
        // as not a singleton, so each get call builds a new activity.
        super("com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity",
                "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity",
                false, ContentUploadInProgressActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        dialogFactoryBinding = (Binding<DialogFactory>)
            linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                ContentUploadInProgressActivity.class, getClass().getClassLoader());
        // Asks for the supertype's members binding so its inherited fields can be filled; the two
        // trailing flags allow that binding to have no injections of its own.
        activityBinding = (Binding<AbstractTargetTransferInProgressActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity",
                ContentUploadInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
        injectFieldsBindings.add(dialogFactoryBinding);
        injectFieldsBindings.add(activityBinding);
    }

    @Override
    public ContentUploadInProgressActivity get() {
        ContentUploadInProgressActivity injectedActivity = new ContentUploadInProgressActivity();
        injectMembers(injectedActivity);
        return injectedActivity;
    }

    @Override
    public void injectMembers(ContentUploadInProgressActivity object) {
        object.mDialogFactory = dialogFactoryBinding.get();
        // The superclass binding fills the inherited fields after this class's own field is set.
        activityBinding.injectMembers(object);
    }

}
