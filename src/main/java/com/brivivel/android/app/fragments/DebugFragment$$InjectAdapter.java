/*
 * Dagger binding that builds and injects DebugFragment. attach asks the linker for bindings of the
 * three injected fields and for the members binding of BaseAppFragment. get() creates a fragment
 * with the no-arg constructor and injects it. injectMembers sets the fields and then hands the
 * object to the supertype binding for inherited members. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rest.RestClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 */
public final class DebugFragment$$InjectAdapter extends Binding<DebugFragment>
    implements Provider<DebugFragment>, MembersInjector<DebugFragment> {
  private Binding<HoustonProvider> mHoustonProvider;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<RestClient> mRestClient;
  private Binding<BaseAppFragment> supertype;

  public DebugFragment$$InjectAdapter() {
    // Registers the class under both its provider key and its members key, marked as not a
    // singleton.
    super("com.brivivel.android.app.fragments.DebugFragment", "members/com.brivivel.android.app.fragments.DebugFragment", false, DebugFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mHoustonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", DebugFragment.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", DebugFragment.class, getClass().getClassLoader());
    mRestClient = (Binding<RestClient>) linker.requestBinding("com.brivivel.android.app.rest.RestClient", DebugFragment.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so only inherited field injection is linked;
    // no BaseAppFragment instance is constructed.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", DebugFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a members-injection dependency, since construction itself needs nothing.
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mRestClient);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DebugFragment get() {
    DebugFragment result = new DebugFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DebugFragment object) {
    // Writes the fields directly, which requires them to be non-private in DebugFragment.
    object.mHoustonProvider = mHoustonProvider.get();
    object.mSocialProvider = mSocialProvider.get();
    object.mRestClient = mRestClient.get();
    supertype.injectMembers(object);
  }

}
