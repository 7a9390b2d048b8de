/*
 * Builds a PreferencesEndPoint singleton from two other bindings: the Context and a String
 * qualified as applicationLabel. attach() must run before get(), because it fills both dependency
 * fields through the Linker. getDependencies() reports the same pair so Dagger can validate the
 * graph, and get() resolves both and hands them to the module.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;

import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvidePreferencesEndPointProvidesAdapter extends
		ProvidesBinding<PreferencesEndPoint> {
	private Binding<Context> context;
	private Binding<String> applicationLabel;
	private final SyncDriveModule module;

	@Override
	public final PreferencesEndPoint get() {
		// Context goes first and the label second, matching the positional parameters of
		// providePreferencesEndPoint.
		return module.providePreferencesEndPoint(context.get(), applicationLabel.get());
	}

	public SyncDriveModule$$ModuleAdapter$ProvidePreferencesEndPointProvidesAdapter(
            SyncDriveModule module) {
		super("com.minonia.storage.preferences.PreferencesEndPoint", true,
                "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
                "providePreferencesEndPoint");
		this.module = module;
		setLibrary(true);
	}

	@Override
	public final void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class,
                getClass().getClassLoader());
		// The key carries the @Named qualifier in Dagger's textual form, so it must match the key
		// of the String binding it wants exactly.
		applicationLabel = (Binding<String>) linker.requestBinding(
                "@javax.inject.Named(value=applicationLabel)/java.lang.String",
                SyncDriveModule.class, getClass().getClassLoader());
	}

	@Override
	public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
		bindings.add(context);
		bindings.add(applicationLabel);
	}
}
