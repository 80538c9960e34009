/*
 * Reads the session id from the arguments, then subscribes to the application config for as long
 * as the view exists. On each config it walks the schedule features for the first session with
 * that id and binds a new list of that session's files to the list view. Tapping a file hands its
 * URL to the system as a view intent, and failures are shown as alerts instead. The subscription
 * goes through unsubscrubeOnDestroyView, so each new view subscribes again and an old one is never
 * updated.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.DocumentsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.FileItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents page of the session screen: the files attached to the session. A file opens in an
 * outside app that can view its URL.
 */
public class DocumentsFragment extends BaseAppFragment {
    /**
     * Arguments key for the session id; only newInstance writes it.
     */
    private static final String PARAM_SESSION_ID = "DocumentsFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list)
    protected ListView mListView;

    public static DocumentsFragment newInstance(String sessionId) {
        DocumentsFragment fragment = new DocumentsFragment();
        // Kept in the arguments, so the id is still there when the system re-creates the fragment.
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

        // Every config this source emits rebuilds the file list and the adapter from scratch.
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(config -> {
            // A new list each time: if no session matches, the adapter gets an empty list rather
            // than the files of an earlier config.
            List<FileItem> files = new ArrayList<>();

            // The first session with this id across all schedules, as in SessionFragment.
            scheduleLoop:
            for (ScheduleFeature schedule : config.data.getFeaturesByClass(ScheduleFeature.class)) {
                // Schedules or days that carry no data are skipped, so a partial config still
                // yields a list.
                if (schedule.days == null) {
                    continue;
                }
                for (Day day : schedule.days) {
                    if (day.sessions == null) {
                        continue;
                    }
                    for (Session session : day.sessions) {
                        // A null session id from the arguments makes equals return false
                        // everywhere, so the page stays empty.
                        if (session.id.equals(sessionId)) {
                            if (session.files != null) {
                                files.addAll(session.files);
                            }
                            // Leaving all three loops at the first match keeps a later session
                            // that reuses the id from adding its files too.
                            break scheduleLoop;
                        }
                    }
                }
            }

            mListView.setPadding(0, 0, 0, 0);
            mListView.setBackgroundColor(Color.WHITE);
            // The cache colour hint matches the white background, so the list does not show a
            // different colour while it scrolls.
            mListView.setCacheColorHint(Color.WHITE);
            DocumentsAdapter adapter = new DocumentsAdapter(getActivity(), files);
            adapter.setOnItemClickListener(this::onFileClick);
            mListView.setAdapter(adapter);
        }));
    }

    private void onFileClick(FileItem file) {
        // A missing or empty URL gets an alert instead of an intent with nothing to open.
        if (TextUtils.isEmpty(file.url)) {
            Utils.showAlert(getActivity(), "This document has no link");
            return;
        }
        // When no installed app handles the URL, startActivity throws, and the catch turns that
        // into an alert.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(file.url)));
        } catch (Exception ex) {
            Utils.showAlert(getActivity(), "Can't find app to open this document");
        }
    }
}
