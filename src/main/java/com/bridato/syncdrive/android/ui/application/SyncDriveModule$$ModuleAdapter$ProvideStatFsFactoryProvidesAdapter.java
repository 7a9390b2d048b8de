/*
 * Registers provideStatFsFactory() as the singleton source of StatFsFactory. It has no
 * dependencies, so the constructor and get() are all it needs.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.StatFsFactory;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideStatFsFactoryProvidesAdapter extends ProvidesBinding<StatFsFactory> {
	private final SyncDriveModule module;

	@Override
	public final StatFsFactory get() {
		return module.provideStatFsFactory();
	}

	public SyncDriveModule$$ModuleAdapter$ProvideStatFsFactoryProvidesAdapter(
            SyncDriveModule module) {
		// The last two strings name the module class and the method that back this binding.
		super(
                "com.minonia.storage.factory.StatFsFactory",
                true,
                "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
                "provideStatFsFactory");
		this.module = module;
		setLibrary(true);
	}
}
