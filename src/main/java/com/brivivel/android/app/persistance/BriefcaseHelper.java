/*
 * Keeps the user's briefcase records as one JSON array in application shared preferences, mirrored
 * in an in-memory list that is read and replaced while holding this object's lock. saveLocal
 * replaces or appends one record and writes the list back. sync fetches remote records from the
 * highest stored rev, merges them with the stored list keeping the newest record per id, stores
 * the result, and pushes merged records the remote list lacks. getBriefcaseObservable emits the
 * stored list and then a fresh copy per preference change, while the lookups scan the cached list
 * by type.
 */
package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.BriefcaseListResponse;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Action1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Singleton
public class BriefcaseHelper {

    protected static final String LOCAL_BRIEFCASES = "local_briefcases";
    @Inject @ForApplication SharedPreferences mSharedPreferences;
    @Inject ObjectMapper mMapper;
    @Inject SocialProvider mSocialProvider;
    @Inject Handler commitHandler;

    /**
     * Null until the first load. Each loadFromStorage call and each sync merge assign it a new
     * list, so a list handed out earlier may go stale.
     */
    private List<Briefcase> inMemoryCopy;

    /**
     * Concatenates both lists, groups them by id and reduces each group to the record with the
     * larger timestamp; on a tie the earlier record wins. For example, id "a" with timestamp 5 in
     * one list and 7 in the other yields the record with 7.
     */
    private static Observable<List<Briefcase>> merge(List<Briefcase> one, List<Briefcase> two) {
        Observable<Briefcase> concat = Observable.concat(Observable.from(one), Observable.from(two));

        Observable<GroupedObservable<String, Briefcase>> groupedConcat = concat.groupBy(b -> b.id);
        Observable<Observable<Briefcase>> newestPerId = groupedConcat.map(groupedObs -> groupedObs.reduce((x, y) -> x.timestamp < y.timestamp ? y : x));

        return Observable.concat(newestPerId).toList();
    }

    /**
     * Reloads from preferences first so the change lands on the latest stored list. It then drops
     * the first record with the same id and appends the new one, so a replaced record moves to the
     * end.
     */
    public synchronized void saveLocal(Briefcase briefcase) {
        loadFromStorage();
        int pos = -1;
        for (int i = 0; i < inMemoryCopy.size(); i++) {
            Briefcase localBf = inMemoryCopy.get(i);
            if (localBf.id.equals(briefcase.id)) {
               pos = i;
                break;
            }
        }
        if (pos != -1) {
            inMemoryCopy.remove(pos);
        }
        inMemoryCopy.add(briefcase);
        saveToStorage();
    }

    public Observable<List<Briefcase>> sync() {

        // load saved briefcases to find the latest known revision
        final List<Briefcase> localBriefcases = loadFromStorage();
        String lastRev = null;
        if (localBriefcases != null && localBriefcases.size() != 0) {
            // The highest rev is chosen by String compareTo, which compares character by
            // character: "9" sorts above "10". When nothing is stored, lastRev stays null and is
            // passed on as null.
            lastRev = Collections.max(localBriefcases, (lhs, rhs) -> lhs.rev.compareTo(rhs.rev)).rev;
        }

        // load remote briefcases
        Observable<List<Briefcase>> listObservable = syncAllBriefcases(lastRev).toList();

        // Pairs the remote list with the merged one so the next step can tell which merged records
        // the server did not send.
        return listObservable.flatMap(remoteBriefcases ->

                /* merge loaded briefcases, prefer element with highest timestamp; the stored list is
                 * read again here, so what was saved while the request was out is kept */
                merge(remoteBriefcases, loadFromStorage()).map(merged -> Pair.create(remoteBriefcases, merged))

        ).flatMap(briefcasePair -> {
            final List<Briefcase> loadedBriefcases = briefcasePair.first;
            final List<Briefcase> merged = briefcasePair.second;
            final List<Briefcase> toSave = new ArrayList<>();
            // Replacing the cache, saving it and working out the diff all happen under the same
            // lock that saveLocal takes.
            synchronized (BriefcaseHelper.this) {
                inMemoryCopy = merged;
                saveToStorage();

                for (Briefcase b : merged) {
                    // Uses Briefcase equality, so a merged record counts as sent only if an equal
                    // one came back.
                    if (!loadedBriefcases.contains(b)) {
                        toSave.add(b);
                    }
                }
            }

            Observable<List<Briefcase>> res;
            if (toSave.isEmpty()) {
                // Arrays.asList wraps the list so that from emits the whole merged list as one
                // item rather than its elements.
                res = Observable.from(Arrays.asList(merged));
            } else {
                // Saves each unsent record through the provider, waits for the last result and
                // emits the merged list. On any error it logs and still emits the merged list.
                res = Observable.from(toSave)
                        .flatMap(mSocialProvider::briefcaseSave)
                        .last()
                        .map(any -> merged)
                        .onErrorReturn(ex -> {
                            Timber.e(ex, "Can not save briefcase on server");
                            return merged;
                        });
            }

            return res;
        });
    }

    public Observable<List<Briefcase>> getBriefcaseObservable() {

        // Emits the current stored list first, then reloads on the io scheduler each time the
        // preference key changes.
        Observable<List<Briefcase>> listObservable = Observable.just(loadFromStorage());

        Observable<List<Briefcase>> prefsObservable = RxUtils.getSharedPrefUpdateObservable(mSharedPreferences,
                LOCAL_BRIEFCASES)
                .observeOn(Schedulers.io())
                .map(key -> loadFromStorage());

        return Observable.concat(listObservable, prefsObservable).map(RxUtils.emptyIfNull());
    }

    /**
     * Parses the stored JSON, where the "[]" default gives an empty list, replaces the cache, and
     * returns that same list object, so callers that change it change the cache. Failures are
     * rethrown unchecked.
     */
    public synchronized List<Briefcase> loadFromStorage() {
        try {
            String json = mSharedPreferences.getString(LOCAL_BRIEFCASES, "[]");
            inMemoryCopy = mMapper.readValue(json, mMapper.getTypeFactory().constructCollectionType(ArrayList.class, Briefcase.class));
            return inMemoryCopy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized List<Briefcase> getBriefcases() {
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }
        return inMemoryCopy;
    }

    public synchronized <T extends Briefcase> List<T> getBriefcasesByType(Class<T> clazz) {
        ArrayList<T> res = new ArrayList<>();
        for (Briefcase briefcase : getBriefcases()) {
            // isInstance also matches subclasses of the requested type.
            if (clazz.isInstance(briefcase)) {
                res.add(clazz.cast(briefcase));
            }
        }
        return res;
    }

    /**
     * The action runs with the lock held and sees the cached list directly.
     */
    public synchronized <T extends Briefcase> void forEach(Class<T> clazz, Action1<T> action) {
        for (Briefcase briefcase : getBriefcases()) {
            if (clazz.isInstance(briefcase)) {
                T t = clazz.cast(briefcase);
                action.call(t);
            }
        }
    }

    private synchronized void saveToStorage() {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            String json = mMapper.writeValueAsString(inMemoryCopy);
            mSharedPreferences.edit().putString(LOCAL_BRIEFCASES, json).apply();
        } catch (JsonProcessingException e) {
            Timber.e(e, "problem saving local briefcases");
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean isBookmarked(final Bookmarkable bookmarkable) {
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }

        // Only an unhidden FollowBriefcase whose targetId equals the item's id counts; hidden
        // records are kept but ignored.
        for (Briefcase briefcase : inMemoryCopy) {
            if (!(briefcase instanceof FollowBriefcase)) {
                continue;
            }
            FollowBriefcase fb = (FollowBriefcase) briefcase;
            if (bookmarkable.getId().equals(fb.attrs.targetId) && !briefcase.hidden.status) {
                return true;
            }
        }
        return false;
    }

    public void clearNotification(Notification notification) {
        // The record is only stored locally; a later sync pushes it, because the merged list holds
        // it and the remote list does not.
        NotificationClearBriefcase briefcase = new NotificationClearBriefcase(notification.getEvent(), notification.getId());
        saveLocal(briefcase);
    }

    /**
     * Synchronized like isBookmarked, as it reads the same shared list.
     */
    public synchronized boolean isInMySchedule(Session session) {
        // Only an unhidden ScheduleBriefcase whose session attribute equals the session id counts.
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }

        for (Briefcase briefcase : inMemoryCopy) {
            if (!(briefcase instanceof ScheduleBriefcase)) {
                continue;
            }
            ScheduleBriefcase scheduleBriefcase = (ScheduleBriefcase) briefcase;
            if (session.getId().equals(scheduleBriefcase.attrs.session) && !briefcase.hidden.status) {
                return true;
            }
        }
        return false;
    }

    private Observable<Briefcase> syncAllBriefcases(String lastRev) {
        // Each briefcaseSync response is reduced to its items, and the last lambda hands RxUtils
        // each record's rev.
        return RxUtils.loadAllfromLastRev(lastRev, rev -> {
            return mSocialProvider.briefcaseSync(rev).map((BriefcaseListResponse resp) -> resp.items);
        }, briefcase -> briefcase.rev);
    }
}
