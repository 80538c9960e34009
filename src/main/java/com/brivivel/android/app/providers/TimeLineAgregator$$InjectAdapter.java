package com.brivivel.android.app.providers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<T>} implementation which satisfies JIT bindings for dagger.
 */
public final class TimeLineAgregator$$InjectAdapter extends Binding<TimeLineAgregator>
        implements Provider<TimeLineAgregator>, MembersInjector<TimeLineAgregator> {
  /**
   * Bindings are null until attach runs; get and injectMembers must only be called after linking.
   */
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<TimeLineCustomItemsProvider> mCustomItemsProvider;

  public TimeLineAgregator$$InjectAdapter() {
    // The false argument marks the binding as not singleton, so each get creates a new instance.
    super("com.brivivel.android.app.providers.TimeLineAgregator", "members/com.brivivel.android.app.providers.TimeLineAgregator", false, TimeLineAgregator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Dependencies are requested by fully qualified key string, so renaming or moving these
    // classes requires the keys to match.
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", TimeLineAgregator.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", TimeLineAgregator.class, getClass().getClassLoader());
    mCustomItemsProvider = (Binding<TimeLineCustomItemsProvider>) linker.requestBinding("com.brivivel.android.app.providers.TimeLineCustomItemsProvider", TimeLineAgregator.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies of direct injections and to get
   * complete dependency graph of injectable elements.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field injections, so they go to the members set and none to the constructor
    // set.
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mCustomItemsProvider);
  }

  /**
   * Returns an instance of the parameterized type. The returned instance
   * will have had its {@code members/} injected before it is returned.
   */
  @Override
  public TimeLineAgregator get() {
    // The no-argument constructor is used and fields are filled afterwards, so they are null
    // during construction.
    TimeLineAgregator result = new TimeLineAgregator();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields in the
   * given instance.
   */
  @Override
  public void injectMembers(TimeLineAgregator object) {
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mSocialProvider = mSocialProvider.get();
    object.mCustomItemsProvider = mCustomItemsProvider.get();
  }
}
