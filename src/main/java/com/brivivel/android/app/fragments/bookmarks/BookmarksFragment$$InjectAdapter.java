/*
 * Lets Dagger build and fill a BookmarksFragment: attach looks up one binding per injected field
 * plus the members binding of BaseAppFragment, getDependencies reports those same bindings to the
 * graph, and get or injectMembers reads each binding's value into the fragment. attach has to run
 * before get or injectMembers, because until then every binding field is null. The two String
 * fields are told apart only by the qualifier prefix in their keys.
 */
package com.brivivel.android.app.fragments.bookmarks;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BookmarksFragment$$InjectAdapter extends Binding<BookmarksFragment > implements Provider<BookmarksFragment >, MembersInjector<BookmarksFragment > {
  private Binding<String> mAppStageId;
  private Binding<HoustonProvider> mHoustonProvider;
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<String> mEventId;
  private Binding<AppMetadataHelper> mAppMetadataHelper;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<BaseAppFragment> supertype;

  public BookmarksFragment$$InjectAdapter() {
    // The first key is how other bindings ask for a new fragment and the second is how
    // members-only injection of an existing fragment is requested; the false argument means each
    // get builds a new instance rather than reusing one.
    super("com.brivivel.android.app.fragments.bookmarks.BookmarksFragment", "members/com.brivivel.android.app.fragments.bookmarks.BookmarksFragment", false, BookmarksFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mAppStageId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", BookmarksFragment.class, getClass().getClassLoader());
    mHoustonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", BookmarksFragment.class, getClass().getClassLoader());
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", BookmarksFragment.class, getClass().getClassLoader());
    mEventId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.EventId()/java.lang.String", BookmarksFragment.class, getClass().getClassLoader());
    mAppMetadataHelper = (Binding<AppMetadataHelper>) linker.requestBinding("com.brivivel.android.app.utils.AppMetadataHelper", BookmarksFragment.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", BookmarksFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own injected fields are filled
    // through its binding rather than listed here.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", BookmarksFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set because they feed field injection, not
    // constructor arguments; getBindings stays untouched since the fragment is built with its
    // no-argument constructor.
    injectMembersBindings.add(mAppStageId);
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mEventId);
    injectMembersBindings.add(mAppMetadataHelper);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BookmarksFragment  get() {
    BookmarksFragment  result = new BookmarksFragment ();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BookmarksFragment  object) {
    object.mAppStageId = mAppStageId.get();
    object.mHoustonProvider = mHoustonProvider.get();
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mEventId = mEventId.get();
    object.mAppMetadataHelper = mAppMetadataHelper.get();
    object.mHelperRepository = mHelperRepository.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
