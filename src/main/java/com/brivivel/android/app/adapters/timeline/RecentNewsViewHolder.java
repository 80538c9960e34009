/*
 * Renders a recent-news card whose pages are feed entries, drawn with the Twitter row layout and
 * its holder. Tapping an entry opens its title and content in a details screen. The more action
 * waits for the application config, finds the first news feature in it, and opens that feature in
 * a pager.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsEntry;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

public class RecentNewsViewHolder extends BaseRecentItemViewHolder<RecentNewsEntry> {

    public RecentNewsViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public String getTitle(RecentItem<RecentNewsEntry> item) {
        int newsCount = item.getItems().size();
        // For example, four entries give "4 new Feeds". The count is the list size as given.
        return String.format("%d new Feeds", newsCount);
    }

    @Override
    public String getBottomButtonText() {
        return "Open Feed";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_news_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        final BaseAppActivity baseAppActivity = getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity();
        // first() takes only the first emitted config, so the subscription ends after one
        // navigation instead of reacting to later config updates.
        baseAppActivity.getHoustonProvider().getApplicationConfig().first()
                .subscribe(ac -> openNewsFeed(baseAppActivity, ac));
    }

    /**
     * Static because it needs only the given activity and config. With no NewsFeature in the
     * config, nothing happens and the click has no visible effect.
     */
    private static void openNewsFeed(BaseAppActivity activity, AppStageConfig conf) {
        List<NewsFeature> newsFeatures = conf.data.getFeaturesByClass(NewsFeature.class);
        if (newsFeatures.size() > 0) {
            activity.switchContent(PagerFragment.newInstance(newsFeatures.get(0)));
        }
    }

    @Override
    public View createItemView(ViewGroup parent, int position, RecentNewsEntry item) {
        // Borrows the Twitter row layout. ButterKnife fills a fresh TwitterAdapter.ViewHolder from
        // it, so that layout must contain the ids the holder injects.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_twitter, parent, false);
        TwitterAdapter.ViewHolder holder = new TwitterAdapter.ViewHolder();
        ButterKnife.inject(holder, result);

        // Only text, username and time are set here. The holder's image and source views keep
        // their layout defaults.
        holder.text.setText(item.entry.contentSnippet);
        holder.username.setText(item.feed.title);
        // publishedDate is turned into epoch milliseconds for the relative-time formatter.
        holder.time.setText(Utils.getRelativeTimeSpanString(item.entry.publishedDate.getTime()));

        result.setOnClickListener(v -> openNewsEntry(item, v));

        return result;
    }

    private void openNewsEntry(RecentNewsEntry item, View v) {
        // Passes the entry's title and full content, rather than the snippet shown in the row, to
        // the details fragment.
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(AboutDetailsFragment.newInstance(item.entry.title, item.entry.content));
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_twitter;
    }

}
