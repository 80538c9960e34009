/*
 * Lists the sessions in which one speaker appears, taken from every schedule feature of the
 * application config. newInstance stores the speaker id in the arguments. onViewCreated reads the
 * id back, subscribes to the config, walks schedules, days and sessions to collect the matches,
 * and installs a SessionsAdapter on the list view. The adapter receives the injected repository
 * and stage id. Tapping a session swaps the content to that session's detail fragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows sessions on that speaker participates
 */
public class SessionsInSpeakerFragment extends BaseAppFragment implements Injectable {
  private static final String PARAM_SPEAKER_ID = "SessionsInSpeakerFragment.PARAM_SPEAKER_ID";

  @InjectView(R.id.list)
  protected ListView mListView;

  @Inject HelperRepository mHelperRepository;
  @Inject @AppStageId String appStageId;

  public static SessionsInSpeakerFragment newInstance(String id) {
    SessionsInSpeakerFragment fragment = new SessionsInSpeakerFragment();

    // The id is only kept in the arguments bundle under PARAM_SPEAKER_ID, so it is read back in
    // onViewCreated rather than held in a field.
    fragment.setArguments(Utils.fromStringPair(PARAM_SPEAKER_ID, id));

    return fragment;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.list;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Expects the arguments set by newInstance; a fragment made any other way carries no speaker
    // id.
    final String id = getArguments().getString(PARAM_SPEAKER_ID);
    // Tied to onDestroyView, so a re-created view gets its own subscription and no older one
    // writes to mListView.
    unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(config -> {
      List<Session> sessions = new ArrayList<Session>();
      List<ScheduleFeature> scheduleList = config.data.getFeaturesByClass(ScheduleFeature.class);

      for (ScheduleFeature schedule : scheduleList) {
        // Schedules, days and sessions may carry null lists, and each level skips them instead of
        // failing.
        if (schedule.days == null) {
          continue;
        }
        for (Day day : schedule.days) {
          if (day.sessions == null) {
            continue;
          }
          for (Session session : day.sessions) {
            if (session.speakers == null) {
              continue;
            }
            // Matching is by exact id in the session's speaker list; a session object reached
            // through two days or schedules is added once for each.
            if (session.speakers.contains(id)) {
              sessions.add(session);
            }
          }
        }
      }

      // Runs on every config emission, so each emission restyles the list and replaces the adapter
      // with a freshly built one.
      mListView.setPadding(0, 0, 0, 0);
      mListView.setBackgroundColor(Color.WHITE);
      mListView.setCacheColorHint(Color.WHITE);
      final SessionsAdapter sessionsAdapter = new SessionsAdapter(getActivity(), sessions, appStageId, SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, mHelperRepository);
      sessionsAdapter.setOnItemClickListener(session -> {
        // Opens the detail page of the tapped session by its id.
        getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
      });
      mListView.setAdapter(sessionsAdapter);
    }));
  }
}
