/*
 * Runs the consent flow. When consent is needed, requestConsent fetches consent info using a
 * request built from the debug hooks, and loads the consent form if one is available. A loaded
 * form is shown when the status is required, or shown once by force when AdConfig.consentVersion
 * is above the stored version. After the form is dismissed, the new status is reported through
 * onStatusChanged, the caller's callback runs, and a fresh form is loaded without the callback.
 * Errors and thrown exceptions at each step lead to onConsentComplete, the hook subclasses
 * override to continue.
 */
package androidx.appcompat.app;

import unnamed.AdConfig;
import unnamed.AdTierChecker;
import unnamed.ConsentForm;
import unnamed.ConsentInfo;
import unnamed.ConsentManager;
import unnamed.ConsentParams;
import unnamed.DebugSettings;
import unnamed.FormError;

public class GdprActivity extends InAppUpdateActivity {

    private ConsentInfo consentInformation;
    private ConsentForm consentForm;

    public interface OnConsentFormAvailableListener {

        void onConsentFormAvailable(boolean isAvailable);
    }

    private void onConsentFormLoaded(boolean runCallback, ConsentForm loadedForm) {
        consentForm = loadedForm;
        // runCallback is false for the reload after a dismissal. The form is stored for later, but
        // nothing is shown and onConsentComplete is not called again.
        if (runCallback) {
            if (this.isConsentRequired()) {
                this.showConsentForm();
            } else if (this.shouldShowAfterUpdate()) {
                this.showConsentFormForced();
            } else {
                this.onConsentComplete();
            }
        }
    }

    private void onConsentFormError(boolean runCallback, FormError error) {
        if (runCallback) {
            this.onConsentComplete();
        }
    }

    private void onConsentInfoUpdated() {
        // Without consent info, or without an available form, the flow completes at once.
        if (consentInformation != null && this.consentInformation.isConsentFormAvailable()) {
            this.loadConsentForm(true);
        } else {
            this.onConsentComplete();
        }
    }

    private void onConsentInfoError(FormError error) {
        this.onConsentComplete();
    }

    private void onConsentFormDismissed(ConsentForm.DismissCallback listener, FormError error) {
        // The status is read before onConsentComplete and the callback run, then turned into a
        // name for onStatusChanged.
        int status = this.getConsentStatus();
        this.onConsentComplete();
        this.onStatusChanged(status, consentStatusName(status));
        this.invokeCallback(listener, error);
        // Loads a fresh form for later use without running the flow again.
        this.loadConsentForm(false);
    }

    private void invokeCallback(ConsentForm.DismissCallback listener, FormError error) {
        if (listener != null) {
            try {
                listener.onResult(error);
            } catch (Throwable ignored) {
            }
        }
    }

    private ConsentParams buildConsentRequest() {
        ConsentParams.Builder builder = new ConsentParams.Builder()
                .setUnderAge(false);

        // Debug settings are added only when a subclass enables debug; getTestDeviceId supplies
        // the test device.
        if (this.isDebugEnabled()) {
            DebugSettings debugSettings = new DebugSettings.Builder(this)
                    .setDebugGeography(1)
                    .setTestMode(true)
                    .addTestDevice(this.getTestDeviceId())
                    .build();
            builder.setDebugSettings(debugSettings);
        }
        return builder.build();
    }

    protected boolean isDebugEnabled() {
        return false;
    }

    protected String getTestDeviceId() {
        return "";
    }

    protected void onStatusChanged(int status, String statusName) {
    }

    protected void onConsentComplete() {
    }

    protected void loadConsentForm(boolean runCallback) {
        try {
            // The two lambdas carry runCallback into the loaded and error handlers. If the call
            // itself throws, the flow completes only when runCallback is true.
            ConsentManager.loadConsentForm(this, (form) -> this.onConsentFormLoaded(runCallback, form), (error) -> this.onConsentFormError(runCallback, error));
        } catch (Throwable ignored) {
            if (runCallback) {
                this.onConsentComplete();
            }
        }
    }

    protected void requestConsent() {
        if (this.isConsentNeeded()) {
            try {
                this.consentInformation = ConsentManager.getConsentInfo(this);
                // Both the success and error handlers continue the flow: success may load a form,
                // while error completes it.
                this.consentInformation.requestConsentInfoUpdate(this, this.buildConsentRequest(), this::onConsentInfoUpdated, this::onConsentInfoError);
            } catch (Throwable e) {
                this.onConsentComplete();
            }
        } else {
            this.onConsentComplete();
        }
    }

    protected boolean shouldShowAfterUpdate() {
        int currentVersion = AdConfig.consentVersion;
        // The stored version defaults to 0. With consentVersion 3 and a stored 2, this stores 3
        // and returns true; the next call compares 3 with 3 and returns false.
        int storedVersion = AdTierChecker.getStoredVersion(this, 0);

        if (currentVersion > storedVersion) {
            AdTierChecker.storeVersion(this, currentVersion);
            return true;
        } else {
            return false;
        }
    }

    protected boolean isConsentRequired() {
        // 2 is the status that consentStatusName labels as required.
        return this.getConsentStatus() == 2;
    }

    protected void showConsentForm() {
        this.showConsentFormWithCallback(false, null);
    }

    protected void showConsentFormWithCallback(boolean force, ConsentForm.DismissCallback listener) {
        try {
            // force skips the required-status check, but a missing form still ends the flow with
            // onConsentComplete and a null error for the listener.
            if (consentForm != null && (force || this.isConsentRequired())) {
                this.consentForm.show(this, (error) -> this.onConsentFormDismissed(listener, error));
            } else {
                this.onConsentComplete();
                this.invokeCallback(listener, null);
            }
        } catch (Throwable ignored) {
            this.onConsentComplete();
            this.invokeCallback(listener, null);
        }
    }

    protected void showConsentFormForced() {
        this.showConsentFormWithCallback(true, null);
    }

    public boolean isConsentNeeded() {
        // Consent is not requested for ad-free users or when AdConfig disables it.
        return AdConfig.isConsentEnabled() && !AdTierChecker.isAdFree(this);
    }

    protected int getConsentStatus() {
        // Returns 0 before consent info has been fetched, which consentStatusName reports as
        // unknown.
        return this.consentInformation != null ? this.consentInformation.getConsentStatus() : 0;
    }

    private String consentStatusName(int status) {
        if (status == 2) {
            return "consent_status_required";
        } else if (status == 1) {
            return "consent_status_not_required";
        } else if (status == 3) {
            return "consent_status_obtained";
        } else {
            return "consent_status_unknown";
        }
    }
}
