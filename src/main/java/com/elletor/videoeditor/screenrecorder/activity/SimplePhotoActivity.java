/*
 * Full-screen viewer for a list of photo paths passed in the intent, starting at a given index.
 * onCreate checks the extras and finishes early when they are unusable. Otherwise it hosts a
 * SimplePhotoTabView and hands it the toolbar title view. toggleViews fades the top and bottom
 * bars in or out together. Back goes through the interstitial helper or finishes normally,
 * depending on the extra_ad flag.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.tabview.SimplePhotoTabView;

import java.util.ArrayList;

public class SimplePhotoActivity extends PermissionActivity implements View.OnClickListener {

    private View topView;
    private View bottomView;
    private boolean adEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Ads default to on when the extra is missing.
        adEnabled = intent.getBooleanExtra("extra_ad", true);
        ArrayList<String> data = intent.getStringArrayListExtra("extra_data_result");
        int selectedIndex = intent.getIntExtra("extra_index", 0);
        // The activity finishes when the list is missing or empty, or when the index lies outside
        // 0 to size-1. For example, index 3 with three paths finishes it.
        if (data == null || data.isEmpty() || selectedIndex < 0 || selectedIndex >= data.size()) {
            finish();
        } else {
            setContentView(R.layout.activity_simple_photo);
            topView = findViewById(R.id.top_view);
            bottomView = findViewById(R.id.bottom_view);
            TextView toolbarTitle = findViewById(R.id.mp_title);
            LinearLayout contentView = findViewById(R.id.content_view);
            contentView.addView(
                    new SimplePhotoTabView(SimplePhotoActivity.this,
                            toolbarTitle, data, selectedIndex));

            findViewById(R.id.mp_back).setOnClickListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (adEnabled) {
            showInterstitialOrFinish(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mp_back:
                onBackPressed();
                break;
        }
    }

    public void toggleViews() {
        // If either bar is hidden, both fade in, which brings bars that fell out of step back
        // together. They fade out only when both are visible.
        if (topView.getVisibility() == View.GONE || bottomView.getVisibility() == View.GONE) {
            fadeIn(topView);
            fadeIn(bottomView);
        } else {
            fadeOut(topView);
            fadeOut(bottomView);
        }
    }

    private void fadeIn(final View view) {
        if (view == null) {
            return;
        }
        // Alpha is reset to 0 first, so the fade always starts from transparent. Visibility
        // switches to VISIBLE only when the animation starts.
        view.setAlpha(0.0f);
        view.animate()
                .alpha(1.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    private void fadeOut(final View view) {
        if (view == null) {
            return;
        }
        // Visibility becomes GONE only after the 250 ms fade ends, so toggleViews still sees the
        // bars as visible until then.
        view.setAlpha(1.0f);
        view.animate()
                .alpha(0.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }
}
