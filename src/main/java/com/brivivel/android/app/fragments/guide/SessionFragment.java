/*
 * Shows one schedule session found by the id passed to newInstance. Once the view exists it
 * subscribes to the application config and searches every schedule feature for the session. It
 * then fills in the title, the time range, the location and the track colour, and builds a pager
 * of up to three pages: description, speakers and documents. Pages that have no content are
 * dropped and their tab buttons hidden. The tab buttons and pager swipes both go through the three
 * click handlers, which share the page indices held in fields.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.List;

import javax.inject.Inject;

import rx.functions.Action1;

public class SessionFragment extends BaseAppFragment implements Injectable {

    /**
     * Bundle key under which newInstance stores the session id that onViewCreated reads back.
     */
    private static final String PARAM_SESSION_ID = "SessionFragment.PARAM_SESSION_ID";

    @Inject HelperRepository mHelperRepository;
    @Inject @AppStageId protected String mAppStageId;

    @InjectView(R.id.description_text_view) protected View mDescriptionButton;
    @InjectView(R.id.speakers_text_view) protected View mSpeakersButton;
    @InjectView(R.id.documents_text_view) protected View mDocumentsButton;
    @InjectView(R.id.view_pager) protected ViewPager mViewPager;

    @InjectView(R.id.session_root_container) View mSessionRootContainer;
    @InjectView(R.id.main) View mMainView;
    @InjectView(R.id.title_text_view) TextView mTitleTextView;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;
    @InjectView(R.id.location_text_view) TextView mLocationTextView;
    @InjectView(R.id.track_view) View trackView;

    private Session mSession;

    /**
     * Pager positions for each tab. Speakers and documents start at 1 and 2, and documents moves
     * to 1 when a session has documents but no speakers; mPageSpeakers is never changed.
     */
    private int mPageDescription = 0;
    private int mPageSpeakers = 1;
    private int mPageDocuments = 2;

    public static SessionFragment newInstance(String sessionID) {
        SessionFragment sessionFragment = new SessionFragment();
        sessionFragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionID));
        return sessionFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_session;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSessionRootContainer.setBackgroundResource(R.drawable.border);
        mMainView.setBackgroundDrawable(null);

        // Expects the fragment to have come from newInstance; with no arguments set,
        // getArguments() returns null and this line throws.
        final String sessionID = getArguments().getString(PARAM_SESSION_ID);
        /*
            Search with session in app for future bookmarking needs
         */
        unsubscrubeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(
                        new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig appConfig) {
                        // Runs again for every config the observable emits, so each one redoes the
                        // search and rebuilds the pager.
                        List<ScheduleFeature> scheduleFeatureList = appConfig.data.getFeaturesByClass(ScheduleFeature.class);

                        Session session = null;
                        // The label lets the break leave all three loops at once, so the first
                        // match across all features and days wins. Its track colour is set from
                        // the tracks of the feature it was found in, which trackView reads below.
                        scheduleLoop: for(ScheduleFeature feature : scheduleFeatureList){
                            for(Day day : feature.days){
                                for(Session s : day.sessions){
                                    if(s.id.equals(sessionID)){
                                        session = s;
                                        DataUtils.setupTrackColor(feature.tracks, session);
                                        break scheduleLoop;
                                    }
                                }
                            }
                        }
                        // No match, including when there are no schedule features: the user is
                        // alerted and sent back.
                        if(session == null){
                            Utils.showAlert(getActivity(), "No such session");
                            getBaseActivity().onBackPressed();
                        } else {
                            mSession = session;

                            // FORMAT_UTC formats the stored instant in UTC rather than the device
                            // time zone, and FORMAT_SHOW_TIME keeps only the time of day, giving a
                            // range such as "10:00 - 11:30".
                            String startHours = android.text.format.DateUtils.formatDateTime(
                                    getBaseActivity(),
                                    session.startTime.getTime(),
                                    android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_UTC
                            );
                            String endHours = android.text.format.DateUtils.formatDateTime(
                                    getBaseActivity(),
                                    session.endTime.getTime(),
                                    android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_UTC
                            );

                            // mSession must be assigned above before this call, because
                            // invalidateBookmarkStatus reads it.
                            invalidateBookmarkStatus();
                            Utils.setValueOrHide(session.title, mTitleTextView);
                            Utils.setValueOrHide(String.format("%s - %s", startHours, endHours), mTimeTextView);
                            Utils.setValueOrHide(session.location, mLocationTextView);

                            trackView.setBackgroundColor(session.trackColor);

                            // A final copy is needed because the anonymous adapter and listener
                            // below capture it.
                            final Session finalSession = session;

                            // When the controller reports a bookmark change, the title icon is
                            // refreshed through the same invalidateBookmarkStatus call.
                            ScheduleBookmarkController bookmarkController =
                                    new ScheduleBookmarkController(mHelperRepository,
                                            mAppStageId, mSessionRootContainer, finalSession);
                            bookmarkController.setOnBookmarksNeedInvalidateListener(new BaseBookmarkController.OnBookmarksNeedInvalidateListener() {
                                @Override
                                public void onBookmarksNeedInvalidate() {
                                    invalidateBookmarkStatus();
                                }
                            });

                            // Starts at 1 for the description page, which is always shown.
                            int pagesCount = 1;
                            boolean hasSpeakers = hasSpeakers(appConfig, finalSession);
                            boolean hasDocuments = hasDocuments(appConfig, finalSession);

                            // Example: no speakers but documents gives pagesCount 2 with
                            // mPageDocuments 1. Speakers but no documents also gives 2, with
                            // position 1 falling to the speakers page. Neither gives 1, and only
                            // the description page exists.
                            if(hasSpeakers) pagesCount++; else mSpeakersButton.setVisibility(View.GONE);
                            if(hasDocuments) {
                                pagesCount++;
                                if(!hasSpeakers){
                                    mPageDocuments = 1;
                                }
                            }
                            else mDocumentsButton.setVisibility(View.GONE);

                            final int numberOfPages = pagesCount;
                            mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                                @Override
                                public Fragment getItem(int position) {
                                    // Documents is checked first, because with no speakers both
                                    // mPageDocuments and mPageSpeakers are 1 and position 1 must
                                    // return the documents page; any position that matches neither
                                    // index gives speakers.
                                    if(position == mPageDocuments)
                                        return DocumentsFragment.newInstance(finalSession.id);
                                    else if(position == mPageDescription)
                                        return WebViewFragment.newInstance(null, finalSession.description, false);
                                    else
                                        return SpeakersInSessionFragment.newInstance(finalSession.id);
                                }

                                @Override
                                public int getCount() {
                                    return numberOfPages;
                                }
                            });
                            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Keeps the tab colours in step with swiping. The same check
                                    // order as getItem is kept, so position 1 selects documents
                                    // when both indices are 1.
                                    if(position == mPageDescription){
                                        onDescriptionClick();
                                    } else if(position == mPageDocuments){
                                        onDocumentsClick();
                                    } else if(position == mPageSpeakers){
                                        onSpeakersClick();
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }
                    }
                })
        );
    }

    /**
     * Shows the bookmarked icon to the left of the title, with a small padding, when the session
     * is in the user's schedule, and removes all compound drawables otherwise.
     */
    private void invalidateBookmarkStatus() {
        if(getBaseActivity().getBriefcaseHelper().isInMySchedule(mSession)){
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null
            );
            mTitleTextView.setCompoundDrawablePadding(
                    getResources().getDimensionPixelSize(R.dimen.extra_small_margin)
            );
        } else
            mTitleTextView.setCompoundDrawables(
                null, null, null, null
        );
    }

    /**
     * appConfig is not used; the result depends only on the session's files list being non-null
     * and non-empty.
     */
    private boolean hasDocuments(AppStageConfig appConfig, Session session) {
        return session.files != null && !session.files.isEmpty();
    }

    /**
     * Scans every speakers feature and returns true at the first speaker whose scheduleSessions
     * list contains the session id. Null speaker lists and null session lists are skipped, and no
     * speakers features at all gives false.
     */
    private boolean hasSpeakers(AppStageConfig config, Session session) {
        List<SpeakersFeature> featureList = config.data.getFeaturesByClass(SpeakersFeature.class);
        for(SpeakersFeature speakersFeature : featureList){
            if(speakersFeature.speakers == null){
                continue;
            }

            for(Speaker speaker : speakersFeature.speakers){
                if(speaker.scheduleSessions == null){
                    continue;
                }

                if(speaker.scheduleSessions.contains(session.id)){
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Each tab handler highlights its own button, resets the other two to the normal colour, and
     * moves the pager to its index. Hidden buttons are recoloured too.
     */
    @OnClick(R.id.documents_text_view) public void onDocumentsClick() {
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

        mViewPager.setCurrentItem(mPageDocuments);
    }

    @OnClick(R.id.speakers_text_view) public void onSpeakersClick() {
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

        mViewPager.setCurrentItem(mPageSpeakers);
    }

    @OnClick(R.id.description_text_view) public void onDescriptionClick() {
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

        mViewPager.setCurrentItem(mPageDescription);
    }
}
