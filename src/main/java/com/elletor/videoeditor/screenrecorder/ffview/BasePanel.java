/*
 * Base for the editor's tool panels. The constructor inflates the layout a subclass names. onClick
 * turns a click on btn_process into onProcess and any other registered view into onAction with
 * that view's id, each tagged with the subclass's panel type. Subclasses choose which buttons
 * reach onClick by registering this panel as their click listener. Static helpers keep one boolean
 * preference that any panel can read or write.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.videoeditor.screenrecorder.R;

import unnamed.RecordPrefs;

public abstract class BasePanel implements View.OnClickListener {
    View root;
    private PanelListener listener;

    BasePanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        // getLayoutId runs inside the base constructor, before subclass field initializers, so
        // implementations must return a constant rather than read subclass fields.
        root = inflater.inflate(getLayoutId(), parent, false);
        listener = panelListener;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.btn_process) {
            notifyProcess();
        } else {
            // The view id becomes the action code, so the listener tells buttons apart by resource
            // id.
            notifyAction(viewId);
        }
    }

    public View getRootView() {
        return root;
    }

    void notifyProcess() {
        if(listener != null) {
            try {
                // Any Throwable from the listener is caught, so a failing handler never escapes
                // the click.
                listener.onProcess(this, getPanelType());
            } catch (Throwable t) {}
        }
    }

    void notifyAction(int action) {
        if(listener != null) {
            try {
                listener.onAction(this, getPanelType(), action);
            } catch (Throwable t) {}
        }
    }

    /**
     * The panel listener
     */
    public interface PanelListener {
        void onProcess(BasePanel panel, int panelType);
        void onAction(BasePanel panel, int panelType, int action);
    }

    public static boolean isDiscardChanges(Context context) {
        SharedPreferences prefs = RecordPrefs.getPrefs(context);
        // Yields false when RecordPrefs gives no preferences or the key was never written.
        return prefs != null ? prefs.getBoolean("pref_ff_discard_changes", false)
                : false;
    }

    public static void setDiscardChanges(Context context, boolean state) {
        SharedPreferences prefs = RecordPrefs.getPrefs(context);
        if(prefs != null) {
            // apply() stores in the background, and nothing is stored when no preferences are
            // available.
            prefs.edit().putBoolean("pref_ff_discard_changes", state).apply();
        }
    }

    abstract int getLayoutId();
    /**
     * Tag passed to every listener call so one listener can serve several panels; the panels here
     * use 1, 2, 3, 4, 5 and 8.
     */
    abstract int getPanelType();
}
