/*
 * Cut-middle panel: the set, clear and process buttons use BasePanel's click routing, so set and
 * clear reach the listener as onAction with their view ids and process as onProcess, all tagged as
 * panel type 4.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elletor.videoeditor.screenrecorder.R;

public class CutMiddlePanel extends BasePanel {
    public CutMiddlePanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        super(inflater, parent, panelListener);
        root.findViewById(R.id.btn_set).setOnClickListener(this);
        root.findViewById(R.id.btn_clear).setOnClickListener(this);
        root.findViewById(R.id.btn_process).setOnClickListener(this);
    }

    @Override
    int getPanelType() {
        return 4;
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_video_cut_middle;
    }
}
