// Stand-in for the ad library's "loading ad" dialog: a progress spinner that closes after its
// timeout or when dismissed, and then reports to its listener (result 1 = ad loaded, 0 = not).
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class AdLoadingDialog extends DialogFragment {

    public interface Listener {
        void onClosed(AdLoadingDialog dialog);
    }

    public int result;

    private Listener listener;
    private long timeout;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public static AdLoadingDialog create() {
        return new AdLoadingDialog();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        if (timeout > 0) {
            progressBar.postDelayed(timeoutTask, timeout);
        }
        return progressBar;
    }

    @Override
    public void dismiss() {
        if (getView() != null) {
            getView().removeCallbacks(timeoutTask);
        }
        dismissAllowingStateLoss();
        Listener l = listener;
        listener = null;
        if (l != null) {
            l.onClosed(this);
        }
    }
}
