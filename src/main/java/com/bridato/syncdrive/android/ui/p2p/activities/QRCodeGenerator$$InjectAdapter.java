/*
 * Supplies QRCodeGenerator instances to the Dagger object graph and fills in their injected
 * fields. attach must run before get or injectMembers, because it resolves the three bindings
 * those methods read. get builds the activity with its no-arg constructor and then injects it.
 * injectMembers sets the connectivity-state and hotspot-manager fields directly, then hands the
 * same object to a members-only binding of ContentTransferBaseActivity so the superclass fields
 * are filled too.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<QRCodeGenerator>} implementation which satisfies
 * JIT bindings and performs member-injections.
 */
public final class QRCodeGenerator$$InjectAdapter extends Binding<QRCodeGenerator> {
  private Binding<ConnectivityState> connectivityStateBinding ;
  private Binding<WifiHotSpotManager> hotSpotManagerBinding;

  private Binding<ContentTransferBaseActivity> activityBinding;

  public QRCodeGenerator$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; false means
    // this binding is not a singleton, so each get builds a new activity.
    super("com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", false,
        QRCodeGenerator.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      connectivityStateBinding= (Binding<ConnectivityState>) linker.requestBinding(
          "com.bridato.syncdrive.android.model.util.listeners.ConnectivityState",
          QRCodeGenerator.class, getClass().getClassLoader());
      hotSpotManagerBinding= (Binding<WifiHotSpotManager>) linker.requestBinding(
          "com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager",
          QRCodeGenerator.class, getClass().getClassLoader());
    // The binding is requested by its members key, so it only injects the superclass fields of an
    // existing object and never constructs one.
    activityBinding= (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity",
        QRCodeGenerator.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
      // All three bindings are reported as members-injection dependencies so the graph links them
      // before injectMembers uses them.
      injectMembersBindings.add(connectivityStateBinding);
      injectMembersBindings.add(hotSpotManagerBinding);
    injectMembersBindings.add(activityBinding);
  }
  @Override
  public QRCodeGenerator get() {
    QRCodeGenerator result = new QRCodeGenerator();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(QRCodeGenerator object) {
      object.mConnectivityState = connectivityStateBinding.get();
      object.mHotSpotManager = hotSpotManagerBinding.get();
    activityBinding.injectMembers(object);
  }
}
