/*
 * Wires BaseAppActivity into a Dagger object graph. attach must run first: it asks the linker for
 * one binding for each injected field, keyed by type and qualifier, plus the members binding of
 * BaseActivity. getDependencies reports these bindings, and injectMembers fills the activity's own
 * fields from them before the BaseActivity binding injects the inherited ones; get does the same
 * for a new instance.
 */
package com.brivivel.android.app.activities.base;

import android.content.SharedPreferences;

import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BaseAppActivity$$InjectAdapter extends Binding<BaseAppActivity> implements Provider<BaseAppActivity>, MembersInjector<BaseAppActivity> {
  private Binding<HoustonProvider> mHoustonProvider;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<String> mAppStageID;
  private Binding<SharedPreferences> mAppSharedPreferences;
  private Binding<SharedPreferences> mEventSharedPreferences;
  private Binding<AppMetadataHelper> mAppMetadataHelper;
  private Binding<BaseActivity> supertype;

  public BaseAppActivity$$InjectAdapter() {
    // Registers the class name as the key for providing an instance and the "members/" key for
    // injecting into an existing one.
    super("com.brivivel.android.app.activities.base.BaseAppActivity", "members/com.brivivel.android.app.activities.base.BaseAppActivity", false, BaseAppActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mHoustonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", BaseAppActivity.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", BaseAppActivity.class, getClass().getClassLoader());
    // A qualified key puts the qualifier annotation before the type, so only the String bound with
    // AppStageId matches here.
    mAppStageID = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", BaseAppActivity.class, getClass().getClassLoader());
    mAppSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("@com.brivivel.android.app.annotations.ForApplication()/android.content.SharedPreferences", BaseAppActivity.class, getClass().getClassLoader());
    // This is the plain SharedPreferences key, separate from the ForApplication-qualified key
    // above, so the two fields can receive different preference files.
    mEventSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", BaseAppActivity.class, getClass().getClassLoader());
    mAppMetadataHelper = (Binding<AppMetadataHelper>) linker.requestBinding("com.brivivel.android.app.utils.AppMetadataHelper", BaseAppActivity.class, getClass().getClassLoader());
    // The "members/" key gives the injector for fields declared in BaseActivity, such as
    // mKeenHelper, not a way to build a BaseActivity.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.brivivel.android.app.activities.base.BaseActivity", BaseAppActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings count as members dependencies; getBindings stays untouched.
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(mAppStageID);
    injectMembersBindings.add(mAppSharedPreferences);
    injectMembersBindings.add(mEventSharedPreferences);
    injectMembersBindings.add(mAppMetadataHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BaseAppActivity get() {
    BaseAppActivity result = new BaseAppActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BaseAppActivity object) {
    // This class's fields are set first; the supertype call then fills the fields declared in
    // BaseActivity.
    object.mHoustonProvider = mHoustonProvider.get();
    object.mHelperRepository = mHelperRepository.get();
    object.mAppStageID = mAppStageID.get();
    object.mAppSharedPreferences = mAppSharedPreferences.get();
    object.mEventSharedPreferences = mEventSharedPreferences.get();
    object.mAppMetadataHelper = mAppMetadataHelper.get();
    supertype.injectMembers(object);
  }

}
