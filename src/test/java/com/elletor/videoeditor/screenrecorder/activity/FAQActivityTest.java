/*
 * Checks that the FAQ screen starts with three question groups, the first one open, and that
 * tapping a question opens a dialog showing that question and its answer.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Test
    public void questionTapShowsItsAnswer() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.expand_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));

        // Group 1, child 2 is packed into the list's long position form. The group is expanded
        // before the packed position is turned into a flat row, because only an expanded group's
        // children have flat rows that can be clicked.
        long packed = ExpandableListView.getPackedPositionForChild(1, 2);
        list.expandGroup(1);
        int flat = list.getFlatListPosition(packed);
        // The row's view comes from the list's flat adapter and is clicked with performItemClick,
        // which the list turns into a child click; here that child is the third crashes-and-errors
        // question.
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getAdapter().getItemId(flat));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(faq.getString(R.string.crashes_errors_question_3), ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        assertEquals(faq.getString(R.string.crashes_errors_answer_3), ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
    }
}
