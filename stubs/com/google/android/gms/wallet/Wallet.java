package com.google.android.gms.wallet;

/**
 * Stand-in for Play services' Wallet entry point: API, the Wallet API token, and the wallet
 * options with their builder.
 */
public final class Wallet {
    public static final Object API = new Object();

    public static class WalletOptions {
        public static class Builder {
            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
