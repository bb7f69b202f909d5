/*
 * Checks Google Play for a flexible in-app update and offers to install it once it has downloaded,
 * but only when the remote config flag CHECK_APP_UPDATE is true. The first checkForAppUpdate
 * creates the AppUpdateManager and registers the install-state listener. It then either starts the
 * flexible flow or shows the dialog. Later calls, while the manager is kept, only look for a
 * finished download. The listener and the recheck both reach showUpdateDialog on DOWNLOADED, and
 * the manager is released on INSTALLED and in onDestroy, so the next check starts from the
 * beginning again.
 */
package androidx.appcompat.app;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.RemoteConfig;
import unnamed.Strings;

public class InAppUpdateActivity extends AppCompatActivity {

    /**
     * Non-null from the first check until release; whether it is set is what chooses between the
     * first-check and recheck paths in checkForAppUpdate.
     */
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateListener;

    /**
     * True while an update dialog is open; only showUpdateDialog sets it and only the dismiss
     * listener clears it.
     */
    private final AtomicBoolean dialogShown = new AtomicBoolean();

    private void onRecheckInfoReceived(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDialog();
        }
    }

    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDialog();
        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            // Once INSTALLED, no further state changes are needed, so the listener and manager are
            // released. The next check then builds a fresh manager.
            unregisterInstallListener();
        }
    }

    /**
     * Runs on the first check. It starts the flow when an update is available and the flexible type
     * is allowed. Otherwise it offers the dialog if the update has already downloaded.
     */
    private void onFirstCheckInfoReceived(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startUpdateFlow(info);
        } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDialog();
        }
    }

    /**
     * Positive-button handler: asks Play to install the downloaded update. It does nothing if the
     * manager was already released, and any failure is ignored.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        if (appUpdateManager != null) {
            try {
                appUpdateManager.completeUpdate();
            } catch (Throwable ignore) {
            }
        }
    }

    private void onUpdateDialogDismissed(DialogInterface dialog) {
        dialogShown.set(false);
    }

    private void unregisterInstallListener() {
        if (appUpdateManager != null && installStateListener != null) {
            try {
                appUpdateManager.unregisterListener(installStateListener);
            } catch (Throwable ignore) {
            }
        }
        // Cleared even when unregistering failed or was skipped, so the next checkForAppUpdate
        // always takes the first-check path.
        appUpdateManager = null;
        installStateListener = null;
    }

    private void startUpdateFlow(AppUpdateInfo info) {
        if (appUpdateManager != null) {
            try {
                // 123456 is the request code passed along with the flexible flow; a failure to
                // start the flow is swallowed.
                appUpdateManager.startUpdateFlowForResult(
                        info,
                        this,
                        AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE),
                        123456);
            } catch (Throwable ignore) {
            }
        }
    }

    protected void checkForAppUpdate() {
        // Nothing happens unless remote config returns true for CHECK_APP_UPDATE (default false);
        // any failure in the Play calls is swallowed.
        if (RemoteConfig.getInstance().getBoolean("CHECK_APP_UPDATE", false)) {
            try {
                if (appUpdateManager != null) {
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onRecheckInfoReceived);
                } else {
                    // The listener is registered before the info request so that status changes
                    // from a flow started in onFirstCheckInfoReceived reach onInstallStateChanged.
                    installStateListener = this::onInstallStateChanged;
                    appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
                    appUpdateManager.registerListener(installStateListener);
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onFirstCheckInfoReceived);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterInstallListener();
    }

    protected synchronized void showUpdateDialog() {
        // getAndSet checks and claims the flag in one step, so only the first of several
        // DOWNLOADED reports opens a dialog.
        if (dialogShown.getAndSet(true)) {
            return;
        }
        // The dialog cannot be cancelled, so it closes only through a button. "Later" just
        // dismisses it, which resets dialogShown and lets the next DOWNLOADED status prompt again.
        new WeakAlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(Strings.ap_label_app_update_title)
                .setMessage(Strings.ap_label_app_update_msg)
                .setNegativeButton(Strings.ap_label_app_update_later, null)
                .setPositiveButton(Strings.ap_label_app_update_apply, this::onUpdateConfirmed)
                .setOnDismissListener(this::onUpdateDialogDismissed)
                .show();
    }
}
