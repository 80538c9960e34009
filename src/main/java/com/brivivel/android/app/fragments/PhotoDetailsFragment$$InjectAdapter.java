/*
 * Supplies PhotoDetailsFragment objects to the Dagger object graph and fills their injected
 * fields. attach looks up bindings by key for KeenHelper, SocialProvider and the BaseAppFragment
 * members, and getDependencies reports them to the graph. get and injectMembers then read those
 * bindings to set the fragment's fields and pass the same object on to the supertype binding.
 * attach must run before get or injectMembers, because the three binding fields stay null until it
 * does.
 */
package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.providers.SocialProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PhotoDetailsFragment$$InjectAdapter extends Binding<PhotoDetailsFragment> implements Provider<PhotoDetailsFragment>, MembersInjector<PhotoDetailsFragment> {
  private Binding<KeenHelper> mKeenHelper;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<BaseAppFragment> supertypeBinding;

  public PhotoDetailsFragment$$InjectAdapter() {
    // The first key is for providing the type and the second, with the members/ prefix, is for
    // field injection only; false means a new fragment is built on each get.
    super("com.brivivel.android.app.fragments.PhotoDetailsFragment", "members/com.brivivel.android.app.fragments.PhotoDetailsFragment", false, PhotoDetailsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mKeenHelper = (Binding<KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", PhotoDetailsFragment.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", PhotoDetailsFragment.class, getClass().getClassLoader());
    // The members/ key asks only for the supertype's field injection, not for a way to construct a
    // BaseAppFragment.
    supertypeBinding = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", PhotoDetailsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set and none into getBindings, because
    // construction is a plain no-argument constructor and the bindings are needed only for fields.
    injectMembersBindings.add(mKeenHelper);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public PhotoDetailsFragment get() {
    PhotoDetailsFragment result = new PhotoDetailsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PhotoDetailsFragment object) {
    object.mKeenHelper = mKeenHelper.get();
    object.mSocialProvider = mSocialProvider.get();
    // The supertype's fields are filled after this class's own two fields.
    supertypeBinding.injectMembers(object);
  }

}
