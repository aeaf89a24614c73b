/* Stand-in for Google Play services' OnCanceledListener (not served here), used by the Task stand-in. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
