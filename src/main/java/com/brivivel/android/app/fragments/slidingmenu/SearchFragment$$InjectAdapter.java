package com.brivivel.android.app.fragments.slidingmenu;

import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.  In this case, the object
 * whose dependencies are being "injected" is of type {@link SearchFragment},
 * and the dependencies include a {@code ReactiveDataFacade} and
 * a {@code String} annotated with {@code @AppStageId}.
 */
public final class SearchFragment$$InjectAdapter extends Binding<SearchFragment>
        implements Provider<SearchFragment>, MembersInjector<SearchFragment> {
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<String> mAppStageId;
  private Binding<SearchableFragment> supertype;

  public SearchFragment$$InjectAdapter() {
    // The third argument is false, so it is not a singleton and each get() builds a new fragment.
    // The key strings must match those used by the modules exactly.
    super("com.brivivel.android.app.fragments.slidingmenu.SearchFragment", "members/com.brivivel.android.app.fragments.slidingmenu.SearchFragment", false, SearchFragment.class);
  }

  //
  // tell dagger to resolve bindings
  //
  @Override
  public void attach(Linker linker) {
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding(
      "com.brivivel.android.app.providers.ReactiveDataFacade",
      SearchFragment.class, getClass().getClassLoader());
    // The qualifier annotation is part of the key, so only a String bound with AppStageId
    // satisfies it.
    mAppStageId = (Binding<String>) linker.requestBinding(
      "@com.brivivel.android.app.annotations.AppStageId()/java.lang.String",
      SearchFragment.class, getClass().getClassLoader());
    // Requested so that fields declared in SearchableFragment are injected too. The trailing flags
    // let the supertype have no injectable fields of its own.
    supertype = (Binding<SearchableFragment>) linker.requestBinding(
      "members/com.brivivel.android.app.fragments.base.SearchableFragment",
      SearchFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections; the constructor takes none, so getBindings stays
    // empty.
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mAppStageId);
    injectMembersBindings.add(supertype);
  }

  //
  // This is how Dagger instantiates one.
  //
  @Override
  public SearchFragment get() {
    SearchFragment result = new SearchFragment();
    injectMembers(result);
    return result;
  }

  //
  // This is how Dagger injects the fields.
  //
  @Override
  public void injectMembers(SearchFragment object) {
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mAppStageId = mAppStageId.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
