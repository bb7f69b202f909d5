/*
 * Adds a row of share buttons to an FFmpeg-based activity and sends outputFile through an
 * ACTION_SEND chooser. initShareButtons shows the row and wires each button to onClick, which maps
 * button IDs to per-app methods. Each per-app method checks that its target package has a launch
 * intent, then either shares to that package or shows a not-found toast with the app's display
 * name. The more button shares with no package set, so the chooser offers every app that matches.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;


import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;

import unnamed.AppUtils;
import unnamed.ToastHelper;
import unnamed.UriUtils;

/**
 * Shares outputFile with mimeType. Both fields must be set before any share button is tapped.
 */
public class ShareActivity extends FFmpegActivity implements View.OnClickListener {
    String mimeType;
    File outputFile;

    protected void initShareButtons() {
        findViewById(R.id.share_view).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_facebook).setOnClickListener(this);
        findViewById(R.id.btn_twitter).setOnClickListener(this);
        findViewById(R.id.btn_instagram).setOnClickListener(this);
        findViewById(R.id.btn_messenger).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        View zaloButton = findViewById(R.id.btn_zalo);
        zaloButton.setOnClickListener(this);
        // This one button is shown only when its app has a launch intent. The other buttons stay
        // visible and report a missing app by toast instead.
        zaloButton.setVisibility(AppUtils.hasLaunchIntent(this, "com.zing.zalo") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_facebook:
                shareToFacebook();
                break;
            case R.id.btn_instagram:
                shareToInstagram();
                break;
            case R.id.btn_messenger:
                shareToMessenger();
                break;
            case R.id.btn_more:
                shareToPackage(null);
                break;
            case R.id.btn_twitter:
                shareToTwitter();
                break;
            case R.id.btn_zalo:
                shareToZalo();
                break;
        }
    }


    protected void shareToFacebook() {
        if (AppUtils.hasLaunchIntent(this, "com.facebook.katana")) {
            shareToPackage("com.facebook.katana");
        } else {
            showAppNotFound("FaceBook");
        }
    }

    protected void shareToTwitter() {
        if (AppUtils.hasLaunchIntent(this, "com.twitter.android")) {
            shareToPackage("com.twitter.android");
        } else {
            showAppNotFound("Twitter");
        }
    }

    protected void shareToInstagram() {
        if (AppUtils.hasLaunchIntent(this, "com.instagram.android")) {
            shareToPackage("com.instagram.android");
        } else {
            showAppNotFound("Instagram");
        }
    }

    protected void shareToMessenger() {
        if (AppUtils.hasLaunchIntent(this, "com.facebook.orca")) {
            shareToPackage("com.facebook.orca");
        } else {
            showAppNotFound("Messenger");
        }
    }

    protected void shareToZalo() {
        if (AppUtils.hasLaunchIntent(this, "com.zing.zalo")) {
            shareToPackage("com.zing.zalo");
        } else {
            showAppNotFound("Zalo");
        }
    }

    /**
     * A null or empty packageName leaves the intent open to any handler; otherwise only that
     * package can receive it.
     */
    protected void shareToPackage(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.setType(mimeType);
            // The file is exposed through a share URI from UriUtils, and the read and write grant
            // flags let the receiving app open it.
            intent.putExtra(
                    Intent.EXTRA_STREAM,
                    UriUtils.getShareUri(this, outputFile));
            intent.putExtra(Intent.EXTRA_TEXT, "Some text you would like to share...");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Any exception while building or starting the chooser ends in a generic error toast.
            startActivity(Intent.createChooser(intent, getString(R.string.text_share_via)));
        } catch (Throwable e) {
            ToastHelper.showToast(this, R.string.toast_error);
        }
    }

    private void showAppNotFound(String appName) {
        ToastHelper.showToast(ShareActivity.this, getString(R.string.toast_app_not_found, appName));
    }
}
