/*
 * Lets the dependency-injection graph create and fill an InAppFeedbackCommentsFragment. attach
 * must run first: it asks the Linker for bindings for the four injected services and for the
 * superclass's members. getDependencies reports all five as member dependencies. get and
 * injectMembers then copy each resolved value into the fragment's fields and hand the object to
 * the superclass binding, so calling them before attach would fail on unset bindings.
 */
package com.bridato.syncdrive.android.ui.feedback;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InAppFeedbackCommentsFragment$$InjectAdapter extends Binding<InAppFeedbackCommentsFragment> {
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<DataCollectionWrapper> dataCollectionWrapperBinding;
    private Binding<InstrumentationManager> instrumentationManagerBinding;
    private Binding<UncaughtExceptionHelper> uncaughtExceptionHelperBinding;
    private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

    /**
     * The plain class name is the key for providing new instances, and the "members/" key is the
     * one for injecting existing objects. The false argument marks the binding as not a singleton,
     * so each get builds a new fragment.
     */
    public InAppFeedbackCommentsFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment", false, InAppFeedbackCommentsFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
        dataCollectionWrapperBinding = (Binding<DataCollectionWrapper>) linker.requestBinding("com.minonia.dc.DataCollectionWrapper", InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
        instrumentationManagerBinding = (Binding<InstrumentationManager>) linker.requestBinding("com.minonia.android.instrumentation.InstrumentationManager", InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
        uncaughtExceptionHelperBinding = (Binding<UncaughtExceptionHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper", InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's field injector rather than a provider, so
        // fields declared in AbstractBaseFragment are filled as well.
        abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", InAppFeedbackCommentsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> injectMembers) {
        // All five go into the member set and none into injectables, because the fragment is built
        // with its no-argument constructor and needs nothing for construction.
        injectMembers.add(preferencesEndPointBinding);
        injectMembers.add(dataCollectionWrapperBinding);
        injectMembers.add(instrumentationManagerBinding);
        injectMembers.add(uncaughtExceptionHelperBinding);
        injectMembers.add(abstractBaseFragmentBinding);
    }

    @Override
    public void injectMembers(InAppFeedbackCommentsFragment object) {
        injectFields(object);
    }

    @Override
    public InAppFeedbackCommentsFragment get() {
        InAppFeedbackCommentsFragment result = new InAppFeedbackCommentsFragment();
        injectFields(result);
        return result;
    }

    /**
     * This class's fields are set first, then the superclass binding fills its own. Both get and
     * injectMembers go through here, so the two paths inject the same way.
     */
    private void injectFields(InAppFeedbackCommentsFragment object) {
        object.mPreferencesEndPoint = preferencesEndPointBinding.get();
        object.mDataCollectionWrapper = dataCollectionWrapperBinding.get();
        object.mInstrumentationManager = instrumentationManagerBinding.get();
        object.mUncaughtExceptionHelper = uncaughtExceptionHelperBinding.get();
        abstractBaseFragmentBinding.injectMembers(object);
    }
}
