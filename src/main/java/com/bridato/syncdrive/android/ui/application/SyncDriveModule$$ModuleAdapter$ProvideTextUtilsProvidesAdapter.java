/*
 * Provides the app's own TextUtils type as a singleton through provideTextUtils(), with no
 * dependencies.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.android.os.TextUtils;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideTextUtilsProvidesAdapter extends ProvidesBinding<TextUtils> {
	private final SyncDriveModule module;

	@Override
	public final TextUtils get() {
		return module.provideTextUtils();
	}

	public SyncDriveModule$$ModuleAdapter$ProvideTextUtilsProvidesAdapter(SyncDriveModule module) {
		// The key names the model package's TextUtils, so injection points must use that class
		// rather than Android's.
		super("com.bridato.syncdrive.android.model.android.os.TextUtils", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideTextUtils");
		this.module = module;
		setLibrary(true);
	}
}
