package unnamed;

import android.view.View;

/** A list item shown as a header row, bound by the item itself. */
public interface HeaderBindable {
    void bind(View itemView, int position);
}
