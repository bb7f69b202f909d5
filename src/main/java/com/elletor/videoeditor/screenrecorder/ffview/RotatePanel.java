/*
 * Rotate and flip panel: the four transform buttons and the process button use BasePanel's click
 * routing, so each transform reaches the listener as onAction with its button's view id and
 * process as onProcess, all tagged as panel type 5.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elletor.videoeditor.screenrecorder.R;

public class RotatePanel extends BasePanel {
    public RotatePanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        super(inflater, parent, panelListener);

        root.findViewById(R.id.btn_rotate_left).setOnClickListener(this);
        root.findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        root.findViewById(R.id.btn_flip_vertical).setOnClickListener(this);
        root.findViewById(R.id.btn_flip_horizontal).setOnClickListener(this);
        root.findViewById(R.id.btn_process).setOnClickListener(this);
    }

    @Override
    int getPanelType() {
        return 5;
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_video_rotate;
    }
}
