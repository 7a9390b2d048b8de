/*
 * Supplies members injection for MctContentRetrievingAbstractActivity to the dependency-injection
 * framework. attach looks up a binding for ConnectivityState and the members binding of
 * MctAbstractStartupActivity. injectMembers sets mConnectivityState and then passes the same
 * object to the superclass binding, so inherited fields are filled as well. getDependencies
 * reports both bindings as members-injection dependencies. attach must run before injectMembers,
 * because both binding fields are null until then.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MctContentRetrievingAbstractActivity$$InjectAdapter extends Binding<MctContentRetrievingAbstractActivity>{
	
	private Binding<ConnectivityState> connectivityStateBinding;
	private Binding<MctAbstractStartupActivity> activityBinding;

	public MctContentRetrievingAbstractActivity$$InjectAdapter() {
		// A null provide key together with a members key makes this a members-only binding, and
		// the false flag marks it as not a singleton.
		super(null, "members/com.bridato.syncdrive.android.ui.p2p.activities."
				+ "MctContentRetrievingAbstractActivity", false,
				MctContentRetrievingAbstractActivity.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void attach(Linker linker) {
		connectivityStateBinding = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive."
				+ "android.model.util.listeners.ConnectivityState",
				MctContentRetrievingAbstractActivity.class,
				getClass().getClassLoader());
		// The trailing false and true are this overload's mustHaveInjections and library flags, so
		// the superclass is allowed to have no injectable members.
		activityBinding = (Binding<MctAbstractStartupActivity>) linker.requestBinding("members/com.bridato.syncdrive.android."
				+ "ui.p2p.activities.MctAbstractStartupActivity",
				MctContentRetrievingAbstractActivity.class, getClass()
						.getClassLoader(), false, true);
	}

	@Override
	public final void injectMembers(MctContentRetrievingAbstractActivity mctContentRetrievingAbstractActivity) {
		mctContentRetrievingAbstractActivity.mConnectivityState = connectivityStateBinding.get();
		activityBinding.injectMembers(mctContentRetrievingAbstractActivity);
	}

	@Override
	public final void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(connectivityStateBinding);
		injectMembersBindings.add(activityBinding);
	}

}
