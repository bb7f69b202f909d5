/*
 * Shows a list of photo file paths as swipeable full-size pages and wires the activity's share,
 * delete and edit buttons to whichever page is current. The constructor stores the paths and start
 * index, then calls load(); showContent builds the ViewPager and its adapter and sets the title
 * from the selected page. Each button works on the pager's current item. Delete removes the file
 * and then the path, refreshes every page and updates the title. The path list is the caller's own
 * object, kept by reference, so removals here also change the caller's list.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.app.AdActivity;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.EditPhotoActivity;
import com.elletor.videoeditor.screenrecorder.activity.SimplePhotoActivity;

import java.io.File;
import java.util.ArrayList;

import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.ActivityTouchListener;
import unnamed.ImageOptions;
import unnamed.ObjectUtils;
import unnamed.ToastHelper;
import unnamed.UriUtils;

public class SimplePhotoTabView extends AbstractTabView<String> implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView titleView;

    private ArrayList<String> photoPaths;

    private int startPosition;

    private ViewPager viewPager;

    private PhotoPagerAdapter pagerAdapter;

    /**
     * Fields are assigned before load() is called, so anything load() reaches through loadItems or
     * showContent already sees them set.
     */
    public SimplePhotoTabView(Activity activity, TextView title, ArrayList<String> photoPaths, int position) {
        super(activity);

        this.titleView = title;
        this.photoPaths = photoPaths;
        this.startPosition = position;

        load();
    }

    @Override
    protected ArrayList<String> loadItems() {
        return photoPaths;
    }

    @Override
    protected void showContent(ArrayList<String> data) {
        super.showContent(data);

        // This runs before the pager exists; setTitle's own guard skips an out-of-range start
        // index, for example index 5 with 3 paths.
        setTitle(startPosition);

        viewPager = new ViewPager(activity);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(this);
        // One page is kept on each side of the current one, so at most three inflated pages are
        // alive at a time.
        viewPager.setOffscreenPageLimit(1);

        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The smooth-scroll flag asks the pager to animate to the start page.
        viewPager.setCurrentItem(startPosition, true);

        setGravity(Gravity.CENTER);
        addView(viewPager);

        // The buttons belong to the activity's layout, not to this view, so any of them may be
        // missing and each is null-checked before the click listener is attached.
        View shareButton = activity.findViewById(R.id.btn_share);
        View deleteButton = activity.findViewById(R.id.btn_delete);
        View editButton = activity.findViewById(R.id.btn_edit);
        if (shareButton != null) shareButton.setOnClickListener(this);
        if (deleteButton != null) deleteButton.setOnClickListener(this);
        if (editButton != null) editButton.setOnClickListener(this);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        setTitle(position);
    }

    @Override public void onPageScrollStateChanged(int state) {}

    @Override
    public void onClick(View view) {
        // Ids with no matching case fall through the switch and do nothing.
        if (view == null) return;
        switch (view.getId()) {
            case R.id.btn_share:
                sharePhoto();
                break;
            case R.id.btn_delete:
                deletePhoto();
                break;
            case R.id.btn_edit:
                editPhoto();
                break;
        }
    }

    private void editPhoto() {
        try {
            int currentIndex = viewPager.getCurrentItem();
            // The bound check keeps an index left over after a deletion from reading past the end
            // of the list.
            if (currentIndex < photoPaths.size()) {
                File file = new File(photoPaths.get(currentIndex));
                // A path whose file no longer exists opens nothing and leaves the screen as it is.
                if (!file.exists()) return;
                activity.startActivity(new Intent(activity, EditPhotoActivity.class)
                        .putExtra("extra_ad", false)
                        .putExtra("extra_data_result", photoPaths.get(currentIndex)));

                // When this was the only photo, the viewer closes behind the editor; with more
                // photos it stays open under it.
                if (photoPaths.size() == 1) activity.finish();
            }
        } catch (Throwable e) {}
    }

    /**
     * Builds one inflated page per path on demand; instantiateItem returns the page view itself as
     * the key object, which is why isViewFromObject compares the view with that object.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private BitmapTransitionOptions crossFadeOptions = BitmapTransitionOptions.withCrossFade(250);
        /**
         * Both caches are bypassed (skipMemoryCache here, DiskCacheStrategy.NONE below), so each
         * page instantiation decodes the file from storage again.
         */
        private ImageOptions requestOptions = (ImageOptions) new ImageOptions().format(DecodeFormat.PREFER_ARGB_8888).dontAnimate()
                .encodeQuality(100).skipMemoryCache(true).dontTransform();

        @Override public int getCount() { return photoPaths.size(); }

        @Override public boolean isViewFromObject(View view, Object object) { return ObjectUtils.equals(view, object); }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public Object instantiateItem(ViewGroup container, int position) {
            View photoView = activity.getLayoutInflater().inflate(R.layout.layout_my_photo, null);
            ImageView imgCover = photoView.findViewById(R.id.img_cover);
            // The hosting activity must be a SimplePhotoActivity, or this cast throws on the first
            // touch; the touch result is whatever the base listener returns.
            imgCover.setOnTouchListener(new ActivityTouchListener(activity) {
                @Override
                public boolean handleTouch(MotionEvent motionEvent) {
                    ((SimplePhotoActivity) SimplePhotoTabView.this.activity).toggleViews();
                    return super.handleTouch(motionEvent);
                }
            });
            GlideApp.with(getContext().getApplicationContext())
                    .asBitmap()
                    .load(photoPaths.get(position))
                    .apply(requestOptions)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(crossFadeOptions)
                    .into(imgCover);
            container.addView(photoView);
            return photoView;
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and rebuild
         * all live pages, which is how a deleted photo's page disappears.
         */
        @Override public int getItemPosition(Object object) { return PagerAdapter.POSITION_NONE; }
        @Override public CharSequence getPageTitle(int position) { return ""; }
    }

    private void setTitle(int position) {
        // A position equal to or above the list size leaves the title unchanged; a negative one
        // throws inside get and is caught below.
        if (titleView == null || photoPaths == null || position >= photoPaths.size()) return;

        try {
            File file = new File(photoPaths.get(position));
            titleView.setText(file.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sharePhoto() {
        try {
            int currentIndex = viewPager.getCurrentItem();
            if (currentIndex < photoPaths.size()) {
                File file = new File(photoPaths.get(currentIndex));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // Any failure here, including in building the share URI, is caught below and shown
                // as an error toast instead of opening the chooser.
                share.putExtra(Intent.EXTRA_STREAM, UriUtils.getShareUri(activity, file));
                share.putExtra(Intent.EXTRA_TEXT, "Some text you would like to share...");
                // The grant flags let the app picked in the chooser open the URI placed in
                // EXTRA_STREAM.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.text_share_via)));
            }
        } catch (Throwable e) {
            ToastHelper.showToast(activity, R.string.toast_error);
        }
    }

    private void deletePhoto() {
        // Nothing is deleted until the user confirms; the negative button has no listener and only
        // dismisses the dialog.
        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_single_delete)
                .setMessage(R.string.dialog_message_single_delete_permanently)
                .setNegativeButton(R.string.dialog_button_exit, null)
                .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int index = viewPager.getCurrentItem();
                            if (index < photoPaths.size()) {
                                File targetFile = new File(photoPaths.get(index));
                                if (!targetFile.exists()) return;
                                // A file that could not be deleted keeps its path and its page.
                                if (!targetFile.delete()) return;
                                // The path is removed only after the file is gone, so the list and
                                // the storage stay in step.
                                photoPaths.remove(index);
                                pagerAdapter.notifyDataSetChanged();
                                // Reads the pager's item again after the refresh; if it now points
                                // past the end, setTitle's guard leaves the old title.
                                setTitle(viewPager.getCurrentItem());
                                // A host that is not an AdActivity gets no ad and is not closed,
                                // even when the list becomes empty.
                                if (activity instanceof AdActivity) {
                                    AdActivity adActivity = (AdActivity) SimplePhotoTabView.this.activity;
                                    // Close the screen once the ad flow finishes and no photos are left
                                    adActivity.showInterstitialWithFlag(new AdCallback() {
                                        @Override
                                        public void onAdClosed(AdNetwork adLoadResult) {
                                            if (photoPaths.isEmpty()) {
                                                SimplePhotoTabView.this.activity.finish();
                                            }
                                        }
                                    }, adActivity.canShowAdAt(10, 4));
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }
}
