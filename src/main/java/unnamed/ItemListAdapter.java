/*
 * Base RecyclerView adapter over a caller-supplied ArrayList that sends each position to one of
 * three holder kinds. getItemViewType returns -2 for HeaderBindable items and -3 for AdBindable
 * items, and asks getItemType for the rest. The create and bind paths then forward by that type to
 * abstract methods that subclasses supply. Normal rows also get click and long-click listeners,
 * which call the overridable hook first and then the registered ItemListener. The list helpers
 * change the backing list and, when asked, send the matching notify call.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T> extends RecyclerView.Adapter {
    /**
     * Static, so it is shared by every adapter instance. When true, header and special rows also
     * go through normal binding and get both listeners.
     */
    public static boolean debugFlag = false;
    private Context context;
    /**
     * Holds the list passed to the constructor, not a copy, so outside changes show up here
     * without any notify call.
     */
    private final ArrayList<T> items;
    private ItemListener listener;
    private final int defaultType = -1;
    private final int typeHeader = -2;
    private final int typeSpecial = -3;

    public interface ItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public ItemListAdapter(Context context, ArrayList<T> list) {
        this.context = context;
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemHolder, which returns
        // ItemHolder.
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // The default bindItemWithPayloads calls the RecyclerView.Adapter version, which ignores
        // the payloads and calls the two-argument onBindViewHolder.
        bindItemWithPayloads((ItemHolder) holder, position, payloads);
    }

    public ItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        // Header and special types are checked first, so a getItemType result of -2 or -3 also
        // reaches those creators.
        if (viewType == typeHeader) return createHeaderHolder(viewGroup, viewType);
        if (viewType == typeSpecial) return createSpecialHolder(viewGroup, viewType);
        return createNormalHolder(viewGroup, viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public abstract ItemHolder createNormalHolder(ViewGroup viewGroup, int viewType);

    public abstract ItemHolder createHeaderHolder(ViewGroup viewGroup, int viewType);

    public abstract ItemHolder createSpecialHolder(ViewGroup viewGroup, int viewType);

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position gives a null item, which matches neither interface and falls
        // through to getItemType.
        T item = isValidPosition(position) ? items.get(position) : null;
        // If an item implements both interfaces, it is treated as a header.
        if (item instanceof HeaderBindable) return typeHeader;
        if (item instanceof AdBindable) return typeSpecial;
        return getItemType(position);
    }

    public int getItemType(int position) {
        return defaultType;
    }

    public void bindItem(ItemHolder itemHolder, int position) {
        boolean isDebugMode = debugFlag;

        // For example, with debugFlag false a HeaderBindable row is bound by bindHeaderItem and
        // returns without listeners. With debugFlag true, the same row is also bound as normal and
        // gets both listeners.
        int type = getItemViewType(position);
        if (type == typeHeader) {
            bindHeaderItem(itemHolder, position);
            if (!isDebugMode) {
                return;
            }
        }
        if (type == typeSpecial) {
            bindSpecialItem(itemHolder, position);
            if (!isDebugMode) {
                return;
            }
        }
        bindNormalItem(itemHolder, position);

        attachClickListeners(itemHolder);
        attachLongClickListeners(itemHolder);
    }

    public abstract void bindNormalItem(RecyclerView.ViewHolder holder, int position);

    public void bindItemWithPayloads(ItemHolder itemHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(itemHolder, position, payloads);
    }

    public void attachClickListeners(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so it reflects moves made
                // since binding. It can be RecyclerView.NO_POSITION when the holder is no longer
                // bound.
                int position = holder.getAdapterPosition();
                onItemClick(holder, view, position);
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        });
    }

    public void onItemClick(RecyclerView.ViewHolder holder, View v, int position) {

    }

    public void attachLongClickListeners(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                ItemListAdapter.this.onItemLongClick(holder, view, position);
                if (listener != null) {
                    listener.onItemLongClick(view, position);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    public void onItemLongClick(RecyclerView.ViewHolder holder, View v, int position) {
    }

    public abstract void bindHeaderItem(RecyclerView.ViewHolder holder, int position);

    public abstract void bindSpecialItem(RecyclerView.ViewHolder holder, int position);

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public T getItem(int position) {
        return isValidPosition(position) ? items.get(position) : null;
    }

    public Context getContext() {
        return context;
    }

    public boolean isValidPosition(int position) {
        // Accepts positions 0 to size - 1 and rejects every position when items is null; getItem,
        // removeItem and getItemViewType rely on it.
        return items != null && position > -1 && position < items.size();
    }

    public void setOnItemClickListener(ItemListener listener) {
        this.listener = listener;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void clear() {
        clearItems(false);
    }

    /**
     * The notify runs only when clearUi is true and the list had entries. clear() passes false, so
     * the view is not told about the removal.
     */
    public void clearItems(boolean clearUi) {
        int count = items.size();
        if (count > 0) {
            items.clear();
            if (clearUi && isEmpty()) notifyItemRangeRemoved(0, count);
        }
    }

    public ItemListener getListener() {
        return listener;
    }

    /**
     * An invalid position returns null without touching the list, so null is also returned when
     * the removed element was itself null.
     */
    public T removeItem(int position, boolean removeUi) {
        T itemRemoved;
        if (isValidPosition(position)) {
            itemRemoved = items.remove(position);
            if (removeUi) notifyItemRemoved(position);
        } else {
            itemRemoved = null;
        }
        return itemRemoved;
    }

    public boolean addItemAt(int position, T item, boolean addUi) {
        int oldSize = items.size();
        // Unlike removeItem there is no range check: position must lie in 0 to size, or
        // ArrayList.add throws IndexOutOfBoundsException.
        items.add(position, item);
        int newSize = items.size();
        if (addUi && newSize > oldSize) {
            notifyItemInserted(position);
        }
        return newSize > oldSize;
    }

    public boolean addItem(T item) {
        return addItem(item, false);
    }

    public boolean addItem(T item, boolean addUi) {
        boolean result = items.add(item);
        if (result && addUi) {
            // The appended item sits at the last index, size - 1.
            notifyItemInserted(items.size() - 1);
        }
        return result;
    }

    public boolean addAllItems(ArrayList<T> newItems) {
        return addAllItems(newItems, false);
    }

    public boolean addAllItems(ArrayList<T> newItems, boolean addItemsUi) {
        boolean result;
        // Null or empty input returns false without changing the list or notifying.
        if (newItems != null && newItems.size() > 0) {
            int oldSize = items.size();
            result = items.addAll(newItems);
            if (addItemsUi) {
                // oldSize is taken before addAll, so the range starts at the first new index; for
                // example, 3 old items plus 2 new ones notify positions 3 and 4.
                notifyItemRangeInserted(oldSize, newItems.size());
            }
        } else {
            result = false;
        }
        return result;
    }
}
