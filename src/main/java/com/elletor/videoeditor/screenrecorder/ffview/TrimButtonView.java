/*
 * Shows a single process button labelled with the trim-video string and makes the panel its click
 * handler; getPanelType reports 7.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

public class TrimButtonView extends BasePanel {

    public TrimButtonView(LayoutInflater inflater, ViewGroup parent, PanelListener listener) {
        super(inflater, parent, listener);

        TextView processButton = root.findViewById(R.id.btn_process);
        processButton.setText(getLabel());
        processButton.setOnClickListener(this);
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_button_process_view;
    }

    @Override
    int getPanelType() {
        return 7;
    }

    /**
     * The constructor reads this label, and the method is package-visible and non-final, so
     * subclasses in the same package can override it.
     */
    int getLabel() {
        return R.string.dialog_button_trim_video;
    }
}
