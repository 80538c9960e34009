/*
 * Dagger 1 binding that builds the singleton SocialProvider. attach asks the linker for eight
 * bindings by key. Three of them feed the constructor and five are written into fields afterwards.
 * get() constructs the object and then calls injectMembers on it, so attach must have run first or
 * every binding field is still null.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialProvider$$InjectAdapter extends Binding<SocialProvider> implements Provider<SocialProvider>, MembersInjector<SocialProvider> {
  private Binding<String> appIdBinding;
  private Binding<RpcApiClient> rpcApiClientBinding;
  private Binding<SharedPreferences> sharedPreferencesBinding;
  private Binding<String> apiKeyBinding;
  private Binding<String> eventIdBinding;
  private Binding<ObjectMapper> mapperBinding;
  private Binding<KeenHelper> keenHelperBinding;
  private Binding<Context> contextBinding;

  public SocialProvider$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true to mark the binding as a
    // singleton, and the class that requires it.
    super("com.brivivel.android.app.providers.SocialProvider", "members/com.brivivel.android.app.providers.SocialProvider", true, SocialProvider.class);
  }

  @Override
  public void attach(Linker linker) {
    // The three String dependencies share a type, so they are told apart only by the qualifier
    // prefix in the key ("@...AppId()/", "@...ApiKey()/" and "@...EventKey()/"); a wrong qualifier
    // here would inject the wrong string.
    appIdBinding = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppId()/java.lang.String", SocialProvider.class, getClass().getClassLoader());
    rpcApiClientBinding = (Binding<RpcApiClient>) linker.requestBinding("com.brivivel.android.app.rpc.RpcApiClient", SocialProvider.class, getClass().getClassLoader());
    sharedPreferencesBinding = (Binding<SharedPreferences>) linker.requestBinding("@com.brivivel.android.app.annotations.ForApplication()/android.content.SharedPreferences", SocialProvider.class, getClass().getClassLoader());
    apiKeyBinding = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.ApiKey()/java.lang.String", SocialProvider.class, getClass().getClassLoader());
    eventIdBinding = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.EventKey()/java.lang.String", SocialProvider.class, getClass().getClassLoader());
    mapperBinding = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SocialProvider.class, getClass().getClassLoader());
    keenHelperBinding = (Binding<KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", SocialProvider.class, getClass().getClassLoader());
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", SocialProvider.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(appIdBinding);
    getBindings.add(rpcApiClientBinding);
    getBindings.add(sharedPreferencesBinding);
    injectMembersBindings.add(apiKeyBinding);
    injectMembersBindings.add(eventIdBinding);
    injectMembersBindings.add(mapperBinding);
    injectMembersBindings.add(keenHelperBinding);
    injectMembersBindings.add(contextBinding);
  }

  @Override
  public SocialProvider get() {
    // The argument order must match the SocialProvider constructor: app id, RPC client, shared
    // preferences.
    SocialProvider result = new SocialProvider(appIdBinding.get(), rpcApiClientBinding.get(), sharedPreferencesBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SocialProvider object) {
    // These fields are written only after the constructor has returned, so SocialProvider's
    // constructor must not read any of them.
    object.mApiKey = apiKeyBinding.get();
    object.mEventId = eventIdBinding.get();
    object.mMapper = mapperBinding.get();
    object.mKeenHelper = keenHelperBinding.get();
    object.mContext = contextBinding.get();
  }
}
