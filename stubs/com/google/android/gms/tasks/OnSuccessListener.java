/* Stand-in for Play services' OnSuccessListener, as the Firebase client stand-in uses it. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
