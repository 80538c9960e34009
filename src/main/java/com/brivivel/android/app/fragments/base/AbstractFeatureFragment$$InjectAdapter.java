/*
 * Resolves and applies the dependencies of AbstractFeatureFragment for the dagger object graph.
 * attach looks up one binding per injected field by its key, and getDependencies reports all of
 * them as members-injection needs. injectMembers copies each binding's value into the fragment's
 * field, then hands the object to SearchableFragment's members binding. attach must run before
 * injectMembers, or the bindings are still null.
 */
package com.brivivel.android.app.fragments.base;

import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractFeatureFragment$$InjectAdapter extends Binding<AbstractFeatureFragment> implements MembersInjector<AbstractFeatureFragment> {
  private Binding<HoustonProvider> mHoustonProvider;
  private Binding<String> mAppStageId;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<SearchableFragment> supertype;

  public AbstractFeatureFragment$$InjectAdapter() {
    super(null, "members/com.brivivel.android.app.fragments.base.AbstractFeatureFragment", false, AbstractFeatureFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mHoustonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", AbstractFeatureFragment.class, getClass().getClassLoader());
    // The key carries the AppStageId qualifier, which keeps this String apart from any other
    // String binding.
    mAppStageId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", AbstractFeatureFragment.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", AbstractFeatureFragment.class, getClass().getClassLoader());
    supertype = (Binding<SearchableFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.SearchableFragment", AbstractFeatureFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mAppStageId);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(AbstractFeatureFragment object) {
    object.mHoustonProvider = mHoustonProvider.get();
    object.mAppStageId = mAppStageId.get();
    object.mHelperRepository = mHelperRepository.get();
    // Delegating last lets SearchableFragment's binding fill the fields declared above this class
    // as well.
    supertype.injectMembers(object);
  }

}
