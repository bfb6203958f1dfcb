/*
 * Shows an optional image banner with a bold title and details line overlaid on its bottom-left,
 * above a scrolling list of model items, with a thin divider line between the banner and the list.
 * Picasso loads the banner image, either as a rounded-corner bitmap or straight into the
 * ImageView, depending on a resource flag. Once an image arrives, updateListHeight splits the
 * view's height between banner and list. From then on it reruns on every global layout pass until
 * the view is detached. The banner shrinks when needed so the list keeps at least
 * minimumVisibleRows rows visible.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.drawable.RoundedCornerDrawable;
import de.ixlavan.sophia.model.ModelProxy;
import de.ixlavan.sophia.util.LayoutUtil;
import de.ixlavan.sophia.widget.adapter.ModelAdapter;

public class ListView<T extends ModelProxy> extends RelativeLayout {

    public static final int DEFAULT_MIN_VISIBLE_ROWS = 2;
    /**
     * These margins and the row offset are converted through LayoutUtil.toPixel before use;
     * EXTRA_OFFSET is added once to every list-height total.
     */
    private static final int BANNER_TITLE_MARGIN_LEFT = 18, BANNER_TITLE_MARGIN_BOTTOM = 35,
            BANNER_TITLE_SPACING = 8, EXTRA_OFFSET = 20;
    /**
     * The two text sizes are applied in sp units; the radius is used only by the legacy
     * rounded-corner banner.
     */
    private static final float CORNER_RADIUS = 15, BANNER_TITLE_SIZE = 28, BANNER_DETAILS_SIZE = 18;

    private ImageView banner;
    private TextView bannerTitle, bannerDetails;
    private View divider;
    private android.widget.ListView list;

    private boolean useLegacyBanner;
    /**
     * Pending legacy load; kept in a field so the Target stays strongly referenced while Picasso
     * loads it, and so a newer setImageBanner call can cancel it.
     */
    private Target bannerTarget;

    private int minimumVisibleRows = DEFAULT_MIN_VISIBLE_ROWS;

    private ModelAdapter<T> listAdapter;
    /**
     * Non-null exactly while the layout listener is registered, so configureImageBanner adds it
     * only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listHeightUpdater;

    private DoubleTapListener bannerDoubleTapListener;
    private OnItemClickListener<T> listener;

    /**
     * Read only when a banner TextView is first created, so setBannerTitleColors must come before
     * setBannerTitle or setBannerDetails; both default to 0, which is fully transparent.
     */
    private int titleColor, detailsColor;

    /**
     * The other two constructors delegate here, so init runs exactly once per instance.
     */
    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        useLegacyBanner = getResources().getBoolean(R.bool.use_legacy_list_banners);

        banner = new ImageView(getContext());
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setOnTouchListener(bannerDoubleTapListener);
        banner.setId(R.id.listview_banner);
        bannerDoubleTapListener = null;

        // Starts GONE; its height is later overwritten by updateListHeight once an image is
        // present.
        LayoutParams bannerLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        bannerLP.addRule(ALIGN_PARENT_TOP, TRUE);
        bannerLP.addRule(CENTER_HORIZONTAL, TRUE);
        banner.setLayoutParams(bannerLP);
        banner.setVisibility(GONE);

        addView(banner);

        list = new android.widget.ListView(context);
        list.setId(R.id.listview_list);
        // Maps the clicked position back to the model via listAdapter; clicks are ignored when no
        // listener is set.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(listAdapter.getItem(position));
            }
        });
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));

        {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            layoutParams.addRule(CENTER_HORIZONTAL, TRUE);
            // alignWithParent lets the BELOW rule fall back to the parent's top while the banner
            // is GONE, so the list then fills from the top.
            layoutParams.addRule(BELOW,  R.id.listview_banner);
            layoutParams.alignWithParent = true;
            list.setLayoutParams(layoutParams);
        }

        addView(list);

        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.grey_darkest));
        divider.setVisibility(INVISIBLE);
        {
            // A one-pixel line anchored just above the list, which places it between the banner
            // and the list.
            LayoutParams dividerLP = new LayoutParams(LayoutParams.FILL_PARENT, 1);
            dividerLP.addRule(ABOVE, R.id.listview_list);
            divider.setLayoutParams(dividerLP);
        }
        addView(divider);

        setBackgroundColor(getResources().getColor(R.color.listview_background));
    }

    public void setAdapter(ModelAdapter<T> listAdapter) {
        this.listAdapter = listAdapter;
        list.setAdapter(listAdapter);
        // Recomputes the split, since the maximum list height depends on the adapter's item count.
        updateListHeight();
    }

    public void setBannerDoubleTapListener(DoubleTapListener listener) {
        if (this.banner == null) {
            this.bannerDoubleTapListener = listener;
        } else {
            banner.setOnTouchListener(listener);
        }
    }

    /**
     * A null path hides the banner and divider and clears the image, which turns updateListHeight
     * into a no-op; a non-null path shows them before the image has loaded.
     */
    public void setImageBanner(Uri path) {
        divider.setVisibility(path != null ? View.VISIBLE : View.GONE);
        banner.setVisibility(path != null ? View.VISIBLE : View.GONE);
        // Cancels an unfinished legacy load so an older image cannot land after a newer request.
        if (bannerTarget != null) {
            Picasso.with(getContext()).cancelRequest(bannerTarget);
        }

        if (path != null) {
            if (useLegacyBanner) {
                bannerTarget = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.e(ListView.class.getSimpleName(), "Failed to load banner image: " + path);
                    }
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        banner.setImageDrawable(new RoundedCornerDrawable(
                                bitmap,
                                new RoundedCornerDrawable.Config(RoundedCornerDrawable.FitMode.FIT_WIDTH, CORNER_RADIUS),
                                getResources()
                        ));
                        configureImageBanner();
                        // Once delivered, the target no longer needs cancelling.
                        bannerTarget = null;
                    }
                };
                Picasso.with(getContext()).load(path).into(bannerTarget);
            } else {
                // Drops any earlier request still bound to the ImageView before starting the new
                // one.
                Picasso.with(getContext()).cancelRequest(banner);
                Picasso.with(getContext()).load(path).into(banner, new Callback() {
                    @Override
                    public void onSuccess() {
                        configureImageBanner();
                    }

                    @Override
                    public void onError() {
                        Log.e(ListView.class.getSimpleName(), "Failed to load banner image: " + path);
                    }
                });
            }
        } else {
            banner.setImageDrawable(null);
        }
    }

    /**
     * Sizes immediately, then keeps resizing on each global layout, for example after rotation or
     * when getHeight was still 0.
     */
    private void configureImageBanner() {
        updateListHeight();

        if (listHeightUpdater == null) {
            listHeightUpdater = this::updateListHeight;
            getViewTreeObserver().addOnGlobalLayoutListener(listHeightUpdater);
        }
    }

    public void setMinimumVisibleRows(int minimumVisibleRows) {
        this.minimumVisibleRows = minimumVisibleRows;
        updateListHeight();
    }

    /**
     * Does nothing until both an adapter and a banner image exist. Heights are derived from the
     * view's height, the image's aspect ratio and the row counts.
     */
    private void updateListHeight() {
        if (listAdapter != null && banner.getDrawable() != null) {
            int layoutHeight = getHeight();
            // A zero height means no layout pass has happened yet; the global layout listener
            // calls this again later.
            if (layoutHeight == 0) {
                return; // not layed out yet
            }
            int itemHeight = listAdapter.getItemSize().cellHeight;

            int minimumListHeight = LayoutUtil.toPixel(minimumVisibleRows * itemHeight + EXTRA_OFFSET, this);
            int maximumListHeight = LayoutUtil.toPixel(listAdapter.getCount() * itemHeight + EXTRA_OFFSET, this);
            int bannerHeight;
            int listHeight;

            // Scales the image to the full width while keeping its aspect ratio, for example
            // 400x200 on an 800-pixel-wide view gives 400.
            bannerHeight = Math.round(this.banner.getDrawable().getIntrinsicHeight() * ((float) getWidth() /
                    this.banner.getDrawable().getIntrinsicWidth()));

            // Example with layout 1000, banner 400, minimum list 300, maximum 900: 700 fits, so
            // the list gets min(900, 600) = 600. With banner 800 instead, 1100 exceeds 1000, so
            // the list gets its minimum 300 and the banner shrinks to 700. In this branch the max
            // always yields minimumListHeight.
            if (bannerHeight + minimumListHeight > layoutHeight) {
                listHeight = Math.max(minimumListHeight, layoutHeight - bannerHeight);
                bannerHeight = layoutHeight - listHeight;
            } else {
                listHeight = Math.min(maximumListHeight, layoutHeight - bannerHeight);
            }

            // Requests layout only on a real change; because requestLayout triggers another global
            // layout that calls this method again, unconditional requests would loop.
            if (this.banner.getLayoutParams().height != bannerHeight) {
                this.banner.getLayoutParams().height = bannerHeight;
                this.banner.requestLayout();
            }

            if (list.getLayoutParams().height != listHeight) {
                list.getLayoutParams().height = listHeight;
                list.requestLayout();
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.listener = listener;
    }

    public void setBannerTitleColors(int titleColor, int detailsColor) {
        this.titleColor = titleColor;
        this.detailsColor = detailsColor;
    }

    /**
     * Creates the title view on first non-null text and re-anchors any details view above it; null
     * text removes the title and drops the details back to the banner's bottom edge.
     */
    public void setBannerTitle(CharSequence text) {
        if (text != null) {
            if (bannerTitle == null) {
                bannerTitle = new TextView(getContext());
                bannerTitle.setTextColor(titleColor);
                bannerTitle.setTypeface(Typeface.DEFAULT_BOLD);
                bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BANNER_TITLE_SIZE);
                bannerTitle.setId(R.id.listview_banner_title);

                LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(ALIGN_BOTTOM, R.id.listview_banner);
                layoutParams.bottomMargin = LayoutUtil.toPixel(BANNER_TITLE_MARGIN_BOTTOM, this);
                layoutParams.leftMargin = LayoutUtil.toPixel(BANNER_TITLE_MARGIN_LEFT, this);
                addView(bannerTitle, layoutParams);
            }
            bannerTitle.setText(text);

            if (bannerDetails != null) {
                LayoutParams layoutParams = (LayoutParams) bannerDetails.getLayoutParams();
                layoutParams.bottomMargin = LayoutUtil.toPixel(BANNER_TITLE_SPACING, this);
                // A rule value of 0 clears ALIGN_BOTTOM, so only the ABOVE rule positions the
                // details.
                layoutParams.addRule(ALIGN_BOTTOM, 0);
                layoutParams.addRule(ABOVE, R.id.listview_banner_title);
                bannerDetails.invalidate();
            }
        } else {
            if (bannerTitle != null) {
                removeView(bannerTitle);
                bannerTitle = null;
            }

            if (bannerDetails != null) {
                LayoutParams layoutParams = (LayoutParams) bannerDetails.getLayoutParams();
                layoutParams.bottomMargin = LayoutUtil.toPixel(BANNER_TITLE_MARGIN_BOTTOM, this);
                layoutParams.addRule(ABOVE, 0);
                layoutParams.addRule(ALIGN_BOTTOM, R.id.listview_banner);
                bannerDetails.invalidate();
            }
        }
    }

    /**
     * Details sit above the title if one exists, otherwise on the banner's bottom edge;
     * setBannerTitle moves them later if the title appears or disappears.
     */
    public void setBannerDetails(CharSequence text) {
        if (text != null) {
            if (bannerDetails == null) {
                bannerDetails = new TextView(getContext());
                bannerDetails.setTextColor(detailsColor);
                bannerDetails.setTypeface(Typeface.DEFAULT_BOLD);
                bannerDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, BANNER_DETAILS_SIZE);

                LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = LayoutUtil.toPixel(BANNER_TITLE_MARGIN_LEFT, this);
                if (bannerTitle != null) {
                    layoutParams.addRule(ABOVE, R.id.listview_banner_title);
                    layoutParams.bottomMargin = LayoutUtil.toPixel(BANNER_TITLE_SPACING, this);
                } else {
                    layoutParams.addRule(ALIGN_BOTTOM, R.id.listview_banner);
                    layoutParams.bottomMargin = LayoutUtil.toPixel(BANNER_TITLE_MARGIN_BOTTOM, this);
                }
                addView(bannerDetails, layoutParams);
            }
            bannerDetails.setText(text);
        } else {
            if (bannerDetails != null) {
                removeView(bannerDetails);
                bannerDetails = null;
            }
        }
    }

    /**
     * Stops any banner load and unregisters the height listener; clearing the field lets a later
     * configureImageBanner register it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Picasso.with(getContext()).cancelRequest(banner);
        getViewTreeObserver().removeOnGlobalLayoutListener(listHeightUpdater);
        listHeightUpdater = null;
    }

    /**
     * Receives the adapter's model item for the clicked row rather than its position.
     */
    public interface OnItemClickListener<T extends ModelProxy> {
        void onItemClick(T modelProxy);
    }
}
