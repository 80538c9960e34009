package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ReactiveDataFacade>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link com.brivivel.android.app.providers.ReactiveDataFacade#ReactiveDataFacade(com.brivivel.android.app.providers.SocialProvider, com.brivivel.android.app.providers.HoustonProvider, com.fasterxml.jackson.databind.ObjectMapper, com.brivivel.android.app.providers.ReactivePersistanceEngine, com.brivivel.android.app.providers.ItemStreamerProvider, com.brivivel.android.app.persistance.BriefcaseHelper)}</li>
 * <li>Injecting fields annotated with {@literal @}{@link javax.inject.Inject}.</li>
 * <li>Providing the fully-injected instances to be used by applications.</li>
 * </ul>
 */
public final class ReactiveDataFacade$$InjectAdapter extends Binding<ReactiveDataFacade> implements Provider<ReactiveDataFacade>, MembersInjector<ReactiveDataFacade> {
  /**
   * One binding per constructor argument plus one for the injected field; they are filled in
   * attach() before get() is used.
   */
  private Binding<SocialProvider> socialProvider;
  private Binding<HoustonProvider> houstonProvider;
  private Binding<ObjectMapper> mapper;
  private Binding<ReactivePersistanceEngine> reactivePersistanceEngine;
  private Binding<ItemStreamerProvider> itemStreamerProvider;
  private Binding<BriefcaseHelper> briefcaseHelper;
  private Binding<SharedPreferences> mGlobalPrefs;

  public ReactiveDataFacade$$InjectAdapter() {
    // The provide key and the members key both name ReactiveDataFacade. The true flag matches the
    // class being a singleton.
    super("com.brivivel.android.app.providers.ReactiveDataFacade", "members/com.brivivel.android.app.providers.ReactiveDataFacade", true, ReactiveDataFacade.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    socialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", ReactiveDataFacade.class, getClass().getClassLoader());
    houstonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", ReactiveDataFacade.class, getClass().getClassLoader());
    mapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", ReactiveDataFacade.class, getClass().getClassLoader());
    reactivePersistanceEngine = (Binding<ReactivePersistanceEngine>) linker.requestBinding("com.brivivel.android.app.providers.ReactivePersistanceEngine", ReactiveDataFacade.class, getClass().getClassLoader());
    itemStreamerProvider = (Binding<ItemStreamerProvider>) linker.requestBinding("com.brivivel.android.app.providers.ItemStreamerProvider", ReactiveDataFacade.class, getClass().getClassLoader());
    briefcaseHelper = (Binding<BriefcaseHelper>) linker.requestBinding("com.brivivel.android.app.persistance.BriefcaseHelper", ReactiveDataFacade.class, getClass().getClassLoader());
    // The key carries the ForApplication qualifier, so it resolves to the application-wide
    // preferences, not the unqualified binding.
    mGlobalPrefs = (Binding<SharedPreferences>) linker.requestBinding("@com.brivivel.android.app.annotations.ForApplication()/android.content.SharedPreferences", ReactiveDataFacade.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather bindings/providers that are required to inject
   * a {@link ReactiveDataFacade} instance.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are listed as get-bindings; the preferences field is needed only for
    // member injection.
    getBindings.add(socialProvider);
    getBindings.add(houstonProvider);
    getBindings.add(mapper);
    getBindings.add(reactivePersistanceEngine);
    getBindings.add(itemStreamerProvider);
    getBindings.add(briefcaseHelper);
    injectMembersBindings.add(mGlobalPrefs);
  }

  /**
   * Returns a fully-injected instance of {@link ReactiveDataFacade}.
   */
  @Override public ReactiveDataFacade get() {
    // The constructor registers engine items using the injected collaborators, while mGlobalPrefs
    // is set only afterwards. It is therefore null during construction and available only once
    // injectMembers has run.
    ReactiveDataFacade result = new ReactiveDataFacade(socialProvider.get(), houstonProvider.get(), mapper.get(), reactivePersistanceEngine.get(), itemStreamerProvider.get(), briefcaseHelper.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@link javax.inject.Inject} annotated fields
   * and methods in the provided instance. This method does not inject inherited members.
   *
   */
  @Override public void injectMembers(ReactiveDataFacade object) {
    object.mGlobalPrefs = mGlobalPrefs.get();
  }
}
