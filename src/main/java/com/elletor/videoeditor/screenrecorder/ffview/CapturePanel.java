/*
 * Capture-image panel on top of TrimButtonView: it tags listener calls with panel type 2 and
 * supplies the capture button's label string.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elletor.videoeditor.screenrecorder.R;

public class CapturePanel extends TrimButtonView {
    public CapturePanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        super(inflater, parent, panelListener);
    }

    @Override
    int getPanelType() {
        return 2;
    }

    @Override
    int getLabel() {
        return R.string.dialog_button_capture;
    }
}
