/*
 * Keeps a single Billing object for the whole process, reached from any screen through
 * get(activity).getBilling(). The Billing's configuration supplies the public key by decrypting
 * the stored key with KEY_SALT each time it is asked, so the decrypted key is never kept in a
 * field.
 */
package com.wellavan.winamp;

import android.app.Activity;
import android.app.Application;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

/**
 * Holds the one Billing of the process, which every Checkout of the app goes through.
 */
public class CheckoutApplication extends Application {

    /**
     * The store's public key for this app, encrypted with Encryption under KEY_SALT. The real one
     * is not in the sources, and Billing refuses an empty key, so this placeholder stands in: it
     * decrypts to no RSA key, and purchase verification passes no purchase until the real key is
     * filled in.
     */
    private static final String ENCRYPTED_PUBLIC_KEY = "UExBQ0VIT0xERVI=";
    private static final String KEY_SALT = "com.wellavan.winamp";

    /**
     * Built as a field initializer, so it exists as soon as the application object does, with the
     * application itself as the context.
     */
    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Nonnull
        @Override
        public String getPublicKey() {
            return Encryption.decrypt(ENCRYPTED_PUBLIC_KEY, KEY_SALT);
        }
    });

    public static CheckoutApplication get(Activity activity) {
        return (CheckoutApplication) activity.getApplication();
    }

    public Billing getBilling() {
        return mBilling;
    }
}
