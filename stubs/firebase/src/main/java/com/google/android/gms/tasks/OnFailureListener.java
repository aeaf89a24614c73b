/* Stand-in for Google Play services' OnFailureListener (not served here), used by the Task stand-in. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
