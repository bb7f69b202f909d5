/*
 * Base activity for runtime permission flows. It either asks the system directly or shows a
 * non-cancelable dialog whose button requests the permissions or opens the app's settings page.
 * The system result goes through handlePermissionResult to the onPermissionGranted or
 * onPermissionDenied hooks, which subclasses override. PermissionUtils.checkPermissions picks the
 * dialog mode: true gives an Allow button with the hint hidden, false gives a Settings button with
 * the hint shown. Storage checks and storage dialog requests share request code 6003, so a
 * subclass sees the same code whether the permission was already held or just granted. A
 * PermissionCallback has its canceled flag set before the dialog is dismissed, and it is notified
 * from the dismiss listener.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.core.app.ActivityCompat;

import com.elletor.videoeditor.screenrecorder.R;

import unnamed.ActivityUtils;
import unnamed.PermissionUtils;

public class PermissionActivity extends SuperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeLoader.native_setup(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every framework result is forwarded into handlePermissionResult, so subclasses can
        // override that method instead of the framework callback.
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive after the activity has started finishing are dropped, so neither
        // hook runs on a closing screen.
        if (ActivityUtils.isFinishing(this)) {
            return;
        }
        // PermissionUtils.onPermissionResult decides from the permission and grant arrays whether
        // the request counts as granted. The same requestCode is passed on so a subclass can tell
        // its requests apart.
        if (PermissionUtils.onPermissionResult(this, permissions, grantResults)) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }

    /**
     * Subclasses may override this list. checkStoragePermissions and showPermissionDialog both
     * read it, so the check and the request stay in step.
     */
    protected String[] getStoragePermissions() {
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    protected void checkStoragePermissions() {
        if (PermissionUtils.hasPermissions(this, getStoragePermissions())) {
            // When the permissions are already held, the granted hook fires at once with 6003, the
            // same code the dialog's request uses, so callers handle both paths in one place.
            onPermissionGranted(6003);
        } else {
            showDefaultPermissionDialog();
        }
    }

    protected void showDefaultPermissionDialog() {
        // With no callback, the dismissal and the canceled flag go unreported.
        showPermissionDialog(null);
    }

    protected void showPermissionDialog(final PermissionCallback callback) {
        // canRequest picks the dialog mode. True shows an Allow button that asks the system; false
        // shows a Settings button plus a hint that opens the app details page instead.
        final boolean canRequest = PermissionUtils.checkPermissions(this, getStoragePermissions());

        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_layout_storage_permission_view, null, false);
        TextView titleView = contentView.findViewById(R.id.text_title);
        View hintView = contentView.findViewById(R.id.text_hint);
        View closeButton = contentView.findViewById(R.id.img_close);
        TextView actionButton = contentView.findViewById(R.id.btn_ok);
        titleView.setText(getPermissionMessageRes());
        hintView.setVisibility(canRequest ? View.GONE : View.VISIBLE);
        actionButton.setText(canRequest ? R.string.dialog_button_allow : R.string.mp_dialog_button_settings);

        // The dialog cannot be cancelled by back or an outside touch, so it closes only through
        // the close image or the action button, and both of them dismiss it.
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onDismissed(dialog);
                        }
                    }
                })
                .create();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                boolean canceledManually;
                // A view other than the action button counts as a manual cancel only if it is the
                // close image; only these two views get this listener.
                if (id != R.id.btn_ok) {
                    canceledManually = id == R.id.img_close;
                } else {
                    if (canRequest) {
                        // The runtime request is sent only on API 23 and above; below that, the
                        // button just closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(PermissionActivity.this,
                                    getStoragePermissions(),
                                    6003);
                        }
                    } else {
                        // A failure to start the settings screen is swallowed, and the dialog is
                        // still dismissed below.
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Throwable ex) {
                        }
                    }
                    // Pressing the action button never counts as a cancel, whether it asked the
                    // system or opened settings.
                    canceledManually = false;
                }
                // The flag is written before dismissing so that onDismissed, called from the
                // dismiss listener, reads the final value.
                if (callback != null) {
                    callback.canceled = canceledManually;
                }
                WeakAlertDialog.dismiss(dialog);
            }
        };
        closeButton.setOnClickListener(onClickListener);
        actionButton.setOnClickListener(onClickListener);
        dialog.show();
    }

    public void requestPermissionsOrShowDialog(String[] permissions, int contentViewLayout, int requestCode) {
        requestPermissionsOrShowDialog(permissions, contentViewLayout, requestCode, null);
    }

    public void requestPermissionsOrShowDialog(String[] permissions, int contentViewLayout, int requestCode, PermissionCallback callback) {
        requestPermissionsOrShowDialog(permissions, contentViewLayout, requestCode, false, callback);
    }

    public void requestPermissionsOrShowDialog(final String[] permissions,
                                               int contentViewLayout,
                                               final int requestCode,
                                               boolean forceShowDialog,
                                               final PermissionCallback callback) {
        final boolean canRequest = PermissionUtils.checkPermissions(this, permissions);
        // When forceShowDialog is false and a request is possible, the system prompt appears
        // directly and no dialog is built. Otherwise the dialog uses the caller's layout, which
        // must contain img_close, text_hint and btn_ok.
        if (!forceShowDialog && canRequest) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View contentView = inflater.inflate(contentViewLayout, null);
            View closeButton = contentView.findViewById(R.id.img_close);
            View hintView = contentView.findViewById(R.id.text_hint);
            final TextView actionButton = contentView.findViewById(R.id.btn_ok);

            hintView.setVisibility(canRequest ? View.GONE : View.VISIBLE);
            actionButton.setText(canRequest ? R.string.dialog_button_allow : R.string.mp_dialog_button_settings);
            final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                    .setView(contentView)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (callback != null) {
                                callback.onDismissed(dialog);
                            }
                        }
                    })
                    .create();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    boolean cancelButtonClicked;
                    if (id != R.id.btn_ok) {
                        cancelButtonClicked = id == R.id.img_close;
                    } else {
                        // An exception from requesting or from starting settings is swallowed, so
                        // the dialog still closes afterwards.
                        try {
                            if (canRequest) {
                                ActivityCompat.requestPermissions(PermissionActivity.this,
                                        permissions,
                                        requestCode);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Throwable ignored) {
                        }
                        cancelButtonClicked = false;
                    }
                    // The flag write and the dismiss sit inside a try, so an exception from either
                    // does not escape the click handler.
                    try {
                        if (callback != null) {
                            callback.canceled = cancelButtonClicked;
                        }
                        dialog.dismiss();
                    } catch (Throwable ex) {
                    }
                }
            };
            closeButton.setOnClickListener(listener);
            actionButton.setOnClickListener(listener);

            dialog.show();
        }
    }

    /**
     * Title string for the storage dialog; subclasses override it to change the message.
     */
    protected int getPermissionMessageRes() {
        return R.string.dialog_message_grant_permission;
    }

    /**
     * Both result hooks are empty here and meant for subclasses. They receive the request code
     * from either the system result or the already-granted path.
     */
    protected void onPermissionGranted(int requestCode) {
    }

    protected void onPermissionDenied(int requestCode) {
    }

    /**
     * Subclass this to learn when a permission dialog closes. canceled is true only when the close
     * image was tapped, and false after the action button.
     */
    public static abstract class PermissionCallback {
        boolean canceled;

        protected abstract void onDismissed(DialogInterface dialog);
    }
}
