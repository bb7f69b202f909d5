/*
 * Base activity for the recorder's screens. It turns on analytics when created and reports each
 * resume as the current screen. Interstitial ads go through the PRE_LOAD_AD preference. It also
 * shows rating and promo dialogs, sends feedback email, and names output files for videos and
 * screenshots. The rating dialog stores the chosen stars in the rating field, and its OK button
 * reads that field to pick between feedback email and the store page. The file helpers first try a
 * name derived from the input, then fall back to a timestamped name in a fixed storage folder.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.app.CleverAdActivity;

import com.bumptech.glide.Glide;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.AppItem;
import unnamed.AppUtils;
import unnamed.DefaultAdDisplay;
import unnamed.FileNames;
import unnamed.PreferenceUtils;
import unnamed.StorageDirs;
import unnamed.StringUtils;
import unnamed.UriUtils;

public class SuperActivity extends CleverAdActivity {
    private FirebaseAnalytics analytics;

    /**
     * Stars chosen in the rating dialog. It is reset to 0 each time the dialog opens, so 0 means
     * the user has not touched the bar yet.
     */
    private float rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    @Override
    protected void onResume() {
        // Any error from screen reporting is swallowed so it cannot stop the resume, and
        // super.onResume still runs afterwards.
        if (analytics != null) {
            try {
                analytics.setCurrentScreen(this, getClass().getName(), null);
            }
            catch (Throwable ex) {}
        }
        super.onResume();
    }

    @Override
    protected void preloadInterstitial() {
        // A missing PRE_LOAD_AD preference counts as true. When it is false, the superclass step
        // is skipped and a fresh DefaultAdDisplay is put in adDisplay instead.
        if (PreferenceUtils.getBoolean(this, "PRE_LOAD_AD", true)) super.preloadInterstitial();
        else adDisplay = new DefaultAdDisplay(this);
    }

    /**
     * canShowAd turns the timeouts value into the showLoading flag passed on; the rule for that
     * flag lives in the superclass.
     */
    public void showInterstitialAd(AdCallback callback, int timeouts) {
        showInterstitialWithFlag(callback, canShowAd(timeouts));
    }

    @Override
    public void showInterstitialWithFlag(AdCallback callback, boolean showLoading) {
        // When the preference is false, preloadInterstitial has skipped the superclass preload. An
        // allowed request then loads an ad through loadInterstitial, and a refused one reports
        // failure at once.
        if (PreferenceUtils.getBoolean(this, "PRE_LOAD_AD", true))
            super.showInterstitialWithFlag(callback, showLoading);
        else {
            if (showLoading) loadInterstitial(callback);
            else if (callback != null) {
                // Failure fires first and closure second, both with AdNetwork.NONE, so a caller
                // that continues its flow in onAdClosed still proceeds when no ad is shown.
                callback.onAdFailed(AdNetwork.NONE, "not allowed show ad");
                callback.onAdClosed(AdNetwork.NONE);
            }
        }
    }

    /**
     * Any error from the window call is swallowed and the status bar keeps its current color.
     */
    protected void setStatusBarColor(int color) {
        try {
            Window window = getWindow();
            if (null != window) {
                window.setStatusBarColor(color);
            }
        }
        catch (Throwable ex) {}
    }

    /**
     * With an ad ready, the ad is shown and the activity finished, and no rating dialog appears.
     * Otherwise the dialog opens with exitOnClose true, so closing it also finishes the activity.
     */
    public void rateApp() {
        if (isAdReady()) {
            showInterstitialAndFinish();
        }
        else {
            showRateDialog(true);
        }
    }

    public void showRateDialog(final boolean exitOnClose) {
        rating = 0;
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_layout_rate_view, null);
        final RatingBar ratingBar = dialogView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only changes made by the user update the field; changes made in code leave it as
                // it was.
                if (fromUser) SuperActivity.this.rating = rating;
            }
        });

        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this).setView(dialogView).create();

        final View.OnClickListener onDialogClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_ok:
                        // low ratings go to the feedback mail, the rest to the store page
                        if (rating > 0 && rating < 4) {
                            sendFeedbackEmail();
                        }
                        else {
                            AppUtils.openMarket(SuperActivity.this, getPackageName());
                        }
                        break;

                    case R.id.btn_exit:
                        WeakAlertDialog.dismiss(dialog);
                        // The dialog is always dismissed here; the activity finishes only when
                        // exitOnClose was passed as true.
                        if (exitOnClose) finish();
                        break;
                }
            }
        };

        dialogView.findViewById(R.id.btn_exit)
            .setOnClickListener(onDialogClicked);
        dialogView.findViewById(R.id.btn_ok)
            .setOnClickListener(onDialogClicked);

        dialog.show();
    }

    public void sendFeedbackEmail() {
        // The subject line joins the app name, its version, the device model, the OS release and
        // the current time.
        String header = getString(R.string.app_name)
                + "(" + AppUtils.getVersionName(this, getPackageName(), "1.1.2")
                + "): [" + Build.MODEL + ", " + Build.VERSION.RELEASE + "] "
                + (new Date()).toString();
        final String mail = getString(R.string.text_publisher_mail);
        // Three ways are tried in turn: Gmail's compose activity directly, a generic ACTION_SEND
        // with type message/rfc822, then an ACTION_SENDTO mailto URI. Each returns once
        // startActivity succeeds. An exception, such as no matching activity, moves on to the next
        // way, and if the last one fails nothing is shown.
        try {
            final Intent emailIntent = new Intent();
            emailIntent.setClassName("com.google.android.gm",
                    "com.google.android.gm.ComposeActivityGmail");
            emailIntent.setData(Uri.parse(mail));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, header);
            startActivity(emailIntent);
            return;
        }
        catch (final Exception e) {}

        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
            emailIntent.setDataAndType(Uri.parse(mail), "message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, header);
            startActivity(emailIntent);
            return;
        }
        catch (final Exception e) {}

        final Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:" + mail + "?subject=" + header));
        try {
            startActivity(i);
        }
        catch (final Exception e) {
        }
    }

    /**
     * Passes requireLaunch as true, so an installed app is launched in preference to any link.
     */
    public void openPromoApp(final AppItem data) {
        openPromoApp(data, true);
    }

    public void openPromoApp(final AppItem data, boolean requireLaunch) {
        if (data != null && !TextUtils.isEmpty(data.getPackageName())) {
            if (requireLaunch && AppUtils.hasLaunchIntent(this, data.getPackageName())) {
                // launch app via package name
                AppUtils.launchApp(this, data.getPackageName());
            }
            else if (!TextUtils.isEmpty(data.getLink())
                    && data.getLink().startsWith("market://")) {
                // open app page via package name
                AppUtils.openMarket(this, data.getPackageName());
            }
            else {
                // open link
                AppUtils.openUrl(this, data.getLink());
            }
        }
    }

    public void showDefaultPromoDialog(final AppItem data) {
        showPromoDialog(data, R.layout.dialog_layout_promo_app);
    }

    /**
     * The layout may leave out the banner, title, body and OK views, which are checked for null.
     * The cover, close and install views are used without a check, so every layout passed here
     * must contain them.
     */
    public void showPromoDialog(final AppItem data, final int viewLayout) {
        final LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(viewLayout, null);
        final ImageView coverView = dialogView.findViewById(R.id.img_cover);
        final ImageView bannerView = dialogView.findViewById(R.id.ad_image);
        final TextView titleView = dialogView.findViewById(R.id.text_title);
        final TextView bodyView = dialogView.findViewById(R.id.promo_body);

        // Glide is given the application context, so the load follows the application's lifecycle
        // rather than this activity's.
        if (!StringUtils.isBlank(data.getCoverUrl()))
            Glide.with(getApplicationContext())
                    .load(data.getCoverUrl())
                    .into(coverView);

        if (bannerView != null && !StringUtils.isBlank(data.getImageUrl()))
            Glide.with(getApplicationContext())
                    .load(data.getImageUrl())
                    .into(bannerView);

        if (titleView != null && !StringUtils.isBlank(data.getTitle()))
            titleView.setText(StringUtils.fromHtml(data.getTitle()));

        if (bodyView != null && !StringUtils.isBlank(data.getBody()))
            bodyView.setText(StringUtils.fromHtml(data.getBody()));

        // The dialog is not cancelable, so tapping the close image is the only way to dismiss it.
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setCancelable(false).setView(dialogView).create();

        final View.OnClickListener onDialogClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every other wired view (install, OK, banner) opens the promo link and leaves the
                // dialog showing.
                switch (v.getId()) {
                    case R.id.img_close:
                        WeakAlertDialog.dismiss(dialog);
                        break;

                    default:
                        AppUtils.openUrl(SuperActivity.this, data.getLink());
                        break;
                }
            }
        };

        dialogView.findViewById(R.id.img_close)
                .setOnClickListener(onDialogClicked);
        dialogView.findViewById(R.id.btn_install)
            .setOnClickListener(onDialogClicked);

        final View okButton = dialogView.findViewById(R.id.btn_ok);
        if (okButton != null)
            okButton.setOnClickListener(onDialogClicked);

        if (bannerView != null)
            bannerView.setOnClickListener(onDialogClicked);

        dialog.show();
    }

    /**
     * An extension of mp4 gives VID_<yyyyMMdd>_<HHmmss>.mp4 in the video folder. Two calls in the
     * same second produce the same name.
     */
    protected File createVideoFile(final String extension)
    {
        final File outRoot = StorageDirs.getNamedStorageDir(this, "SMARTRecorder/Video");
        final String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        final String fileName = "VID_" + time + "." + extension;
        return new File(outRoot, fileName);
    }

    /**
     * Only the file name part of the input is kept. Videos keep the input's extension; images are
     * renamed to .jpg and go to the screenshot folder, so clip.mp4 with videoType false becomes
     * clip.jpg. A null from resolveFile switches to a timestamped name.
     */
    protected File createMediaFile(final String fileName, boolean videoType) {
        final String outName = FileNames.getFileName(fileName);
        final String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        if (videoType) {
            final File outRoot = StorageDirs.getNamedStorageDir(this, "SMARTRecorder/Video");
            final File outFile = FileNames.resolveFile(outRoot, outName);
            if (outFile != null) return outFile;

            final String ext = FileNames.getExtension(outName);
            // The fallback still uses the extension taken from the input name.
            return new File(outRoot, "Video_" + time + "." + ext);
        }
        else {
            final String newName = FileNames.removeExtension(outName) + ".jpg";
            final File outRoot = StorageDirs.getNamedStorageDir(this, "SMARTRecorder/screenshot");
            final File outFile = FileNames.resolveFile(outRoot, newName);
            if (outFile != null) return outFile;

            return new File(outRoot, "IMAGE_" + time + ".jpg");
        }
    }

    /**
     * Works like the image branch of createMediaFile, but with .png; for example, shot.jpg becomes
     * shot.png in the screenshot folder.
     */
    protected File createScreenshotFile(final String fileName)
    {
        final String outName = FileNames.removeExtension(FileNames.getFileName(fileName));
        final File outRoot = StorageDirs.getNamedStorageDir(this, "SMARTRecorder/screenshot");
        final File outFile = FileNames.resolveFile(outRoot, outName + ".png");
        if (outFile != null) return outFile;
        final String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        return new File(outRoot, "IMAGE_" + time + ".png");
    }

    /**
     * Returns null when neither the intent data nor a SEND stream gives a path, and also when any
     * step throws.
     */
    protected String getPathFromIntent(final Intent intent)
    {
        String path = null;
        try
        {
            // get intent data
            Uri uri = intent.getData();
            if (null != uri) path = UriUtils.getPath(this, uri);

            // fall back to the shared stream of a SEND intent
            if (TextUtils.isEmpty(path) && Intent.ACTION_SEND.equals(intent.getAction()))
            {
                final Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM))
                {
                    uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                    path = UriUtils.getPath(this, uri);
                }
            }
        }
        catch (Throwable th)
        {
        }
        return path;
    }
}
