package com.google.android.gms.c;

/**
 * Stand-in for Play services' OnCompleteListener: told when a task is complete.
 */
public interface a<T> {
    void a(c<T> task);
}
