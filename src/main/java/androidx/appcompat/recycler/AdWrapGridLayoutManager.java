/*
 * Grid layout manager that widens ad items to a full row by asking the item source for the item at
 * each position.
 */
package androidx.appcompat.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import unnamed.AdBindable;

public class AdWrapGridLayoutManager extends WrapGridLayoutManager {
    public AdWrapGridLayoutManager(Context context, int spanCount, RecyclerItemSource<?> itemSource) {
        super(context, spanCount);
        // With one column every item already fills the row, so no lookup is installed; a null item
        // source makes every item one column wide.
        if (spanCount > 1) {
            setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // Items that are AdBindable take the whole row. Everything else takes one
                    // column.
                    return itemSource != null && itemSource.getItem(i) instanceof AdBindable ? getSpanCount() : 1;
                }
            });
        }
    }
}
