// Stand-in for the ad library's item access of an adapter.
package androidx.appcompat.recycler;

public interface RecyclerItemSource<T> {

    T getItem(int position);
}
