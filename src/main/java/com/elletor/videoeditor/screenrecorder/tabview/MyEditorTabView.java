/*
 * A tab offering two entry points, edit video and edit photo, each opening a single-item media
 * picker that hands off to an editing activity. It can also show optional promo rows for other
 * apps and a native ad slot. loadItems runs in the background, reads the video and photo promos
 * from MainActivity's layout profile, and returns a one-element placeholder list so the base class
 * goes on to showContent. showContent then uses those promo fields and sets adLayout. loadAd
 * queues a one-time ad render into that layout.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.activity.MediaPicker;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.CustomMediaPickerActivity;
import com.elletor.videoeditor.screenrecorder.activity.CustomOptionPickerActivity;
import com.elletor.videoeditor.screenrecorder.activity.EditPhotoActivity;
import com.elletor.videoeditor.screenrecorder.activity.EditVideoActivity;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;

import java.util.ArrayList;

import unnamed.ActivityUtils;
import unnamed.AdPlacement;
import unnamed.AdRenderer;
import unnamed.AppItem;
import unnamed.AppUtils;
import unnamed.LayoutProfile;
import unnamed.PremiumPreferences;
import unnamed.StringUtils;

public class MyEditorTabView extends AbstractTabView<Object> implements View.OnClickListener {

    /**
     * Handler() binds to the looper of the thread that constructs the view, so adRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * loadItems sets these two promo fields on the worker thread, and showContent and onClick read
     * them on the UI thread. Null means there is no promo.
     */
    private AppItem photoPromo;
    private AppItem videoPromo;
    /**
     * Null until showContent has inflated the layout.
     */
    private FrameAdLayout adLayout;
    /**
     * Once true, adRunnable does nothing, so at most one ad render happens per view instance.
     */
    private boolean promoShown;

    public MyEditorTabView(Activity activity) {
        super(activity);

        // Loading starts as soon as the view is constructed, or after layout if the view is not
        // laid out yet.
        load();
    }

    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            // Rendering needs all of the following: a SuperActivity host, no earlier render, an
            // inflated layout, a host that is not finishing, and a user without premium.
            if (activity instanceof SuperActivity
                    && !promoShown
                    && adLayout != null
                    && !ActivityUtils.isFinishing(activity)
                    && !PremiumPreferences.isPremium(activity)) {
                try {
                    // The flag is set before rendering, so a render that throws is not retried by
                    // a later loadAd.
                    promoShown = true;

                    SuperActivity context = (SuperActivity) activity;
                    AdPlacement builder = new AdPlacement().setEnabled(true);
                    // adLayout is assigned in showContent; a call before it waits for the next one.
                    AdRenderer.renderNative(activity, adLayout.getTemplateView(), true, builder, null);
                    context.loadNativeAdSimple(adLayout.getMonetizeView(), builder);
                } catch (Throwable e) {
                }
            }
        }
    };

    @Override
    protected ArrayList<Object> loadItems() {
        // The single placeholder keeps the list non-empty, so deliverResult picks showContent over
        // the retry button. The content itself ignores the items.
        ArrayList<Object> results = new ArrayList<>(1);
        results.add(new Object());

        // With a null profile the promo fields keep whatever an earlier load left in them, which
        // is null on the first load.
        LayoutProfile layoutProfile = MainActivity.getLayoutProfile(activity, true);
        if (layoutProfile != null) {
            this.videoPromo = layoutProfile.getVideoPromo();
            this.photoPromo = layoutProfile.getPhotoPromo();
        }
        return results;
    }

    @Override
    protected void showContent(ArrayList<Object> items) {
        super.showContent(items);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without attaching, so the view is added only after gravity is switched at the
        // end of the method.
        View rootView = inflater.inflate(R.layout.layout_editor_view, this, false);

        adLayout = rootView.findViewById(R.id.container_view);

        View editVideo = rootView.findViewById(R.id.btn_edit_video);
        editVideo.setOnClickListener(this);
        View editPhoto = rootView.findViewById(R.id.btn_edit_photo);
        editPhoto.setOnClickListener(this);
        TextView videoTitle = rootView.findViewById(R.id.btn_edit_video2);
        TextView photoTitle = rootView.findViewById(R.id.btn_edit_photo2);
        View videoPromoView = rootView.findViewById(R.id.promo_video_view);
        View photoPromoView = rootView.findViewById(R.id.promo_photo_view);

        videoTitle.setOnClickListener(this);
        photoTitle.setOnClickListener(this);

        // The title is replaced only when it is non-blank, and the promo view is shown only when a
        // package name is set. For example, a promo with a title but a blank package name relabels
        // the button and hides the promo view.
        if (videoPromo != null) {
            if (!StringUtils.isBlank(videoPromo.getTitle())) {
                videoTitle.setText(videoPromo.getTitle());
            }
            boolean promoVisible = !StringUtils.isBlank(videoPromo.getPackageName());
            videoPromoView.setVisibility(promoVisible ? View.VISIBLE : View.GONE);
        } else {
            videoPromoView.setVisibility(View.GONE);
        }

        if (photoPromo != null) {
            if (!StringUtils.isBlank(photoPromo.getTitle())) {
                photoTitle.setText(photoPromo.getTitle());
            }
            boolean promoVisible = !StringUtils.isBlank(photoPromo.getPackageName());
            photoPromoView.setVisibility(promoVisible ? View.VISIBLE : View.GONE);
        } else {
            photoPromoView.setVisibility(View.GONE);
        }

        // Top gravity replaces the center gravity set while the spinner or retry button was shown.
        setGravity(Gravity.TOP);
        addView(rootView);
    }

    @Override
    public void onClick(View view) {
        // btn_edit_video2 and btn_edit_photo2 are the title TextViews, which double as promo
        // triggers.
        switch (view.getId()) {
            case R.id.btn_edit_video:
                // The video picker takes exactly one item without multi-select and then opens
                // EditVideoActivity.
                new MediaPicker.Builder()
                        .setLimit(1)
                        .setMultiSelect(false)
                        .setOptionActivity(CustomOptionPickerActivity.class)
                        .setPickerActivity(CustomMediaPickerActivity.class)
                        .start(activity, EditVideoActivity.class);
                break;
            case R.id.btn_edit_photo:
                // The photo picker runs in multi-select mode but is capped at one item, excludes
                // GIFs and then opens EditPhotoActivity.
                new MediaPicker.PhotoBuilder()
                        .setLimit(1)
                        .setMultiSelect(true)
                        .setExcludeGif(true)
                        .setOptionActivity(CustomOptionPickerActivity.class)
                        .setPickerActivity(CustomMediaPickerActivity.class)
                        .start(activity, EditPhotoActivity.class);
                break;

            case R.id.btn_edit_video2:
                // If the promoted app has a launch intent it is opened; otherwise the host's promo
                // dialog is shown. A null promo or blank package name does nothing.
                if (videoPromo != null) {
                    String packageName = videoPromo.getPackageName();
                    if (!StringUtils.isBlank(packageName)) {
                        if (AppUtils.hasLaunchIntent(activity, packageName)) {
                            AppUtils.launchApp(activity, packageName);
                        } else {
                            ((SuperActivity) activity).showDefaultPromoDialog(videoPromo);
                        }
                    }
                }
                break;

            case R.id.btn_edit_photo2:
                if (photoPromo != null) {
                    String packageName = photoPromo.getPackageName();
                    if (!StringUtils.isBlank(packageName)) {
                        if (AppUtils.hasLaunchIntent(activity, packageName)) {
                            AppUtils.launchApp(activity, packageName);
                        } else {
                            ((SuperActivity) activity).showDefaultPromoDialog(photoPromo);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Removing before posting collapses repeated calls made before the handler runs into a single
     * pending run.
     */
    public synchronized void loadAd() {
        handler.removeCallbacks(adRunnable);
        handler.post(adRunnable);
    }
}
