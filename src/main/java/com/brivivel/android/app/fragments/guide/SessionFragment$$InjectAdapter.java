/*
 * Lets Dagger build and fill a SessionFragment. attach looks up bindings for the stage-id string,
 * the helper repository and the BaseAppFragment members, and getDependencies reports them to the
 * graph. get and injectMembers then copy their values into the fragment. attach must run first,
 * because the three binding fields stay null until it does.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.repository.HelperRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SessionFragment$$InjectAdapter extends Binding<SessionFragment> implements Provider<SessionFragment>, MembersInjector<SessionFragment> {
  private Binding<String> mAppStageId;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<BaseAppFragment> supertype;

  public SessionFragment$$InjectAdapter() {
    // The first key names the fragment as a provided type and the second names its members
    // injection; false marks the binding as not a singleton.
    super("com.brivivel.android.app.fragments.guide.SessionFragment", "members/com.brivivel.android.app.fragments.guide.SessionFragment", false, SessionFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key carries the AppStageId qualifier, so only a String bound under that annotation
    // matches, not any plain String.
    mAppStageId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", SessionFragment.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", SessionFragment.class, getClass().getClassLoader());
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", SessionFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed as members-injection dependencies, since none is needed by a
    // constructor.
    injectMembersBindings.add(mAppStageId);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SessionFragment get() {
    SessionFragment result = new SessionFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SessionFragment object) {
    object.mAppStageId = mAppStageId.get();
    object.mHelperRepository = mHelperRepository.get();
    // The superclass fields are filled last, after this class's two own fields.
    supertype.injectMembers(object);
  }

}
