package amazon;

import android.graphics.Bitmap;

import com.brivivel.android.app.utils.rx.RxUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Uploads photos to the photo store, an S3-style bucket: a photo is PUT under a new random name
 * and then served by a GET of that same address.
 */
public final class AmazonS3Tool {

    /** System property naming the store's base address, read on every upload. */
    public static final String STORE_URL_PROPERTY = "brivivel.photos.url";
    public static final String DEFAULT_STORE_URL = "https://photos.event-platform.example/";

    private static final String PHOTOS_FOLDER = "photos/";
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    private static final int JPEG_QUALITY = 85;

    /**
     * One client is shared by all uploads, so they share its connection pool.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    private AmazonS3Tool() {
    }

    /**
     * A stored photo; {@link #getUrl()} (and toString) is the address it is served at.
     */
    public static final class UploadedPhoto {
        private final String mUrl;

        UploadedPhoto(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    /**
     * Compresses the bitmap to JPEG on the io scheduler and uploads it when subscribed. Emits the
     * stored photo once the store accepted it; a refused upload fails with an IOException.
     */
    public static Observable<UploadedPhoto> uploadPhoto(final Bitmap bitmap) {
        return Observable.defer(() -> {
            // Deferred so every subscription picks a new random name and reads the base address
            // again. A retried upload therefore goes to a fresh address and never overwrites an
            // earlier photo.
            final String url = storeUrl() + PHOTOS_FOLDER + UUID.randomUUID() + ".jpg";

            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality is on the 0 to 100 scale. The whole JPEG is held in memory before the
            // request is built.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);

            final Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(JPEG, jpeg.toByteArray()))
                    .build();

            return RxUtils.fromOkCall(sHttpClient.newCall(request))
                    .flatMap(response -> {
                        try {
                            // Only the status is needed. Closing the body lets the connection be
                            // reused.
                            response.body().close();
                        } catch (IOException ignored) {
                            // the answer has no content we need
                        }
                        // Any status outside 200 to 299 becomes an error carrying the code and the
                        // address.
                        return response.isSuccessful()
                                ? Observable.just(new UploadedPhoto(url))
                                : Observable.<UploadedPhoto>error(new IOException(
                                        "photo upload refused: HTTP " + response.code() + " for " + url));
                    });
        }).subscribeOn(Schedulers.io());
    }

    private static String storeUrl() {
        final String base = System.getProperty(STORE_URL_PROPERTY, DEFAULT_STORE_URL);
        return base.endsWith("/") ? base : base + "/";
    }
}
