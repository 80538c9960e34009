/*
 * Supplies and fills in PostDetailsFragment instances for Dagger. attach looks up the bindings for
 * SocialProvider, KeenHelper and the members of BaseAppFragment. get builds a fragment with its
 * no-argument constructor and passes it to injectMembers. attach must run before get or
 * injectMembers, because the three binding fields stay null until then. injectMembers sets this
 * class's two fields first and then hands the object to the base class binding for the inherited
 * ones.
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

/**
 * A per-type injector for PostDetailsFragment.
 */
public final class PostDetailsFragment$$InjectAdapter extends Binding<PostDetailsFragment> implements Provider<PostDetailsFragment>, MembersInjector<PostDetailsFragment> {
  private Binding<SocialProvider> mSocialProvider;
  private Binding<KeenHelper> mKeenHelper;
  private Binding<BaseAppFragment> supertype;

  public PostDetailsFragment$$InjectAdapter() {
    // The first key lets the type be provided, and the members/ key lets an existing instance be
    // injected. False marks the binding as not a singleton, so each get call builds a new
    // fragment.
    super("com.brivivel.android.app.fragments.PostDetailsFragment", "members/com.brivivel.android.app.fragments.PostDetailsFragment", false, PostDetailsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", PostDetailsFragment.class, getClass().getClassLoader());
    mKeenHelper = (Binding<KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", PostDetailsFragment.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the base class, not for a way to construct
    // it.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", PostDetailsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather dependencies for a type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the constructor takes no arguments. All three bindings
    // are used only when fields are injected.
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mKeenHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PostDetailsFragment get() {
    PostDetailsFragment result = new PostDetailsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PostDetailsFragment object) {
    object.mSocialProvider = mSocialProvider.get();
    object.mKeenHelper = mKeenHelper.get();
    supertype.injectMembers(object);
  }

}
