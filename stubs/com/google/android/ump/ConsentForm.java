// Stand-in for the UMP SDK type ConsentForm: only its dismissal listener is used; no form exists here.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed (or was not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
