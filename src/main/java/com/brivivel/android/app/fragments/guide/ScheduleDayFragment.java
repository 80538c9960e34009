/*
 * Shows one day of a schedule feature as a list of sessions, either all of them or only those in
 * the user's own schedule. A behavior subject acts as a reload trigger. Each value it emits
 * switches to the app config stream. The feature is then looked up on the main thread, and its
 * sessions are filtered, coloured, grouped and wrapped in adapters on the io scheduler. The
 * finished adapter is set on the list back on the main thread. When an adapter reports that
 * bookmarks need invalidating, a new trigger is emitted and the list is rebuilt. Any exception
 * thrown in the chain reaches the error callback, which shows the error state.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class ScheduleDayFragment extends BaseQueryFragment implements Injectable,
								SwipeRefreshLayout.OnRefreshListener,
								BaseBookmarkController.OnBookmarksNeedInvalidateListener {

	/**
	 * Argument key; when true, only sessions the briefcase helper reports as in my schedule are
	 * kept, and when absent it reads as false.
	 */
	public final static String PARAM_IS_MY_SCHEDULE = "ScheduleDayFragment.PARAM_IS_MY_SCHEDULE";

	/**
	 * Seeded with null so the chain runs once as soon as it is subscribed; each later onNext
	 * starts it again.
	 */
	private BehaviorSubject<Object> mDataUpdatesSubject = BehaviorSubject.create((Object)null);

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		// switchMap drops the previous config subscription on every new trigger, so only the
		// latest config stream feeds the rest of the chain; that stream is bound to this fragment
		// with AndroidObservable.bindFragment.
		unsubscrubeOnDestroyView(mDataUpdatesSubject.switchMap(new Func1<Object, Observable<?>>() {
			@Override
			public Observable<?> call(Object any) {
				return AndroidObservable.bindFragment(ScheduleDayFragment.this, getBaseActivity().getHoustonProvider().getApplicationConfig());
			}
		}).observeOn(AndroidSchedulers.mainThread()).map(new Func1<Object, ScheduleFeature>() {
			@Override
			public ScheduleFeature call(Object o) {
				AppStageConfig config = (AppStageConfig) o;

				// The feature id is read with a literal argument key; the cast assumes the feature
				// found under that id is a ScheduleFeature.
				ScheduleFeature feature = (ScheduleFeature) config.data.getFeatureById(getArguments().getString("BaseQueryFragment.PARAM_FEATURE_ID"));
				// With no feature, the fragment navigates to the timeline and then throws, so the
				// error callback still runs.
				if (feature == null) {
					getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
					throw new IllegalStateException("feature == null: "+ getArguments().getString("BaseQueryFragment.PARAM_FEATURE_ID"));
				}
				return feature;
			}
		}).observeOn(Schedulers.io()).map(new Func1<ScheduleFeature, Object>() {
			@Override
			public Object call(ScheduleFeature feature) {
	
				// The day id comes from the PARAM_ARG argument; the first day whose id matches is
				// used.
				String dayId = getArguments().getString("BaseQueryFragment.PARAM_ARG");
				Day day = null;
				for (Day d : feature.days) {
					if (d.id.equals(dayId)) {
						day = d;
						break;
					}
				}
				if (day == null) {
					throw new IllegalStateException("feature == null: "+ getArguments().getString("BaseQueryFragment.PARAM_FEATURE_ID"));
				}
	
				boolean isMySchedule = getArguments().getBoolean(PARAM_IS_MY_SCHEDULE, false);
	
				List<Session> sessions = new ArrayList<Session>();
				for (Session s : day.sessions) {
					if (isMySchedule) {
						if (getBaseActivity().getBriefcaseHelper().isInMySchedule(s)) {
							sessions.add(s);
						}
					} else {
						sessions.add(s);
					}
				}
				// A day with no sessions, or none in my schedule, counts as a failure and ends in
				// the error state.
				if (sessions.isEmpty()) {
					throw new IllegalStateException("sessions.isEmpty()");
				}
	
				// Track colours are set on every kept session before grouping, so the adapters see
				// them.
				for (Session session : sessions) {
					DataUtils.setupTrackColor(feature.tracks, session);
				}
	
				// The result holds an ordered list of group keys plus a map from each key to its
				// sessions.
				DataUtils.SortedData<Session> data = DataUtils.sortSessions(getActivity(), sessions, feature);
	
				BaseAdapter adapter;

				// With a single group the list gets one plain adapter and no header.
				if (data.groups.size() == 1) {
					SessionsAdapter sessionsAdapter = new SessionsAdapter(getActivity(), data.data.get(data.groups.get(0)), getBaseActivity().getAppStageID(),
									SessionsAdapter.Mode.SCHEDULE_FEATURE, getBaseActivity().getHelperRepository());
					sessionsAdapter.setOnItemClickListener(new AbstractCustomViewAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(Object o) {
							Session session = (Session) o;
							getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
						}
					});
					sessionsAdapter.setOnBookmarksNeedInvalidateListener(ScheduleDayFragment.this);
					adapter = sessionsAdapter;
				} else {
					// With several groups, each group becomes a non-selectable title view followed
					// by its own adapter, added in the order of data.groups.
					MergeAdapter mergeAdapter = new MergeAdapter();
					for (String group : data.groups) {
						List<Session> sessionList = data.data.get(group);
	
						// Each group is sorted by start time; the comparison goes through
						// Utils.nullSafe with 0 passed as the fallback.
						Collections.sort(sessionList, new Comparator<Session>() {
							@Override
							public int compare(final Session lhs, final Session rhs) {
								return Utils.nullSafe(new Func0<Integer>() {
									@Override
									public Integer call() {
										return lhs.startTime.compareTo(rhs.startTime);
									}
								}, 0);
							}
						});
	
						SessionsAdapter sessionsAdapter = new SessionsAdapter(getActivity(), sessionList, getBaseActivity().getAppStageID(),
										SessionsAdapter.Mode.SCHEDULE_FEATURE, getBaseActivity().getHelperRepository());
						sessionsAdapter.setOnItemClickListener(new AbstractCustomViewAdapter.OnItemClickListener() {
							@Override
							public void onItemClick(Object o) {
								Session session = (Session) o;
								getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
							}
						});
						sessionsAdapter.setOnBookmarksNeedInvalidateListener(ScheduleDayFragment.this);

						mergeAdapter.addView(generateTitle(group), false);
						mergeAdapter.addAdapter(sessionsAdapter);
					}
					adapter = mergeAdapter;
				}
				return adapter;
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(
		        new Action1<Object>() {
					@Override
					public void call(Object o) {
						// Setting the adapter has to run on the main thread because it touches the
						// view.
						mListView.setAdapter((BaseAdapter) o);
					}
				},
		        new Action1<Throwable>() {
					@Override
					public void call(Throwable t) {
						Log.e("ERROR", "ERROR", t);
						// Logs the failure and switches the progress layout to ERROR with the text
						// "Empty".
						mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
					}
				}));
	}

	@Override
	public void onRefresh() {
		// Pull to refresh only clears the spinner; it does not emit a reload trigger.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_query;
	}

	@Override
	public void onBookmarksNeedInvalidate() {
		// Pushes a new trigger so the whole chain runs again; for example, in my-schedule mode a
		// session that is no longer bookmarked drops out of the rebuilt list.
		mDataUpdatesSubject.onNext(null);
	}
}
