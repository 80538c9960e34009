package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;
import android.os.Handler;

import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BriefcaseHelper>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class BriefcaseHelper$$InjectAdapter extends Binding<BriefcaseHelper> implements Provider<BriefcaseHelper>, MembersInjector<BriefcaseHelper> {
  private Binding<SharedPreferences> mSharedPreferences;
  private Binding<ObjectMapper> mMapper;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<Handler> commitHandler;

  public BriefcaseHelper$$InjectAdapter() {
    super("com.brivivel.android.app.persistance.BriefcaseHelper", "members/com.brivivel.android.app.persistance.BriefcaseHelper", true, BriefcaseHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key includes the ForApplication qualifier, so it resolves only against an
    // application-qualified SharedPreferences binding.
    mSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("@com.brivivel.android.app.annotations.ForApplication()/android.content.SharedPreferences", BriefcaseHelper.class, getClass().getClassLoader());
    mMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", BriefcaseHelper.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", BriefcaseHelper.class, getClass().getClassLoader());
    commitHandler = (Binding<Handler>) linker.requestBinding("android.os.Handler", BriefcaseHelper.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject members into the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are member-injection dependencies, since BriefcaseHelper is built with its
    // no-argument constructor and then filled in.
    injectMembersBindings.add(mSharedPreferences);
    injectMembersBindings.add(mMapper);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(commitHandler);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<BriefcaseHelper>}.
   */
  @Override
  public BriefcaseHelper get() {
    // Every call creates a new instance; single-instance behaviour depends on the graph honoring
    // the singleton flag passed to the constructor.
    BriefcaseHelper result = new BriefcaseHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<BriefcaseHelper>}.
   */
  @Override
  public void injectMembers(BriefcaseHelper object) {
    // Fields are assigned directly, so they must stay non-private and in the same package.
    object.mSharedPreferences = mSharedPreferences.get();
    object.mMapper = mMapper.get();
    object.mSocialProvider = mSocialProvider.get();
    object.commitHandler = commitHandler.get();
  }

}
