/*
 * Dagger binding that builds NabManager through its injecting constructor. The linker calls attach
 * first to resolve the six dependency bindings by key, getDependencies then reports them for graph
 * checks, and get reads each one and passes them in constructor order, so get relies on attach
 * having run.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.api.NabExternalBattery;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link NabManager}
 */
public final class NabManager$$InjectAdapter extends Binding
{
	
	/**
	 * Each field holds the resolved binding for one constructor argument; all stay null until
	 * attach runs.
	 */
	private Binding<NabServiceFactory> serviceFactory;          
    private Binding<Context> context;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<Log> log;
    private Binding<NabExternalBattery> nabExternalBattery;
    private Binding<INabParameter> nabParameter;

	public NabManager$$InjectAdapter()
	{
		// Arguments are the provide key, the members-injection key, the singleton flag set to
		// true, and NabManager as the class that requires these bindings.
		super("com.minonia.syncdrive.android.nab.NabManager", "members/com.minonia.syncdrive.android.nab.NabManager", true, NabManager.class);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void attach(Linker linker)
	{
		// Each key must match the fully qualified type name that a module binds, or linking fails;
		// NabManager.class is named as the requester in error reports.
		context = (Binding<Context>) linker.requestBinding("android.content.Context", NabManager.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", NabManager.class, getClass().getClassLoader());
        serviceFactory = (Binding<NabServiceFactory>) linker.requestBinding(
			"com.minonia.syncdrive.android.nab.NabServiceFactory", 
			NabManager.class,
            getClass().getClassLoader());
        authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.minonia.auth.AuthenticationManager", NabManager.class, getClass().getClassLoader());
        nabExternalBattery = (Binding<NabExternalBattery>) linker.requestBinding("com.minonia.syncdrive.android.nab.api.NabExternalBattery", NabManager.class, getClass().getClassLoader());
        nabParameter = (Binding<INabParameter>) linker.requestBinding("com.minonia.syncdrive.android.nab.INabParameter", NabManager.class, getClass().getClassLoader());
    }

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getDependencies(Set injectMembersBindings, Set injectMembers)
	{
		// All six go into the first set; the second stays empty because NabManager has no injected
		// fields or methods.
		injectMembersBindings.add(context);
        injectMembersBindings.add(log);
        injectMembersBindings.add(serviceFactory);
        injectMembersBindings.add(authenticationManager);
        injectMembersBindings.add(nabExternalBattery);
        injectMembersBindings.add(nabParameter);
    }

	@Override
	public Object get()
	{
        // Argument order must match the NabManager constructor: context, log, factory,
        // authentication manager, external battery, parameter.
        NabManager nabManager = new NabManager(context.get(), log.get(), serviceFactory.get(), authenticationManager.get(), nabExternalBattery.get(), nabParameter.get());
		return nabManager;
	}

}
