/*
 * Produces the extra timeline entries that are not loaded content: a login prompt while no profile
 * exists, a static map of the event's places in single-app mode, and an about entry that is always
 * present. Each time the profile, the application config or the stored dates change, the latest
 * three values are bundled and the list is rebuilt. Each entry's date is looked up by key in a
 * JSON map kept in shared preferences. A missing key is stamped with the current time and written
 * back, so later rebuilds reuse that first date.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.custom.AboutThisAppCustomTimeLineItem;
import com.brivivel.android.app.model.timeline.custom.LoginTimelineItem;
import com.brivivel.android.app.model.timeline.custom.MapCustomTimeLineItem;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Builds the synthetic timeline entries (login prompt, event map, about this app) and remembers when each first
 * appeared, so their position in the timeline stays stable across rebuilds.
 */
public class TimeLineCustomItemsProvider {

    private static final String ABOUT_CUSTOM_ITEM_DATE = "about_custom_item_date";
    private static final String LOGIN_CUSTOM_ITEM_DATE = "login_custom_item_date";
    private static final String CUSTOM_ITEMS_TIMESTAMPS = "custom_times_timestamps";

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @Inject AppMetadataHelper mAppMetadataHelper;
    @Inject Context mContext;
    @Inject SharedPreferences mSharedPreferences;
    @Inject ObjectMapper mObjectMapper;

    /**
     * Shorter side of the display in pixels, used as the map image width so the image fits in
     * either orientation.
     */
    private final int screenWidth;

    @Inject
    public TimeLineCustomItemsProvider(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // Taking the minimum ignores rotation: a 1080 by 1920 screen gives 1080 whether it is read
        // in portrait or in landscape.
        screenWidth = Math.min(width, height);
    }

    /**
     * Emits a fresh list on each change of any source, but only once all three have emitted at
     * least once, since combineLatest waits for a first value from each.
     */
    public Observable<List<TimeLineItem>> customItemUpdates() {

        return Observable.combineLatest(mReactiveDataFacade.getProfileUpdates(),
                mHoustonProvider.getApplicationConfig(),
                getSavedDatesUpdates(),
                TimeLineCustomItemsProvider::createDataBundle)
                .map(this::buildCustomItems);
    }

    private static CustomItemsDataBundle createDataBundle(Profile p, AppStageConfig c, Map<String, Date> t) {
        return new CustomItemsDataBundle(p, c, t);
    }

    /**
     * Items are added in a fixed order (login, map, about), so the list holds one to three
     * entries; their dates come from the stored map, not from this order.
     */
    private List<TimeLineItem> buildCustomItems(CustomItemsDataBundle dataBundle) {
        final Map<String, Date> savedTimestamps = dataBundle.savedTimestamps;
        final AppStageConfig config = dataBundle.config;
        final List<TimeLineItem> items = new ArrayList<>(4);

        // Resolves an entry's date through the bundled map, which getOrSaveTimestamp also fills
        // in, so two lookups of the same key within one build give the same date.
        final Func1<String, Date> getDateOrNowFunc =
                timeLineItemId -> getOrSaveTimestamp(savedTimestamps, timeLineItemId);

        // A null profile is the only case in which the login entry is shown.
        if (dataBundle.profile == null) {
            final Date firstDate = getDateOrNowFunc.call(LOGIN_CUSTOM_ITEM_DATE);
            items.add(new LoginTimelineItem(firstDate));
        }

        // The map entry is built only in single-app mode and only when the config holds at least
        // one MapFeature with a non-null places array; an empty array still yields a map with no
        // markers.
        if (mAppMetadataHelper.isSingle()) {
            final List<MapFeature> mapFeatures = config.data.getFeaturesByClass(MapFeature.class);
            if (mapFeatures.size() > 0) {
                // With several map features, the one that the priority comparator orders first is
                // used.
                final MapFeature mapFeature = Collections.min(mapFeatures, new DataUtils.PriorityComparator());
                final int h = mContext.getResources().getDimensionPixelOffset(R.dimen.timeline_map_height);

                if (mapFeature.places != null) {
                    Utils.StatiGoogleMapBuilder builder = Utils.StatiGoogleMapBuilder.create(screenWidth, h, 2);
                    // Zoom is set to 13 only for exactly one place; with zero or several places no
                    // zoom is set on the builder.
                    if (mapFeature.places.length == 1) {
                        builder = builder.zoom(13);
                    }
                    for (Place place : mapFeature.places) {
                        builder = builder.addMarker(place.lat, place.lng);
                    }
                    final String mapUrl = builder.build();

                    // Keyed by the feature id rather than by a constant, so a different map
                    // feature gets its own first-seen date.
                    final Date timestamp = getDateOrNowFunc.call(mapFeature.id);

                    final String eventName = mAppMetadataHelper.getApplicationName();

                    items.add(new MapCustomTimeLineItem(timestamp, mapUrl, mapFeature.id, eventName));
                }
            }
        }

        // The about entry is added on every build, always last.
        items.add(new AboutThisAppCustomTimeLineItem(getDateOrNowFunc.call(ABOUT_CUSTOM_ITEM_DATE)));

        return items;
    }

    /**
     * Returns the stored date for the key, or stamps the current time, puts it into the passed map
     * and persists the whole map as JSON, so the first sighting of an entry fixes its date.
     */
    private Date getOrSaveTimestamp(Map<String, Date> savedTimestamps, String timeLineItemId) {
        Date saved = savedTimestamps.get(timeLineItemId);

        if (saved == null) {
            saved = new Date();
            savedTimestamps.put(timeLineItemId, saved);

            try {
                // apply writes asynchronously; if serializing fails, the new date lives only in
                // this map until the next read from preferences replaces it.
                mSharedPreferences.edit()
                        .putString(CUSTOM_ITEMS_TIMESTAMPS,
                                mObjectMapper.writeValueAsString(savedTimestamps))
                        .apply();
            } catch (JsonProcessingException ignored) {}
        }
        return saved;
    }

    private Observable<Map<String, Date>> getSavedDatesUpdates() {
        // Starts with the key itself so the stored map is read once at subscription, then reread
        // on each value from the preference update stream; the reads and everything downstream run
        // on the io scheduler.
        return Observable.concat(Observable.just(CUSTOM_ITEMS_TIMESTAMPS),
                RxUtils.getSharedPrefUpdateObservable(mSharedPreferences, CUSTOM_ITEMS_TIMESTAMPS))
                .observeOn(Schedulers.io())
                .map(key -> readSavedTimestamps(key));
    }

    /**
     * A missing key reads as an empty object, and JSON that fails to parse also yields an empty
     * map; either way every entry is stamped anew.
     */
    private Map<String, Date> readSavedTimestamps(String key) {
        Map<String, Date> dates;
        final String json = mSharedPreferences.getString(key, "{}");
        try {
            final JavaType javaType = mObjectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Date.class);
            dates = mObjectMapper.readValue(json, javaType);
        } catch (IOException e) {
            dates = new HashMap<>();
        }
        return dates;
    }

    /**
     * Holds the latest profile, config and stored dates from one combineLatest emission; the
     * profile may be null.
     */
    static class CustomItemsDataBundle {
        Profile profile;
        AppStageConfig config;
        Map<String, Date> savedTimestamps;

        private CustomItemsDataBundle(Profile profile, AppStageConfig config, Map<String, Date> savedTimestamps) {
            this.profile = profile;
            this.config = config;
            this.savedTimestamps = savedTimestamps;
        }
    }
}
