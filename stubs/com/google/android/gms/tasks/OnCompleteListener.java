package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener: told when a task is complete.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
