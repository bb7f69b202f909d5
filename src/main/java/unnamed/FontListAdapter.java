/*
 * Shows each FontSpec's name in the layout passed to the constructor, drawn in that font's own
 * typeface, and reuses convertView when it is given.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class FontListAdapter extends ArrayAdapter<FontSpec> {

    private int layoutResId;

    public FontListAdapter(Context context, int resId, List<FontSpec> data) {
        super(context, resId, data);
        this.layoutResId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        FontSpec item = getItem(position);
        if (item != null) {
            // The layout needs a CheckedTextView with id android.R.id.text1; a null item leaves a
            // reused view with its old text and typeface.
            CheckedTextView textView = view.findViewById(android.R.id.text1);
            textView.setText(item.getName());
            textView.setTypeface(item.getTypeface());
        }
        return view;
    }
}
