// Stand-in for Play services' OnCompleteListener (not rebuilt here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
