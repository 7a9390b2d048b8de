package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

import java.util.List;
import java.util.Map;

public abstract class BAbstractServiceComponent implements IServiceComponent
{	
	public static final String API_LAUNCHER_CLASS = "ApiLauncherClass";
	
	IServiceManager _serviceManager = null;
	
	public String _apiLauncherClass = null;

	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjectsList)
	{
		// Must be set before initProviderAuthorities, because getContext reads it and returns null
		// while it is unset.
		_serviceManager = serviceManager;
		BAbstractDatabaseComponent.initProviderAuthorities(getContext());
		
		// Get the api launcher class name.
		if (parameters != null)
			_apiLauncherClass = parameters.get(API_LAUNCHER_CLASS);
	}

	@Override
	public void onStart(Bundle parameters) {
		// By default do nothing
	}

	/**
	 * Components are treated as started unless a subclass says otherwise.
	 */
	@Override
	public boolean isStarted() {
		// By default return always true.
		return true;
	}

	@Override
	public Object onBind(Intent intent) {
		// By default not binder.
		return null;
	}
	
	@Override
	public ShareObject getShareObject()
	{
		// By default, not share object.
		return null;
	}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() 
	{
		// By default, no database
		return null;
	}

	@Override
	public void onNewCommand(Intent intent) {
		// By default, do nothing.
	}
	
	/**
	 * Get the name of the class used to launch the service.
	 * 
	 * @return the name of the class used to launch the service.
	 */
	@Override
	public String getApiLauncherClass()
	{
		return _apiLauncherClass;
	}
	
	protected void onActionEnd()
	{
		// Does nothing before onCreate has stored the service manager.
		if (_serviceManager != null)
			_serviceManager.onEndActionComponent(this);
	}
	
	protected Context getContext()
	{
		return (_serviceManager != null ? _serviceManager.getContext() : null);
	}
}
