package com.google.android.gms.wallet;

/**
 * Stand-in for Play services' Wallet entry point: field a is the Wallet API token, class r.a the
 * wallet options, built by r.a.a_2 (Java can't declare the r.a.a the code writes: a class can't hold
 * a class of its own name).
 */
public final class r {
    public static final Object a = new Object();

    public static class a {
        public static class a_2 {
            public a a() {
                return new a();
            }
        }
    }
}
