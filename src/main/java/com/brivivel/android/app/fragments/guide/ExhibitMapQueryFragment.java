/*
 * Shows one image, loaded from a URL passed in the fragment arguments, in a zoomable photo view,
 * with a progress layout that reports a loading, loaded or error state. onViewCreated starts the
 * load, and the Picasso callback moves the layout to its final state. onDestroyView cancels any
 * load still aimed at the photo view.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.widget.ProgressLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

public class ExhibitMapQueryFragment extends BaseQueryFragment {
    @InjectView(R.id.image_view)
    protected PhotoView mPhotoView;
    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query_exhibit_map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The URL is read under the base query fragment's argument key; a null or empty value
        // leads to the error branch below.
        String url = getArguments().getString("BaseQueryFragment.PARAM_ARG");

        mProgressLayout.setHideMode(ProgressLayout.HideMode.INVISIBLE);

        if (!TextUtils.isEmpty(url)) {
            Picasso.with(getActivity())
                    .load(url)
                    .fit()
                    .centerInside()
                    .into(mPhotoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        }

                        @Override
                        public void onError() {
                            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Error");
                        }
                    });
            // The progress state is shown while the request is outstanding.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        } else {
            // No request is made without a URL, so the error state is set directly.
            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Error");
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling when the view goes stops the callback from touching the progress layout of a
        // destroyed view; a pause leaves the load running.
        Picasso.with(getActivity()).cancelRequest(mPhotoView);
    }
}
