/*
 * Lists the speakers of one session. When the view is created it reads the session id and
 * subscribes to the application config for the view's lifetime. On each config it collects, from
 * every speakers feature, each speaker whose scheduleSessions contain that id, drops duplicates,
 * sorts them with the priority comparator and binds them to a white list. The injected repository
 * and app stage id go straight to the adapter. Tapping a speaker opens that speaker's details
 * page, titled with the full name.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Speakers page of the session screen: every speaker whose schedule sessions include the session.
 */
public class SpeakersInSessionFragment extends BaseAppFragment implements Injectable {
    /**
     * Arguments key for the session id; only newInstance writes it.
     */
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list)
    protected ListView mListView;

    /**
     * Neither injected value is read here; both are handed to SpeakersAdapter for each new
     * adapter.
     */
    @Inject HelperRepository mHelperRepository;
    @Inject @AppStageId String appStageId;

    public static SpeakersInSessionFragment newInstance(String sessionId) {
        SpeakersInSessionFragment fragment = new SpeakersInSessionFragment();
        // Stored in the arguments so the id survives when the system re-creates the fragment.
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String sessionId = getArguments().getString(PARAM_SESSION_ID);

        // Each emitted config rebuilds the speaker list and the adapter, and the subscription ends
        // with the view.
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(config -> {
            // A new list for each config, so speakers dropped from a newer config do not carry
            // over.
            List<Speaker> speakers = new ArrayList<>();

            // Same test as SessionFragment uses to decide whether this page exists.
            for (SpeakersFeature feature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
                // Speakers features that have no speaker array are skipped.
                if (feature.speakers == null) {
                    continue;
                }
                for (Speaker speaker : feature.speakers) {
                    // The contains check keeps a speaker listed in two features from being added
                    // twice, as far as Speaker's equals treats them as the same.
                    if (speaker.scheduleSessions != null && speaker.scheduleSessions.contains(sessionId)
                            && !speakers.contains(speaker)) {
                        speakers.add(speaker);
                    }
                }
            }
            // The sort runs after every feature has been read, so the priority order spans all
            // features and not just one.
            Collections.sort(speakers, new DataUtils.PriorityComparator<>());

            // The same plain white style as the documents page of the session screen.
            mListView.setPadding(0, 0, 0, 0);
            mListView.setBackgroundColor(Color.WHITE);
            mListView.setCacheColorHint(Color.WHITE);
            SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), speakers, mHelperRepository, appStageId);
            adapter.setOnItemClickListener(this::onSpeakerClick);
            mListView.setAdapter(adapter);
        }));
    }

    private void onSpeakerClick(Speaker speaker) {
        // The title is the first and last name joined by one space, so first name A and last name
        // B give "A B".
        getBaseActivity().switchContent(
                SpeakerDetailsFragment.newInstance(speaker.id,
                        String.format("%s %s", speaker.firstName, speaker.lastName)));
    }
}
