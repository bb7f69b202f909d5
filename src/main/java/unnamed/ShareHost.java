/*
 * Contract for a host component. It covers preparation, three initialisation variants taking a
 * Context and an AdLoadCallback, show and hide with a visibility query, an AdLoadResult item list,
 * a listener, teardown, and Bundle state save and restore.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface ShareHost {
	void prepare();
	void initialize(Context context, AdLoadCallback callback, int flags);
	void initializeWithFlag(Context context, AdLoadCallback callback, boolean flag);
	void initializeWithItems(Context context, AdLoadCallback callback, List<AdLoadResult> items);
	boolean isReady();
	boolean isItemSupported(int type);
	void setListener(ShareListener listener);
	void setVisibleFlag(boolean visible);
	void show();
	void hide();
	boolean isVisible();
	void setItems(List<AdLoadResult> items);
	void destroy();
	void saveState(Bundle out);
	void restoreState(Bundle in);
}
