/*
 * Supplies SessionsInSpeakerFragment instances and fills their injected fields through Dagger's
 * runtime binding graph. attach must run first: it asks the Linker for the HelperRepository
 * binding, the AppStageId-qualified String binding and the members binding of BaseAppFragment, and
 * get and injectMembers then read from those three bindings. getDependencies reports all three as
 * members-injection dependencies, so the graph can link and check them before injection.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.repository.HelperRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<SessionsInSpeakerFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Linking to dependent bindings.
 * </ul>
 */
public final class SessionsInSpeakerFragment$$InjectAdapter extends Binding<SessionsInSpeakerFragment> implements Provider<SessionsInSpeakerFragment>, MembersInjector<SessionsInSpeakerFragment> {
  private Binding<HelperRepository> mHelperRepository;
  private Binding<String> appStageId;
  private Binding<com.brivivel.android.app.fragments.base.BaseAppFragment> supertype;

  public SessionsInSpeakerFragment$$InjectAdapter() {
    // The first key is the provided type, the second the members-injection key, and false marks
    // the binding as not a singleton, so each get call builds a new fragment.
    super("com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment", "members/com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment", false, SessionsInSpeakerFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", SessionsInSpeakerFragment.class, getClass().getClassLoader());
    appStageId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.AppStageId()/java.lang.String", SessionsInSpeakerFragment.class, getClass().getClassLoader());
    // The trailing false and true request the superclass members binding without demanding that
    // BaseAppFragment have injectable fields of its own.
    supertype = (Binding<com.brivivel.android.app.fragments.base.BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", SessionsInSpeakerFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(appStageId);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SessionsInSpeakerFragment get() {
    // Built through the no-argument constructor, so the speaker id that newInstance puts in the
    // arguments is not set on instances made here.
    SessionsInSpeakerFragment result = new SessionsInSpeakerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SessionsInSpeakerFragment object) {
    object.mHelperRepository = mHelperRepository.get();
    object.appStageId = appStageId.get();
    // Superclass fields are filled after this class's own, by handing the same object to the
    // BaseAppFragment members binding.
    supertype.injectMembers(object);
  }

}
