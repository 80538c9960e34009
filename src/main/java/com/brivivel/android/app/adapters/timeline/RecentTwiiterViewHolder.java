/*
 * Renders a recent-tweets card from twitter4j Status objects using the shared Twitter row layout.
 * getTitle counts tweets and createItemView fills each row's text, author, avatar, relative time
 * and handle. The more action reads the first emitted application config and opens the first
 * Twitter feature in a pager.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.functions.Action1;
import twitter4j.Status;

public class RecentTwiiterViewHolder extends BaseRecentItemViewHolder<Status> {

    public RecentTwiiterViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public String getTitle(RecentItem<Status> item) {
        int tweetCount = item.getItems().size();
        // For example, seven statuses give "7 new Tweets".
        return String.format("%d new Tweets", tweetCount);
    }

    @Override
    public String getBottomButtonText() {
        return "Open Stream";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_tweets_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        final BaseAppActivity baseAppActivity = getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity();
        // first() limits this to a single config emission, so one click triggers at most one
        // switchContent.
        baseAppActivity.getHoustonProvider().getApplicationConfig().first()
                .subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig appStageConfig) {
                        // Only the first Twitter feature is opened. If the config lists none, the
                        // click does nothing.
                        List<TwitterFeature> twitterFeatures = appStageConfig.data.getFeaturesByClass(TwitterFeature.class);
                        if (twitterFeatures.size() > 0) {
                            baseAppActivity.switchContent(PagerFragment.newInstance(twitterFeatures.get(0)));
                        }
                    }
                });
    }

    @Override
    public View createItemView(ViewGroup parent, int position, Status item) {
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_twitter, parent, false);
        TwitterAdapter.ViewHolder holder = new TwitterAdapter.ViewHolder();
        // ButterKnife binds the holder fields to views inside result, so every field used below
        // must exist in timeline_item_twitter.
        ButterKnife.inject(holder, result);

        holder.text.setText(item.getText());
        // Picasso loads the author's larger profile image asynchronously into the avatar view.
        Picasso.with(result.getContext()).load(item.getUser().getBiggerProfileImageURL()).into(holder.imageView);
        holder.username.setText(item.getUser().getName());
        holder.time.setText(Utils.getRelativeTimeSpanString(item.getCreatedAt().getTime()));
        // The screen name is prefixed with "@", so "jane" shows as "@jane".
        holder.source.setText("@" + item.getUser().getScreenName());

        return result;
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_twitter;
    }

}
