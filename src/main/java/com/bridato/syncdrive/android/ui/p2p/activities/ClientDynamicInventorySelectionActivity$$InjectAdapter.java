/*
 * Dagger 1 binding that builds ClientDynamicInventorySelectionActivity instances or fills the
 * injected fields of existing ones. attach must run first: it asks the linker for bindings of
 * FileFactory, DataStorage and the superclass's members, and get, injectMembers and
 * getDependencies all read those three fields. Both get and injectMembers end in injectActivity,
 * so a newly built activity and one created elsewhere receive the same values.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ClientDynamicInventorySelectionActivity$$InjectAdapter extends Binding {
    private Binding<FileFactory> fileFactoryBinding;
    private Binding<DataStorage> dataStorageBinding;
    private Binding<AbstractSelectDynamicContentActivity> supertypeBinding;

    public ClientDynamicInventorySelectionActivity$$InjectAdapter() {
        // The first key names the provided type and the second, prefixed with members/, is the key
        // for member injection; false marks the binding as not a singleton, so each get call
        // builds a new activity.
        super("com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity",
                "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity", false,
                ClientDynamicInventorySelectionActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.fileFactoryBinding = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory",
                ClientDynamicInventorySelectionActivity.class, getClass().getClassLoader());
        this.dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage",
                ClientDynamicInventorySelectionActivity.class, getClass().getClassLoader());
        // Requested under its members/ key, this binding injects
        // AbstractSelectDynamicContentActivity's own fields into an instance it does not create.
        this.supertypeBinding = (Binding<AbstractSelectDynamicContentActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity",
                ClientDynamicInventorySelectionActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void injectMembers(Object object) {
        injectActivity((ClientDynamicInventorySelectionActivity) object);
    }

    @Override
    public final Object get() {
        ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity = new ClientDynamicInventorySelectionActivity();
        injectActivity(clientDynamicInventorySelectionActivity);
        return clientDynamicInventorySelectionActivity;
    }

    @Override
    public final void getDependencies(Set set, Set set2) {
        // All three bindings are reported in the second set as member-injection dependencies; the
        // first set is left unchanged.
        set2.add(this.fileFactoryBinding);
        set2.add(this.dataStorageBinding);
        set2.add(this.supertypeBinding);
    }

    private void injectActivity(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        // This class's two fields are set before the superclass's members are injected.
        clientDynamicInventorySelectionActivity.mFileFactory = this.fileFactoryBinding.get();
        clientDynamicInventorySelectionActivity.mDataStorage = this.dataStorageBinding.get();
        this.supertypeBinding.injectMembers(clientDynamicInventorySelectionActivity);
    }
}
