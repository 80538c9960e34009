/*
 * A header banner view that draws an event or app appearance in one of four layouts: a plain
 * banner image, text only, a rounded icon on a colour, or a rounded icon over a blurred copy of
 * itself. Every public setter first calls setMode, which clears the children, inflates that mode's
 * layout and re-injects the optional view fields. Only then does it fill text through setText and
 * start Picasso loads. The header string from Appearance or EventCard picks the mode, and an
 * unknown string throws. The view's height is always forced to 3/8 of its width.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.Appearance;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.transformation.BlurTransformation;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

/**
 * The mEventsList and mSubtitle fields carry state from setApperence into setText, so they must be
 * set before a mode setter runs.
 */
public class HeaderView extends FrameLayout {
    /**
     * Formats as month.day, e.g. the 7th of March becomes "03.07".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM.dd");
    /**
     * Starts from the XML attribute in init; each setMode call replaces it.
     */
    private Mode mMode;

    /**
     * Shown in the location view instead of the real location only when mEventsList is true.
     */
    private String mSubtitle;
    private boolean mEventsList;

    /**
     * Every injected view is optional because each mode's layout holds only some of them; after
     * setMode the fields for absent views may be null.
     */
    @InjectView(R.id.headline) @Optional
    TextView mHeadline;

    @InjectView(R.id.date) @Optional
    TextView mDate;

    @InjectView(R.id.backgroud_header) @Optional
    ImageView mBackgroudHeader;

    @InjectView(R.id.banner_image_view) @Optional
    ImageView mBannerImageView;

    @InjectView(R.id.placeholder_image_view) @Optional
    ImageView mPlaceholderImageView;

    @InjectView(R.id.location) @Optional
    TextView mLocation;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Default background used until an appearance or event card colour replaces it.
        setBackgroundColor(getResources().getColor(R.color.appearance_light_blue));

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.HeaderView, 0, 0);

        try {
            // The first styleable attribute is used as an ordinal into Mode, with default 0
            // meaning BANNER, and a value past the last constant throws. No layout is inflated
            // here, so the view has no children until a setter calls setMode.
            mMode = Mode.values()[a.getInteger(0, 0)];
        } finally {
            // Recycling in finally returns the TypedArray even when the ordinal lookup throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exactly 3/8 of the given width; a width of 800 px gives a 300 px
        // header.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(width * 3 / 8, View.MeasureSpec.EXACTLY));
    }

    public void setBanner(final Appearance appearance) {
        setMode(Mode.BANNER);
        // When the banner URL equals the configured string resource, the image bundled in the
        // app's assets is loaded instead of fetching it.
        if (appearance.banner.origin.cropUrl.equals(getContext()
                .getString(R.string.header_banner_url))) {
            Picasso.with(getContext())
                    .load("file:///android_asset/header_banner.png")
                    .fit().centerCrop().into(mBannerImageView);
        } else {
            Picasso.with(getContext())
                    .load(appearance.banner.origin.cropUrl)
                    .fit()
                    .centerCrop()
                    .into(mBannerImageView);

        }
    }

    public void setTextOnly(Appearance appearance) {
        setMode(Mode.TEXT_ONLY);
        setText(appearance.headline, appearance.dates, appearance.location);
    }

    /**
     * Text is filled before the icon load, and the icon view's background must be a
     * GradientDrawable for the cast below. That background gets a darker stroke of the colour, of
     * zero width when the appearance is not framed.
     */
    public void setIconColor(Appearance appearance, final int c) {
        setMode(Mode.ICON_COLOR);

        setText(appearance.headline, appearance.dates, appearance.location);

        final GradientDrawable drawable
                = (GradientDrawable) mBannerImageView.getBackground();

        if (appearance.framed) {
            drawable.setStroke(
                    (int) getResources().getDimension(R.dimen.header_icon_border),
                    Utils.darkerColor(c));
        } else {
            drawable.setStroke(0, Utils.darkerColor(c));
        }

        // A missing icon or origin is caught, leaving imageUrl null; Picasso treats a null path as
        // no request and shows the placeholder.
        String imageUrl = null;
        try {
            imageUrl = appearance.icon.origin.cropUrl;
        } catch (Exception e) { }

        Picasso.with(getContext())
                .load(imageUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(new RoundedTransformation(
                                getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.round_radius),
                                appearance.framed ?
                                        getContext().getResources()
                                                .getDimensionPixelSize(R.dimen.event_icon_border)
                                        : 0)
                )
                .into(mBannerImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The callback can arrive after setMode has switched to a layout without
                        // this view, which leaves the field null.
                        if (mBannerImageView != null) {
                            mBannerImageView.setBackgroundColor(c);
                        }
                    }

                    @Override
                    public void onError() {}
                });
    }

    /**
     * Loads the same icon twice: once rounded into the banner view, and once blurred into the
     * background image. Unlike setIconColor, the URL chain is read without a catch, so a missing
     * icon or origin throws here.
     */
    public void setBlurredIcon(Appearance appearance, final int c) {
        setMode(Mode.BLURRED_ICON);

        setText(appearance.headline, appearance.dates, appearance.location);

        final GradientDrawable drawable
                = (GradientDrawable) mBannerImageView.getBackground();

        if (appearance.framed) {
            drawable.setStroke(
                    (int) getResources().getDimension(R.dimen.header_icon_border),
                    Utils.darkerColor(c));
        } else {
            drawable.setStroke(0, Utils.darkerColor(c));
        }

        Picasso.with(getContext())
                .load(appearance.icon.origin.cropUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(new RoundedTransformation(
                                getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.round_radius),
                                appearance.framed ?
                                        getContext().getResources()
                                                .getDimensionPixelSize(R.dimen.event_icon_border)
                                        : 0)
                )
                .into(mBannerImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (mBannerImageView != null) {
                            mBannerImageView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    @Override
                    public void onError() {}
                });

        Picasso.with(getContext())
                .load(appearance.icon.origin.cropUrl)
                .fit()
                .centerCrop()
                .transform(new BlurTransformation())
                .into(mBackgroudHeader);
    }

    /**
     * Clearing the children discards any text or image set earlier, which is why every setter
     * calls this first and fills the views afterwards. ButterKnife then rebinds the fields to the
     * new layout.
     */
    public void setMode(Mode mode) {
        removeAllViews();

        mMode = mode;
        switch (mMode) {
            case BANNER:
                LayoutInflater.from(getContext()).inflate(R.layout.widget_header_banner, this);
                break;
            case TEXT_ONLY:
                LayoutInflater.from(getContext()).inflate(R.layout.widget_header_text_only, this);
                break;
            case ICON_COLOR:
                LayoutInflater.from(getContext()).inflate(R.layout.widget_header_icon_color, this);
                break;
            case BLURRED_ICON:
                LayoutInflater.from(getContext()).inflate(R.layout.widget_header_blured_icon, this);
                break;
        }

        ButterKnife.inject(this, this);
    }

    /**
     * The background takes the colour as given, with no -1 check as in setColor. The header string
     * picks the same four modes as setApperence, and the dates are built from the card.
     */
    public void setEventCard(EventCard eventCard, final int color) {
        setBackgroundColor(color);

        switch (eventCard.header) {
            case "text":
                setTextOnly(eventCard);
                break;
            case "banner":
                setBanner(eventCard);

                break;
            case "icon-color":
                setIconColor(eventCard, color);

                break;
            case "icon-icon":
                setBlurredIcon(eventCard, color);
                break;
            default:
                throw new IllegalStateException("unknown type for appConfigDetails.appearance.header: "
                        + eventCard.header);
        }
    }

    private void setBlurredIcon(EventCard eventCard, final int c) {
        setMode(Mode.BLURRED_ICON);

        // The date line joins start and end, e.g. "03.07 - 03.09".
        setText(eventCard.name, DATE_FORMAT.format(eventCard.startDate) + " - " + DATE_FORMAT.format(eventCard.endDate), eventCard.venue);

        final GradientDrawable drawable
                = (GradientDrawable) mBannerImageView.getBackground();

        // Event cards are never framed, so the stroke width and the rounded border are always 0.
        boolean framed = false;
        if (framed) {
            drawable.setStroke(
                    (int) getResources().getDimension(R.dimen.header_icon_border),
                    Utils.darkerColor(c));
        } else {
            drawable.setStroke(0, Utils.darkerColor(c));
        }

        Picasso.with(getContext())
                .load(eventCard.icon.origin.cropUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(new RoundedTransformation(
                                getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.round_radius),
                                framed ?
                                        getContext().getResources()
                                                .getDimensionPixelSize(R.dimen.event_icon_border)
                                        : 0)
                )
                .into(mBannerImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The background change is posted to the view's message queue rather than
                        // applied directly inside the callback; by then setMode may have rebound the
                        // fields, so the field is re-checked before use.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (mBannerImageView != null) {
                                    mBannerImageView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {}
                });

        Picasso.with(getContext())
                .load(eventCard.icon.origin.cropUrl)
                .fit()
                .centerCrop()
                .transform(new BlurTransformation())
                .into(mBackgroudHeader);
    }

    private void setIconColor(EventCard eventCard, final int c) {
        setMode(Mode.ICON_COLOR);

        setText(eventCard.name, DATE_FORMAT.format(eventCard.startDate) + " - " + DATE_FORMAT.format(eventCard.endDate), eventCard.venue);

        final GradientDrawable drawable
                = (GradientDrawable) mBannerImageView.getBackground();

        boolean framed = false;
        if (framed) {
            drawable.setStroke(
                    (int) getResources().getDimension(R.dimen.header_icon_border),
                    Utils.darkerColor(c));
        } else {
            drawable.setStroke(0, Utils.darkerColor(c));
        }

        Picasso.with(getContext())
                .load(eventCard.icon.origin.cropUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(new RoundedTransformation(
                                getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.round_radius),
                                framed ?
                                        getContext().getResources()
                                                .getDimensionPixelSize(R.dimen.event_icon_border)
                                        : 0)
                )
                .into(mBannerImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // As in setBlurredIcon, the background colour is applied through post and
                        // the field is re-checked when the runnable runs.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (mBannerImageView != null) {
                                    mBannerImageView.setBackgroundColor(c);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {}
                });
    }

    /**
     * Unlike the Appearance overload, there is no check for the bundled asset banner; the URL is
     * always loaded.
     */
    private void setBanner(EventCard eventCard) {
        setMode(Mode.BANNER);
        Picasso.with(getContext())
                .load(eventCard.banner.origin.cropUrl)
                .fit()
                .centerCrop()
                .into(mBannerImageView);
    }

    /**
     * The banner layout is shown with a white background and no image load.
     */
    public void showPlaceholder() {
        setBackgroundColor(Color.WHITE);
        setMode(Mode.BANNER);
    }

    private void setTextOnly(EventCard eventCard) {
        setMode(Mode.TEXT_ONLY);
        setText(eventCard.name, DATE_FORMAT.format(eventCard.startDate) + " - " + DATE_FORMAT.format(eventCard.endDate), eventCard.venue);
    }

    public void setApperence(Appearance appearance) {
        setApperence(appearance, false);
    }

    /**
     * Both fields are stored before the mode switch because setText reads them.
     */
    public void setApperence(Appearance appearance, boolean eventsList) {
        this.mEventsList = eventsList;

        this.mSubtitle = appearance.subtitle;

        // If Utils.getColor returns -1, the background is left unchanged, but -1 is still passed
        // on as the icon colour.
        final int color = setColor(appearance.color);

        switch (appearance.header) {
            case "text":
                setTextOnly(appearance);
                break;
            case "banner":
                setBanner(appearance);
                break;
            case "icon-color":
                setIconColor(appearance, color);
                break;
            case "icon-icon":
                setBlurredIcon(appearance, color);
                break;
            default:
                throw new IllegalStateException("unknown type for appConfigDetails.appearance.header: "
                        + appearance.header);
        }
    }

    private int setColor(String color) {

        int c = Utils.getColor(getContext(), color);

        // Only a parsed colour, meaning any result other than -1, replaces the background.
        if (c != -1) {
            setBackgroundColor(c);
        }

        return c;
    }

    private void setText(String headline, String dates, String location) {
        // In normal mode each value goes through Utils.setValueOrHide. In events-list mode the
        // location view loses its compound drawables and shows the subtitle, and the date view is
        // always hidden. That mode needs mLocation and mDate present in the current layout.
        if (!mEventsList) {
            Utils.setValueOrHide(headline, mHeadline);
            Utils.setValueOrHide(dates, mDate);
            Utils.setValueOrHide(location, mLocation);
        } else {
            Utils.setValueOrHide(headline, mHeadline);
            mLocation.setCompoundDrawables(null, null, null, null);
            Utils.setValueOrHide(mSubtitle, mLocation);
            mDate.setVisibility(GONE);
        }

    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * The constant order matters because init maps the XML integer attribute to a constant by
     * ordinal.
     */
    public enum Mode {
        BANNER, TEXT_ONLY, ICON_COLOR, BLURRED_ICON
    }
}
