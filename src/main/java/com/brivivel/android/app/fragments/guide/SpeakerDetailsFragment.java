/*
 * Shows one speaker's header card with a bookmark marker, and a pager with a description tab and a
 * sessions tab. newInstance stores the speaker id and the title. onViewCreated subscribes to the
 * application config and looks for the first speaker with that id across all speakers features. If
 * none matches, it shows an alert and goes back; otherwise it fills the header, wires the bookmark
 * controller and builds the pager. The sessions page exists only when some schedule session lists
 * the speaker. Page swipes and tab clicks stay in step through the shared page indices. mSpeaker
 * and mNameTextView are set in the callback and later read by the bookmark check.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpeakerDetailsFragment extends BaseAppFragment {
  private static final String PARAM_SPEAKER = "PARAM_SPEAKER";
  private static final String PARAM_TITLE = "PARAM_TITLE";

  @InjectView(R.id.view_pager)             protected ViewPager mViewPager;
  @InjectView(R.id.description_button)     protected View mDescriptionButton;
  @InjectView(R.id.sessions_button)        protected View mSessionsButton;
  @InjectView(R.id.header_container)       protected FrameLayout mHeaderContainer;

  private TextView mNameTextView;

  private Speaker mSpeaker;

  /**
   * Shared by the pager adapter and the tab handlers. The description page must stay at 0 because
   * it always exists, while the sessions page at 1 exists only when the page count is 2.
   */
  private static final int PAGE_DESCRIPTION = 0;
  private static final int PAGE_SESSIONS = 1;

  public static SpeakerDetailsFragment newInstance(String speakerId, String title) {
    Bundle arguments = new Bundle();
    arguments.putString(PARAM_SPEAKER, speakerId);
    arguments.putString(PARAM_TITLE, title);

    SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.fragment_speaker_details;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String id = getArguments().getString(PARAM_SPEAKER);
    unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(appConfig -> {
      Speaker speaker = null;
      List<SpeakersFeature> speakersFeatureList = appConfig.data.getFeaturesByClass(SpeakersFeature.class);
      // the first matching speaker wins
      search:
      for (SpeakersFeature speakersFeature : speakersFeatureList) {
        for (Speaker sp : speakersFeature.speakers) {
          // A null id argument never equals a speaker id, so it ends in the no-such-speaker
          // branch.
          if (sp.id.equals(id)) {
            speaker = sp;
            break search;
          }
        }
      }
      if (speaker == null) {
        Utils.showAlert(getActivity(), "No such speaker");
        // Leaves the screen when nothing matches, so none of the setup below runs without a
        // speaker.
        getBaseActivity().onBackPressed();
      } else {
        mSpeaker = speaker;
        getBaseActivity().setupTitle(this);
        View itemView = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_speaker);
        GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(), getBaseActivity().getAppStageID(), mSpeaker, itemView);

        // Whenever the controller reports a bookmark change, the marker next to the name is
        // redrawn.
        generalBookmarkController.setOnBookmarksNeedInvalidateListener(() -> {
          invalidateBookmarkStatus();
        });

        Utils.setupBackgroundResource(itemView, R.drawable.border);

        ImageView photoImageView = (ImageView)itemView.findViewById(R.id.photo_image_view);
        mNameTextView = (TextView)itemView.findViewById(R.id.name_text_view);
        TextView positionTextView = (TextView)itemView.findViewById(R.id.position_text_view);
        TextView companyTextView = (TextView)itemView.findViewById(R.id.company_text_view);

        // mNameTextView has to be assigned above before this call, since invalidateBookmarkStatus
        // draws on it.
        invalidateBookmarkStatus();

        mNameTextView.setText(String.format("%s %s", speaker.firstName, speaker.lastName));

        Utils.setValueOrHide(speaker.position, positionTextView);
        Utils.setValueOrHide(speaker.company, companyTextView);

        // A speaker without a photo passes a null path, which makes Picasso show the placeholder
        // drawable instead of loading anything.
        Picasso.with(getActivity())
            .load(speaker.photo == null ? null : speaker.photo.getURL())
            .noFade()
            .fit()
            .centerInside()
            .error(R.drawable.placeholder_speakers)
            .placeholder(R.drawable.placeholder_speakers)
            .into(photoImageView);

        final boolean hasSessions = hasSessions(appConfig, mSpeaker);

        if (!hasSessions) {
          mSessionsButton.setVisibility(View.GONE);
        }

        // Worked example: with sessions the count is 1 + 1 = 2 pages, and without them it is 0 + 1
        // = 1 page. In the second case position 1 is never requested, and the hidden sessions
        // button has no page behind it.
        int numberOfPages = (hasSessions ? 1 : 0) + 1;

        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

          @Override
          public Fragment getItem(int position) {
            switch (position) {
              case PAGE_DESCRIPTION:
                // Pages are built from mSpeaker when the pager first needs them;
                // FragmentPagerAdapter keeps the created fragments in the child fragment manager
                // and reuses them.
                return SpeakerDescriptionFragment.newInstance(mSpeaker.description, mSpeaker.email, mSpeaker.phone);
              case PAGE_SESSIONS:
                return SessionsInSpeakerFragment.newInstance(mSpeaker.id);
              default:
                // Only reachable for a position outside the count returned below.
                throw new RuntimeException("Impossible...");
            }
          }

          @Override
          public int getCount() {
            return numberOfPages;
          }
        });
        // A swipe calls the same handlers as the tab clicks, so the tab colours follow the page
        // shown.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          }

          @Override
          public void onPageSelected(int position) {
            switch (position) {
              case PAGE_DESCRIPTION:
                onDescriptionClick();
                break;
              case PAGE_SESSIONS:
                onSessionsClick();
                break;
              default:
                throw new RuntimeException("Impossible...");
            }
          }

          @Override
          public void onPageScrollStateChanged(int state) {
          }
        });
      }
    }));
  }

  private void invalidateBookmarkStatus() {
    // The marker is set with intrinsic bounds so it gets a size; the else branch clears all four
    // compound drawables.
    if (getBaseActivity().getBriefcaseHelper().isBookmarked(mSpeaker)) {
      mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
      mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
    } else {
      mNameTextView.setCompoundDrawables(null, null, null, null);
    }
  }

  /**
   * Uses the same nested walk as the sessions list page but stops at the first session that names
   * the speaker. Null schedule, day or session lists are skipped, so a config without schedules
   * gives false.
   */
  private boolean hasSessions(AppStageConfig config, Speaker sp) {
    List<ScheduleFeature> scheduleList = config.data.getFeaturesByClass(ScheduleFeature.class);
    for (ScheduleFeature schedule : scheduleList) {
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
          if (session.speakers.contains(sp.id)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @OnClick(R.id.description_button)
  public void onDescriptionClick() {
    mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
    mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

    mViewPager.setCurrentItem(PAGE_DESCRIPTION);
  }

  @OnClick(R.id.sessions_button)
  public void onSessionsClick() {
    mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
    mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

    mViewPager.setCurrentItem(PAGE_SESSIONS);
  }

  @Override
  public String getTitle(Context context) {
    // The title comes from the arguments given to newInstance, not from the loaded speaker, so it
    // is available before the config arrives.
    return getArguments().getString(PARAM_TITLE);
  }
}
