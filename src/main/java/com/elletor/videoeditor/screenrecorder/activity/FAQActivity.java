/*
 * Shows a help screen of questions grouped into three collapsible sections and opens each answer
 * in a dialog. onCreate sets up the toolbar with a back arrow, builds three parallel lists in
 * loadFaqItems, gives the titles and questions to the list adapter and expands the first section.
 * The adapter never sees the answers; a child click looks each one up by the same group and child
 * index. The group indicator is pinned near the right edge, and its bounds are recomputed when the
 * configuration changes.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DimensionUtils;
import unnamed.ExpandableTextAdapter;
import unnamed.StringUtils;

public class FAQActivity extends PermissionActivity {

    /**
     * Kept as a field so updateIndicatorBounds can reach it after onCreate; while it is still null
     * that method does nothing.
     */
    private ExpandableListView expandList;

    /**
     * Group titles; index i here is group i in the list view.
     */
    private List<CharSequence> sectionTitles;
    /**
     * Child rows per group. sectionQuestions.get(g).get(c) pairs with
     * sectionAnswers.get(g).get(c), so both lists must keep the same shape, currently 7, 3 and 4
     * items.
     */
    private List<List<CharSequence>> sectionQuestions;
    private List<List<CharSequence>> sectionAnswers;

    /**
     * The toolbar's back arrow acts like the system back button.
     */
    private final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.text_faq);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        toolbar.setNavigationOnClickListener(navigationClickListener);

        expandList = findViewById(R.id.expand_list);
        // Runs after expandList is assigned, because the method returns early while the field is
        // null.
        updateIndicatorBounds();

        // Must run before the adapter is built, since the adapter reads sectionTitles and
        // sectionQuestions.
        loadFaqItems();

        final ExpandableTextAdapter adapter = new ExpandableTextAdapter(this, sectionTitles, sectionQuestions);
        expandList.setAdapter(adapter);
        // Opens the first section with animation, so sectionTitles needs at least one group.
        expandList.expandGroup(0, true);

        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id
            ) {
                // The adapter's positions index straight into these lists because the adapter was
                // built from the same sectionQuestions.
                final CharSequence question = sectionQuestions.get(groupPosition).get(childPosition);
                final CharSequence answer = sectionAnswers.get(groupPosition).get(childPosition);
                showAnswerDialog(question, answer);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the text lists built in loadFaqItems.
        sectionTitles = null;
        sectionQuestions = null;
        sectionAnswers = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display width can change here, for example on rotation, so the indicator band moves
        // to the new right edge.
        updateIndicatorBounds();
    }

    /**
     * Places the group indicator in a band from 40 dp to 10 dp in from the right edge of the
     * display, converted with the current display metrics. Any error is swallowed and the earlier
     * bounds stay.
     */
    private void updateIndicatorBounds() {
        if (expandList == null) {
            return;
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int width = metrics.widthPixels;
            expandList.setIndicatorBoundsRelative(
                    width - DimensionUtils.dpToPx(40.0F, metrics), width - DimensionUtils.dpToPx(10.0F, metrics)
            );
        } catch (Throwable ex) {
            // failure
        }
    }

    private void loadFaqItems() {
        // Some entries pass through StringUtils.fromHtml and others stay plain strings, so the
        // lists are typed CharSequence to hold styled and plain text together.
        sectionTitles = Arrays.asList(
                StringUtils.fromHtml(getString(R.string.video_audio_issues)),
                getString(R.string.crashes_errors),
                getString(R.string.other_faqs)
        );

        // The size is only a capacity hint; each add below appends one group, in title order.
        sectionQuestions = new ArrayList<>(sectionTitles.size());

        sectionQuestions.add(Arrays.asList(
                StringUtils.fromHtml(getString(R.string.video_audio_question_0)),
                getString(R.string.video_audio_question_1),
                getString(R.string.video_audio_question_2),
                getString(R.string.video_audio_question_3),
                getString(R.string.video_audio_question_4),
                getString(R.string.video_audio_question_5),
                getString(R.string.video_audio_question_7)
        ));

        sectionQuestions.add(Arrays.asList(
                StringUtils.fromHtml(getString(R.string.crashes_errors_question_1)),
                getString(R.string.crashes_errors_question_2),
                getString(R.string.crashes_errors_question_3)
        ));

        sectionQuestions.add(Arrays.asList(
                StringUtils.fromHtml(getString(R.string.other_faqs_question_1)),
                StringUtils.fromHtml(getString(R.string.other_faqs_question_2)),
                StringUtils.fromHtml(getString(R.string.other_faqs_question_3)),
                getString(R.string.text_title_about)
        ));

        // Answer groups are appended in the same order as the question groups.
        sectionAnswers = new ArrayList<>(sectionTitles.size());

        sectionAnswers.add(Arrays.asList(
                StringUtils.fromHtml(getString(R.string.video_audio_answer_0)),
                StringUtils.fromHtml(getString(R.string.video_audio_answer_1)),
                StringUtils.fromHtml(getString(R.string.video_audio_answer_2)),
                getString(R.string.video_audio_answer_3),
                StringUtils.fromHtml(getString(R.string.video_audio_answer_4)),
                getString(R.string.video_audio_answer_5),
                getString(R.string.video_audio_answer_7)
        ));

        sectionAnswers.add(Arrays.asList(
                StringUtils.fromHtml(getString(R.string.crashes_errors_answer_1)),
                getString(R.string.crashes_errors_answer_2),
                getString(R.string.crashes_errors_answer_3)
        ));

        sectionAnswers.add(Arrays.asList(
                getString(R.string.other_faqs_answer_1),
                StringUtils.fromHtml(getString(R.string.other_faqs_answer_2)),
                getString(R.string.other_faqs_answer_3),
                getString(R.string.text_about_me)
        ));
    }

    /**
     * Builds a new dialog on each call. The layout must provide text1 for the question and text2
     * for the answer, or findViewById returns null and setText throws.
     */
    private void showAnswerDialog(CharSequence question, CharSequence answer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout_faq);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setStatusBarColor(Color.WHITE);
            // With a transparent window background, full width and wrapped height, only the
            // layout's own views are drawn, as tall as their content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        final TextView questionView = dialog.findViewById(R.id.text1);
        final TextView answerView = dialog.findViewById(R.id.text2);
        questionView.setText(question);
        answerView.setText(answer);
        dialog.show();
    }
}
