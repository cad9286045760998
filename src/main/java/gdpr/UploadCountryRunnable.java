/*
 * Runs on the network executor, uploading the helper's country with value 2 and then calling
 * removeEUShowFromSP for the listener's activity.
 */
package gdpr;

import com.pelrofen.camcard.enterprise.gdpr.GdprManager;

class UploadCountryRunnable implements Runnable {
    final NoDialogClickListener listener;

    UploadCountryRunnable(NoDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        GdprManager gdpr = GdprManager.get();
        gdpr.uploadUserSelectedCountry(listener.activity, listener.helper.countryCode, 2);
        GdprManager.get().removeEUShowFromSP(listener.activity);
    }
}
