/*
 * Shows one project image asset, looked up by the layer's path; if the asset is not found, no view
 * is set. The image is downloaded through GarsaTroAPI and decoded by Glide, animated for GIFs.
 * Scrollable layers wrap the ImageView in a FrameLayout inside a vertical or horizontal scroll
 * view, sized by the layout strategy. A positive scroller offset becomes a margin, and a negative
 * one becomes an initial scroll. getImageView and getCurrentBitmap find the image again in either
 * layout, and onReleaseMemory drops it.
 */
package com.garsatro.apdk.views.layers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.ScrollDirection;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.bumptech.glide.Glide;

/**
 * Displays a single image defined by the AssetDAO.
 * Depending on the ScrollDirection, the image will be scrolled either horizontally or vertically.
 */
public class APImageLayer extends APLayer {
    private static final String TAG = "APImageLayer";
    private Asset image;
    /**
     * Taken from the MIME type guessed from the path, so a ".gif" path is decoded as an animation.
     */
    private boolean isGif;

    public APImageLayer(Context c, LayerDataSource layerDataSource, String analyticsPath,
                        String sourcePageId, LayoutStrategy layoutStrategy) {
        super(c, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);
        String imagePath = mLayerDataSource.getPath();
        image = AssetDao.getAsset(imagePath, mLayerDataSource.getProject());
        if (image == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not find image asset");
            }
            return;
        }
        isGif = TextUtils.equals(ActionHelper.getMimeType(imagePath), "image/gif");
        // Registers this layer with the action helper when one exists.
        if (getActionHelper() != null) {
            getActionHelper().setImageLayer(this);
        }
        // ImageView is wrapped in FrameLayout to handle scroll offsets
        final ImageView imageView = new ImageView(c);
        // FIT_XY stretches the image to the view's exact size, which the scroll branches set to
        // the scaled scroller size.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadImage(imageView);
        if (!layerDataSource.getScrollable()) {
            setView(imageView);
        } else {
            // Listeners are attached to the ImageView before it is wrapped, and the scroll view is
            // then set without them.
            addListenersToView(imageView);

            // Measure ScrollView
            int imageWidth = mLayoutStrategy.scaleMeasure(layerDataSource.getScrollerWidth(), MeasureOrientation.HORIZONTAL);
            int imageHeight = mLayoutStrategy.scaleMeasure(layerDataSource.getScrollerHeight(), MeasureOrientation.VERTICAL);

            // Vertical scrolling
            if (layerDataSource.getScrollDirection() == ScrollDirection.VERTICAL) {
                final int scrollY = mLayoutStrategy.scaleMeasure(layerDataSource.getScrollerY(), MeasureOrientation.VERTICAL);

                // Scaled measured image view
                FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(
                        imageWidth,
                        imageHeight
                );

                // Calculate margin
                if (scrollY > 0) {
                    paramsImage.topMargin = scrollY;
                    paramsImage.leftMargin = 0;
                }

                FrameLayout container = new FrameLayout(c);
                FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(
                        imageWidth,
                        imageHeight
                );

                final ScrollView sv = new ScrollView(c);
                sv.addView(container, paramsContainer);
                container.addView(imageView, paramsImage);

                // A negative offset, for example -40, means the view starts scrolled 40 px down.
                // Posting waits until the ScrollView has laid out its content, so scrollTo has
                // room to move.
                if (scrollY < 0) {
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.scrollTo(0, -scrollY);
                        }
                    });
                }

                setViewWithoutListeners(sv);
            }
            // Horizontal scrolling
            else {
                final int scrollX = mLayoutStrategy.scaleMeasure(layerDataSource.getScrollerX(), MeasureOrientation.HORIZONTAL);

                // Scaled measured image view
                FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(
                        imageWidth,
                        imageHeight
                );

                // Calculate margin
                if (scrollX > 0) {
                    // Mirrors the vertical case: a positive scaled scrollerX becomes a left
                    // margin.
                    paramsImage.topMargin = 0;
                    paramsImage.leftMargin = scrollX;
                }

                FrameLayout container = new FrameLayout(c);
                FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(
                        imageWidth,
                        imageHeight
                );

                final HorizontalScrollView sv = new HorizontalScrollView(c);
                sv.addView(container, paramsContainer);
                container.addView(imageView, paramsImage);

                // A negative scrollX, for example -40, starts the view scrolled 40 px to the right
                // once layout has run.
                if (scrollX < 0) {
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.scrollTo(-scrollX, 0);
                        }
                    });
                }

                setViewWithoutListeners(sv);
            }
        }
    }

    public Asset getImage() {
        return image;
    }

    /**
     * Loads the image from the remote server into the view.
     */
    private void loadImage(@Nullable final ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // After onReleaseMemory image is null, so a later call logs and loads nothing.
        if (image == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w("APImageLayer", "Could not find asset to be downloaded");
            }
            return;
        }
        GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), image.getPath(), false, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                if (assetInfo.isError()) {
                    return;
                }
                Activity activity = APDK.getInstance().getProjectActivity();
                // Glide is tied to the activity's lifecycle, so a missing or destroyed activity
                // skips the decode.
                if (activity == null || activity.isDestroyed()) {
                    return;
                }
                // asGif keeps the animation; other types decode to a single bitmap from the
                // downloaded bytes.
                if (isGif) {
                    Glide.with(activity)
                            .load(assetInfo.getData())
                            .asGif()
                            .into(imageView);
                } else {
                    Glide.with(activity)
                            .load(assetInfo.getData())
                            .asBitmap()
                            .into(imageView);
                }
            }
        });
    }

    @Override
    protected void onReleaseMemory() {
        ImageView imageView = getImageView();
        if (imageView != null) {
            // Clearing the drawable and the asset reference lets the decoded bitmap be freed.
            imageView.setImageBitmap(null);
        }
        image = null;
    }

    @Nullable
    private ImageView getImageView() {
        ImageView imageView = null;
        // A non-scrollable layer sets the ImageView itself as the view.
        if (mView instanceof ImageView) {
            imageView = (ImageView) mView;
        } else if (mView instanceof ScrollView || mView instanceof HorizontalScrollView) {
            // may be inside another container
            for (int i = 0; i < ((FrameLayout) mView).getChildCount(); i++) {
                View child = ((FrameLayout) mView).getChildAt(i);
                if (child instanceof FrameLayout) {
                    for (int j = 0; j < ((FrameLayout) child).getChildCount(); j++) {
                        View subchild = ((FrameLayout) child).getChildAt(j);
                        if (subchild instanceof ImageView) {
                            return (ImageView) subchild;
                        }
                    }
                }
            }
        }
        return imageView;
    }

    @Nullable
    public Bitmap getCurrentBitmap() {
        Bitmap bitmap = null;
        ImageView iv = getImageView();
        if (iv != null) {
            Drawable drawable = iv.getDrawable();
            // Returns null when no image is loaded yet, or when Glide set a non-bitmap drawable
            // such as a GIF.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return bitmap;
    }
}
