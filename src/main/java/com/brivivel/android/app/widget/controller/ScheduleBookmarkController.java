/*
 * Binds one session row's panes to tapping, bookmarking and reminder actions. A tap hands the
 * session to the item click listener. A long press swaps the main pane for either a remove-alert
 * or a set-alert pane, depending on whether the session is already in the schedule. Picking a
 * reminder saves it, shows a confirmation, and one second later returns to the main pane. Removal
 * shows its confirmation and clears the saved entry only after the row is back on the main pane.
 * The pane pair currently swapped is tracked in the inherited mFrontView and mBackView.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

public class ScheduleBookmarkController extends BaseBookmarkController {

    /**
     * May stay unset, so taps are routed through Utils.nullSafe.
     */
    private AbstractCustomViewAdapter.OnItemClickListener<Session> mOnItemClickListener;

    /**
     * Kept for the analytics and reminder helpers that setReminder needs; the base class only
     * receives the briefcase helper.
     */
    private HelperRepository mHelperRepository;

    public ScheduleBookmarkController(HelperRepository helperRepository,
                                      String eventID,
                                      View rootView,
                                      Session session) {
        super(helperRepository.briefcaseHelper, eventID);

        mHelperRepository = helperRepository;

        final View main = rootView.findViewById(R.id.main);
        final View reminderAddedView = rootView.findViewById(R.id.reminder_added_text_view);
        final View reminderRemovedView = rootView.findViewById(R.id.reminder_removed_text_view);
        final View remindIn15MinView = rootView.findViewById(R.id.remind_in_15_min_button);
        final View remindIn30MinView = rootView.findViewById(R.id.remind_in_30_min_button);
        final View remindIn60MinView = rootView.findViewById(R.id.remind_in_60_min_button);

        final View remindRemoveYes = rootView.findViewById(R.id.remind_remove_yes);
        final View remindRemoveNo = rootView.findViewById(R.id.remind_remove_no);

        final View remindNoAlert = rootView.findViewById(R.id.remind_cancel_button);
        final View setAlert = rootView.findViewById(R.id.set_alert);
        final View removeAlert = rootView.findViewById(R.id.remove_alert);

        main.setOnClickListener(view -> onMainClick(session, view));
        main.setOnLongClickListener(
                view -> onMainLongClick(session, removeAlert, setAlert, main, view));
        // Starts each bound row fully visible, whatever visibility or alpha earlier crossfades
        // left on the main view.
        main.setVisibility(View.VISIBLE);
        main.setAlpha(1.0f);

        // Shared by all four reminder choices: once the confirmation fade ends, it waits 1000 ms,
        // switches back to the main pane and then asks for a bookmark refresh, if a listener is
        // set.
        final AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // after we've set an alert, switch back to main pane
                mHandler.postDelayed(() -> {
                    Utils.crossfade(main, reminderAddedView);
                    if (mOnBookmarksNeedInvalidateListener != null) {
                        mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
                    }
                }, 1000L);
            }
        };

        // set 15 min reminder
        remindIn15MinView.setOnClickListener(v -> {
            setReminder(session.id, 15, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // set 30 min reminder
        remindIn30MinView.setOnClickListener(v -> {
            setReminder(session.id, 30, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // set 60 min reminder
        remindIn60MinView.setOnClickListener(v -> {
            setReminder(session.id, 60, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // bookmark without a reminder
        remindNoAlert.setOnClickListener(v -> {
            setReminder(session.id, 0, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // remove reminder
        remindRemoveYes.setOnClickListener(v -> onRemindRemoveYes(
                reminderRemovedView, removeAlert, main, session, v
        ));

        // Cancelling a removal just returns to the main pane without touching the saved entry.
        remindRemoveNo.setOnClickListener(v -> {
            Utils.crossfade(main, removeAlert);
        });
    }

    private void onMainClick(Session session, View v) {
        Utils.nullSafe(
                () -> mOnItemClickListener.onItemClick(session)
        );
    }

    private boolean onMainLongClick(Session session, View removeAlert,
                                    View setAlert, View main, View v) {
        // When an earlier long press left a back pane tracked, that swap is reversed before the
        // new pane is chosen.
        if (mBackView != null) {
            Utils.crossfade(mFrontView, mBackView);
        }
        // The schedule state picks the pane: a session already saved offers removal, and any other
        // session offers the reminder choices.
        if (mBriefcaseHelper.isInMySchedule(session)) {
            mBackView = removeAlert;
        } else {
            mBackView = setAlert;
        }

        mFrontView = main;

        Utils.crossfade(mBackView, mFrontView);
        // Returning true consumes the long press.
        return true;
    }

    private void onRemindRemoveYes(View reminderRemovedView, View removeAlert,
                                   View main, Session session, View v) {
        Utils.crossfade(reminderRemovedView, removeAlert, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // after the reminder is removed, switch back to main pane
                mHandler.postDelayed(() -> {
                    Utils.crossfade(main, reminderRemovedView, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clearing happens only after the fade back to main ends, so the row
                            // shows no change mid-animation. Minutes 0 with favorite false stores
                            // a non-favorite entry and skips analytics.
                            setReminder(session.id, 0, false);
                            Utils.nullSafe(
                                    () -> mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate()
                            );
                        }
                    });
                }, 1000L);
            }
        });
    }

    public void setOnItemClickListener(AbstractCustomViewAdapter.OnItemClickListener<Session> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Overwrites the local entry for this event and session. For example, picking 30 saves
     * (eventID, id, 30, true) and reports 30 minutes. Notifications are refreshed on every call,
     * including removals, so dropped reminders are also reflected.
     */
    final void setReminder(String sessionId, int reminderMinutes, boolean favorite) {
        mBriefcaseHelper.saveLocal(new ScheduleBriefcase(mEventID, sessionId, reminderMinutes, favorite));
        if (favorite) {
            mHelperRepository.keenHelper.reportFavorite(sessionId, reminderMinutes);
        }
        mHelperRepository.reminderHelper.updateReminderNotifications();
    }
}
