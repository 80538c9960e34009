/*
 * Gives each feature screen a pull-to-refresh list and feeds it the feature whose id it was
 * created with. create stores the id and name as arguments, and onCreate reads the id back.
 * onViewCreated subscribes to the application config, so each config emission looks up that id and
 * hands the match to the subclass's bindView. Injection in the base class's onAttach must have set
 * mHoustonProvider before onCreate uses it. Subscriptions go into the base class's lifetime sets,
 * so they end with the fragment or its view.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

import rx.android.observables.AndroidObservable;

/**
 * Base class for any feature fragment.
 */
public abstract class AbstractFeatureFragment<T extends Feature> extends SearchableFragment implements Injectable {

    @Inject
    protected HoustonProvider mHoustonProvider;

    @AppStageId
    @Inject
    protected String mAppStageId;

    @Inject
    protected HelperRepository mHelperRepository;

    protected String featureId;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected @InjectView(R.id.list)
    ListView mListView;

    protected @InjectView(R.id.empty_text)
    TextView mEmptyTextView;

    protected View mContentView;

    public static <T extends Feature, F extends AbstractFeatureFragment<T>> F create(T feature,
                                                                                      Class<F> featureFragmentClass,
                                                                                      Context context) {
        Bundle args = new Bundle();
        args.putString("featureId", feature.id);
        args.putString("title", feature.name);

        // Fragment.instantiate builds the class by reflection with these arguments, so
        // featureFragmentClass needs a public no-argument constructor. The arguments are kept when
        // the system re-creates the fragment.
        return (F) Fragment.instantiate(context, featureFragmentClass.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        featureId = getArguments().getString("featureId");

        // super.onCreate must come first, because it creates the set that unsubscrubeOnDestroy
        // adds to. Errors are only logged, for as long as the fragment lives.
        unsubscrubeOnDestroy(mHoustonProvider.errors().subscribe(AbstractFeatureFragment::logFeatureError));
    }

    private static void logFeatureError(Throwable throwable) {
        Log.e("feature fragment", "checking error handling", throwable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_abstract_feature, container, false);

        // The list layout is added to the swipe layout by hand. ButterKnife runs only afterwards,
        // so mListView and mEmptyTextView are found inside it.
        mContentView = inflater.inflate(R.layout.list, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.addView(mContentView);

        ButterKnife.inject(this, root);

        return root;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString("title");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this::refreshApp);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        // bindFragment ties delivery to this fragment, and the subscription ends in onDestroyView.
        // Calling super first creates the set it is added to.
        unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig()).subscribe(this::onApplicationConfigLoaded));
    }

    private void refreshApp() {
        Log.d("feature_fragment", "refreshing app");
        // Each pull adds one more subscription, and the Booleans from refresh switch the spinner
        // on and off.
        unsubscrubeOnDestroyView(mHoustonProvider.refresh()
                .subscribe(this::showRefreshing));
    }

    private void showRefreshing(Boolean isRefreshing) {
        mSwipeRefreshLayout.setRefreshing(isRefreshing);
    }

    private void onApplicationConfigLoaded(AppStageConfig config) {
        T feature = (T) config.data.getFeatureById(featureId);

        // When the config has no feature under this id, the screen is replaced by the timeline and
        // bindView is skipped.
        if (feature == null) {
            getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
            return;
        }

        getBaseActivity().getSupportActionBar().setTitle(feature.name);
        getBaseActivity().getSupportActionBar().setSubtitle(null);

        bindView(feature);
    }

    protected abstract void bindView(T feature);
}
