/*
 * Dagger adapter that fills the four injected fields of BaseLoginFragment and then passes the same
 * object to the members binding of BaseAppFragment. The Linker first calls attach to resolve each
 * dependency by its string key. getDependencies then reports those bindings to the graph, and
 * injectMembers copies their values into the fragment. The fields stay null until attach has run,
 * so injectMembers depends on that order.
 */
package com.brivivel.android.app.fragments.base;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BaseLoginFragment>} implementation which satisfies Dagger's required interface for
 * JIT bindings in addition to implementing {@code MembersInjector<BaseLoginFragment>} to direct
 * the Objectgraph to our laid out dependencies.
 */
public final class BaseLoginFragment$$InjectAdapter extends Binding<BaseLoginFragment> implements MembersInjector<BaseLoginFragment> {

    private Binding<SocialProvider> mSocialProvider;
    private Binding<ReactiveDataFacade> mReactiveDataFacade;
    private Binding<ObjectMapper> mMapper;
    private Binding<KeenHelper> mKeenHelper;
    private Binding<BaseAppFragment> supertype;

    public BaseLoginFragment$$InjectAdapter() {
        // Passing null as the provide key and a "members/" key makes this a members-only binding
        // that the graph cannot construct. The false flag marks it as not a singleton.
        super(null, "members/com.brivivel.android.app.fragments.base.BaseLoginFragment", false,
                BaseLoginFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", BaseLoginFragment.class, getClass().getClassLoader());
        mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", BaseLoginFragment.class, getClass().getClassLoader());
        mMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", BaseLoginFragment.class, getClass().getClassLoader());
        mKeenHelper = (Binding<KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", BaseLoginFragment.class, getClass().getClassLoader());
        // Unlike the field keys, this uses the "members/" key of the superclass, so it asks for
        // BaseAppFragment's field injector rather than an instance. The extra flags loosen the
        // lookup rules for that superclass binding.
        supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", BaseLoginFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into injectMembersBindings and none into getBindings, because they
        // are used only for field injection and never to build a new fragment.
        injectMembersBindings.add(mSocialProvider);
        injectMembersBindings.add(mReactiveDataFacade);
        injectMembersBindings.add(mMapper);
        injectMembersBindings.add(mKeenHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BaseLoginFragment object) {
        object.mSocialProvider = mSocialProvider.get();
        object.mReactiveDataFacade = mReactiveDataFacade.get();
        object.mMapper = mMapper.get();
        object.mKeenHelper = mKeenHelper.get();
        // The superclass is injected after this class's own fields, so inherited injected fields
        // are filled as well.
        supertype.injectMembers(object);
    }

}
