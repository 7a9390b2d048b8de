/*
 * Injects dependencies into existing AbstractSelectDynamicContentActivity instances through the
 * Dagger Binding API. attach must run first: it asks the Linker for bindings of three injected
 * types and for the members binding of MctContentRetrievingAbstractActivity. injectMembers then
 * copies each provided value into the activity's fields and lets the parent binding inject the
 * inherited members. getDependencies reports all four bindings so the graph can link them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractSelectDynamicContentActivity$$InjectAdapter extends Binding<AbstractSelectDynamicContentActivity>
{
    private Binding<DefaultMessagingAppUtils> defaultMessagingAppUtilsBinding; 
    private Binding<DebugProperties> debugPropertiesBinding;
    private Binding<ToastFactory> toastFactoryBinding;
    
    /**
     * Members binding of the parent class, used to inject fields declared higher in the hierarchy
     * rather than to provide an instance.
     */
    private Binding<MctContentRetrievingAbstractActivity> mctContentRetrievingActivityBinding;
	
    /**
     * A null provide key means this binding cannot create activities, only inject into existing
     * ones; false marks it as not a singleton.
     */
    public AbstractSelectDynamicContentActivity$$InjectAdapter() {
     super(null,
           "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity", false,
           AbstractSelectDynamicContentActivity.class);
    }

    @Override
    public final void attach(Linker linker) {
    	defaultMessagingAppUtilsBinding = (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
    	debugPropertiesBinding = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
    	toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactory", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
    	// The members/ prefix asks for the parent's field injector instead of a provider of that
    	// type.
    	mctContentRetrievingActivityBinding = (Binding<MctContentRetrievingAbstractActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity", AbstractSelectDynamicContentActivity.class,
                                     getClass().getClassLoader(), false, true);
    	
    }

    @Override
    public final void injectMembers(AbstractSelectDynamicContentActivity object) {
    	// Each get() here needs attach to have run, or the binding fields are still null.
    	object.mDefaultMessagingAppUtils = defaultMessagingAppUtilsBinding.get();
    	object.mDebugProperties = debugPropertiesBinding.get();
    	object.mToastFactory = toastFactoryBinding.get();
    	mctContentRetrievingActivityBinding.injectMembers(object);
    }

    /**
     * All four go into the members-injection set and none into getBindings, since nothing is
     * constructed here.
     */
    @Override
    public final void getDependencies(Set getBindings,
                                Set injectMembersBindings) {
    	injectMembersBindings.add(defaultMessagingAppUtilsBinding);
    	injectMembersBindings.add(debugPropertiesBinding);
    	injectMembersBindings.add(toastFactoryBinding);
    	injectMembersBindings.add(mctContentRetrievingActivityBinding);
    }
}
