/*
 * Offers a dialog for picking an image from the camera, the gallery or a social network avatar
 * listed in a profile, and returns the choice as an Observable<Uri>. Each request takes its own
 * request code from a counter. Camera and gallery choices start an activity for result, and
 * onActivityResult pushes every result into one shared subject that each pending request filters
 * by its code. The dialog emits one inner Observable per choice, which merge flattens into the
 * returned stream. Cancelling the dialog or the launched activity makes the stream fail with
 * "Canceled".
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public class ImagePickFragment extends Fragment {

    /**
     * Dialog list adapter whose rows show a label with an icon drawn to the left of the text.
     */
    static class ArrayAdapterWithIcon
            extends ArrayAdapter<Pair<String, Integer>> {

        public ArrayAdapterWithIcon(Context context, List<Pair<String, Integer>> objects) {
            super(context, android.R.layout.select_dialog_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<String, Integer> item = getItem(position);
            // Reuses the platform's select_dialog_item row, then overwrites text1 with the pair's
            // label and sets its resource id as the left drawable.
            View view = super.getView(position, convertView, parent);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(item.first);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.second, 0, 0, 0);
            // 12dp is converted to pixels for the current screen, so at density 2.0 the icon gap
            // is 24px.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return view;
        }
    }

    /**
     * getAndIncrement hands out 4 to the first request, then 5, and so on, and stays distinct even
     * across threads.
     */
    private final AtomicInteger mCurrentRequestCode = new AtomicInteger(4);
    /**
     * Hot subject fed only by onActivityResult, so a request sees only results that arrive after
     * its filter has subscribed.
     */
    private final PublishSubject<ImgageIntentBundle> resultIntents = PublishSubject.create();

    public Observable<Uri> requestImage(Context context) {
        // Without a profile and a manager, the dialog lists only the camera and gallery rows.
        return requestImage(null, null, context);
    }

    public Observable<Uri> requestImage(Profile profile, SocialNetworkManager socialManager, Context context) {
        // The code is fixed when this is called, not when the Observable is subscribed.
        final int requestCode = mCurrentRequestCode.getAndIncrement();
        return selectImage(requestCode, context, profile, socialManager);
    }

    protected Observable<Uri> selectImage(final int requestCode, final Context context, Profile profile, final SocialNetworkManager socialManager) {
        final List<Pair<String, Integer>> items = new ArrayList<>();
        items.add(Pair.create("Camera", android.R.drawable.ic_menu_camera));
        items.add(Pair.create("Gallery", android.R.drawable.ic_menu_gallery));

        // Maps a dialog row position to a social key. Rows 0 and 1 are camera and gallery, so two
        // accepted social keys land at rows 2 and 3.
        final SparseArrayCompat<String> keys = new SparseArrayCompat<>();
        if (profile != null && socialManager != null) {
            for (String key : profile.social.keySet()) {
                String value = profile.social.get(key);
                // The "brivivel" entry and entries with an empty value get no row.
                if (!key.equals("brivivel") && !TextUtils.isEmpty(value)) {
                    items.add(Pair.create(Utils.getSocialNetworkName(key,context), Utils.getSocialNetworkIconResource(key)));
                    keys.append(items.size() - 1, key);
                }
            }
        }

        // The dialog is built and shown on each subscription, and merge forwards whatever the
        // chosen inner Observable emits.
        return Observable.merge(Observable.<Observable<Uri>>create(new Observable.OnSubscribe<Observable<Uri>>() {
            @Override
            public void call(final Subscriber<? super Observable<Uri>> subscriber) {
                new AlertDialog.Builder(context).setAdapter(new ArrayAdapterWithIcon(context, items), (dialog, which) -> {
                    if (which == 0) {//camera
                        final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("outputX", 2048);
                        intent.putExtra("outputY", 2048);
                        // The temporary file's path is kept so the result can be turned into a
                        // file URI, without reading the result intent's data.
                        final File file = Utils.cretateTmpFile(context);

                        final String cameraPhotoPath = file.getAbsolutePath();
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                        startActivityForResult(intent, requestCode);
                        // The waiting stream is emitted right after launching, so its filter is
                        // already subscribed before the result is delivered.
                        subscriber.onNext(cameraGalleryUri(cameraPhotoPath, requestCode));

                    } else if (which == 1) {//gallery
                        final Intent intent = new Intent();
                        intent.putExtra("outputX", 2048);
                        intent.putExtra("outputY", 2048);
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
                        // A null path makes cameraGalleryUri take the URI from the result intent's
                        // data.
                        subscriber.onNext(cameraGalleryUri(null, requestCode));

                    } else {//socials
                        String snKey = keys.get(which);
                        // valueOf throws IllegalArgumentException if the key matches no constant
                        // of the app's SocialNetwork enum.
                        SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(socialManager, com.brivivel.android.app.model.SocialNetwork.valueOf(snKey));
                        Observable<SocialPerson> socialPerson = SocialManagerUtils.loginObservable(socialNetwork).flatMap(p -> SocialManagerUtils.requestPersonObservable(socialNetwork));
                        // Logs in first, then requests the person and maps its avatar URL. cache()
                        // makes the login and request run at most once and replays the result to
                        // later subscribers.
                        Observable<Uri> urlObs = socialPerson.map(person -> Uri.parse(person.avatarURL)).cache();
                        subscriber.onNext(urlObs);
                    }
                }).setOnCancelListener((di) -> {
                    // Emitting an error Observable makes merge end the returned stream with that
                    // error.
                    subscriber.onNext(Observable.<Uri>error(new RuntimeException("Canceled")));
                }).setTitle("Get image from ...").create().show();

            }
        }));
    }


    /**
     * Keeps only results carrying this request code and fails the stream on any result other than
     * RESULT_OK. It yields the camera file URI when a path is given, otherwise the URI from the
     * result data. first() completes after one match and unsubscribes.
     */
    public Observable<Uri> cameraGalleryUri(final String cameraPhotoPath, final int requestCode) {
        return resultIntents
                .filter((r) -> {
                    return r.requestCode == requestCode;
                })
                .map((r) -> {
                    if (r.resultCode != Activity.RESULT_OK) {
                        throw new RuntimeException("Canceled");
                    }
                    return cameraPhotoPath != null ? Uri.fromFile(new File(cameraPhotoPath)) : r.data.getData();
                })
                .first(); // unsubscribe after first result
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded whatever its code, and filters with other codes simply ignore
        // it.
        resultIntents.onNext(new ImgageIntentBundle(requestCode, resultCode, data));
    }

    /**
     * Immutable holder for one activity result, routed through the shared subject.
     */
    static class ImgageIntentBundle {
        final int requestCode;
        final int resultCode;
        final Intent data;

        private ImgageIntentBundle(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
