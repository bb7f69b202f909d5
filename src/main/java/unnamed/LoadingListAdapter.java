/*
 * Extends ItemListAdapter by building header and special holders in code, while normal rows stay
 * abstract for subclasses. A header row is a full-width, centered horizontal LinearLayout holding
 * a single ProgressBar, and its item can adjust it through HeaderBindable.bind. A special row is
 * an empty full-width FrameLayout that its item fills through AdBindable.bindAd. Each bind method
 * checks the item's type again before calling into it.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class LoadingListAdapter<T> extends ItemListAdapter<T> {

    public LoadingListAdapter(Context context) {
        // Starts with its own empty list, which the inherited add methods then fill.
        this(context, new ArrayList<>());
    }

    public LoadingListAdapter(Context context, ArrayList<T> items) {
        super(context, items);
    }

    @Override
    public ItemListAdapter.ItemHolder createHeaderHolder(ViewGroup viewGroup, int viewType) {
        LinearLayout layout = new LinearLayout(getContext());
        boolean debugFlag = ItemListAdapter.debugFlag;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(getContext());

        // LinearLayout.LayoutParams are used because the ProgressBar's parent is a LinearLayout.
        ViewGroup.LayoutParams innerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(progressBar, innerLp);

        ItemHolder itemHolder = new ItemHolder(layout);
        if (debugFlag) {
            DebugFlags.enabled ^= true;
        }
        return itemHolder;
    }

    @Override
    public void bindHeaderItem(RecyclerView.ViewHolder holder, int position) {
        // The type is checked again because a subclass's getItemType can return -2 for an item
        // that is not HeaderBindable, and bindItem would still route it here.
        if (getItem(position) instanceof HeaderBindable) {
            ((HeaderBindable) getItem(position)).bind(holder.itemView, position);
        }
    }

    @Override
    public ItemHolder createSpecialHolder(ViewGroup viewGroup, int viewType) {
        FrameLayout layout = new FrameLayout(getContext());
        boolean debugFlag = ItemListAdapter.debugFlag;

        // Uses FrameLayout.LayoutParams, with the gravity kept on the params rather than set on
        // the layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        layout.setLayoutParams(lp);

        ItemHolder itemHolder = new ItemHolder(layout);
        if (DebugFlags.enabled) {
            ItemListAdapter.debugFlag = !debugFlag;
        }
        return itemHolder;
    }

    @Override
    public void bindSpecialItem(RecyclerView.ViewHolder holder, int position) {
        // A ViewGroup root is also required because bindAd takes one; holders from
        // createSpecialHolder always meet this.
        if (getItem(position) instanceof AdBindable && holder.itemView instanceof ViewGroup) {
            ((AdBindable) getItem(position)).bindAd((ViewGroup) holder.itemView, position);
        }
    }
}
