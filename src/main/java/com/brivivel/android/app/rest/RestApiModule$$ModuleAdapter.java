/*
 * Registers with Dagger 1 one provider for RestClient and one for RssClient, each keyed by its
 * fully qualified type name. During linking, each adapter's attach asks the linker for the
 * bindings it needs by key, and getDependencies reports them for graph validation. get then calls
 * the matching module method with their current values. attach must run before get, since the
 * dependency fields stay null until then.
 */
package com.brivivel.android.app.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Contributes the bindings of the {@code @Provides} methods of {@link RestApiModule}.
 */
public final class RestApiModule$$ModuleAdapter extends ModuleAdapter<RestApiModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public RestApiModule$$ModuleAdapter() {
    // The flags mirror the module annotation: not overriding, not complete, library.
    super(RestApiModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public RestApiModule newModule() {
    return new RestApiModule();
  }

  @Override public void getBindings(BindingsGroup map, RestApiModule module) {
    // Both adapters share the one module instance passed in, so the provider methods run on that
    // object.
    map.contributeProvidesBinding("com.brivivel.android.app.rest.RestClient", new ProvideClientProvidesAdapter(module));
    map.contributeProvidesBinding("com.brivivel.android.app.rest.RssClient", new ProvideRssClientProvidesAdapter(module));
  }

  /** A {@code Provides} method binding. */
  public static final class ProvideRssClientProvidesAdapter extends ProvidesBinding<RssClient>
      implements Provider<RssClient> {
    private final RestApiModule module;
    private Binding<ObjectMapper> objectMapper;

    public ProvideRssClientProvidesAdapter(RestApiModule module) {
      // The true argument marks the binding as a singleton, matching @Singleton on
      // provideRssClient.
      super("com.brivivel.android.app.rest.RssClient", true, "com.brivivel.android.app.rest.RestApiModule", "provideRssClient");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      objectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", RestApiModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectMapper);
    }

    @Override public RssClient get() {
      return module.provideRssClient(objectMapper.get());
    }
  }

  /** A {@code Provides} method binding. */
  public static final class ProvideClientProvidesAdapter extends ProvidesBinding<RestClient>
      implements Provider<RestClient> {
    private final RestApiModule module;
    private Binding<ObjectMapper> objectMapper;
    private Binding<String> id;

    public ProvideClientProvidesAdapter(RestApiModule module) {
      super("com.brivivel.android.app.rest.RestClient", true, "com.brivivel.android.app.rest.RestApiModule", "provideClient");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      objectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", RestApiModule.class, getClass().getClassLoader());
      // The key carries the AppStageId qualifier, so only a String bound with that qualifier
      // satisfies it.
      id = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", RestApiModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectMapper);
      getBindings.add(id);
    }

    /**
     * Called on each request for RestClient; the singleton flag set in the constructor lets Dagger
     * cache the result.
     */
    @Override public RestClient get() {
      return module.provideClient(objectMapper.get(), id.get());
    }
  }
}
