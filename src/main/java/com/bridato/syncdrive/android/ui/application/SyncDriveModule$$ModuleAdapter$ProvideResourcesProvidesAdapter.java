/*
 * Supplies the module's Resources as a singleton binding. The refresh-auth flag, routers list and
 * permission request factory adapters in this package request this key during their attach().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> {
	private final SyncDriveModule module;

	@Override
	public final Resources get() {
		return module.provideResources();
	}

	public SyncDriveModule$$ModuleAdapter$ProvideResourcesProvidesAdapter(SyncDriveModule module) {
		super("android.content.res.Resources", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideResources");
		this.module = module;
		setLibrary(true);
	}
}
