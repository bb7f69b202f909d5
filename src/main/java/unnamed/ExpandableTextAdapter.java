/*
 * Feeds an ExpandableListView from two parallel lists: groupTitles holds one header text per
 * group, and childTitles at the same index holds that group's row texts. Group rows come from
 * list_group with a bold lblListHeader and child rows from list_item's lblListItem. Both reuse the
 * view the list passes back whenever it is not null, and ids are plain positions.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.List;

public class ExpandableTextAdapter extends BaseExpandableListAdapter {

    private List<CharSequence> groupTitles;
    private List<List<CharSequence>> childTitles;

    private LayoutInflater inflater;

    public ExpandableTextAdapter(Context context,
                                 List<CharSequence> groupTitles,
                                 List<List<CharSequence>> childTitles) {
        // Both lists are kept by reference. childTitles needs an entry for every index in
        // groupTitles, or getChildrenCount and getChild throw for the groups without one.
        this.groupTitles = groupTitles;
        this.childTitles = childTitles;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childTitles.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups because they are only the child index, which fits
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {
        final CharSequence childText = (CharSequence) getChild(groupPosition, childPosition);
        if (view == null) {
            view = inflater.inflate(R.layout.list_item, parent, false);
        }
        // The lookup runs on every call, so both inflated and reused views get the new text.
        final TextView txtListChild = view
                .findViewById(R.id.lblListItem);
        txtListChild.setText(childText);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childTitles.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view,
                             ViewGroup parent) {
        final CharSequence headerTitle = (CharSequence) getGroup(groupPosition);
        if (view == null) {
            view = inflater.inflate(R.layout.list_group, parent, false);
        }

        final TextView lblListHeader = view
                .findViewById(R.id.lblListHeader);
        // The typeface is set on every bind, not only at inflation, so reused header views are
        // bold too.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected and clicked.
        return true;
    }
}
