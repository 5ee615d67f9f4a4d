/*
 * Answers every getBuyIntent with response code 1 and no buy intent, where the store gives a
 * pending intent for the user to confirm; getPurchases is always empty and any other call throws.
 */
package com.wellavan.winamp.stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Stand-in for the store's billing service, answering as the store does for an account that owns
 * nothing: in-app billing is supported, there are no purchases, and every purchase request is
 * declined, unpaid. Only a test binds it. The calls the app makes are answered; any other throws.
 */
public class UnpaidBillingService extends Binder implements InvocationHandler {

    /** How many purchase requests were declined. */
    public volatile int declinedPurchases;

    public UnpaidBillingService() {
        attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, this), "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Bundle response = new Bundle();
        switch (method.getName()) {
            case "asBinder":
                return this;
            case "isBillingSupported":
                // 0 is OK, 3 is BILLING_UNAVAILABLE.
                return "inapp".equals(args[2]) ? 0 : 3;
            case "getPurchases":
                response.putInt("RESPONSE_CODE", 0);
                response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return response;
            case "getBuyIntent":
                // 1 is USER_CANCELED: the purchase is declined and nothing is paid.
                declinedPurchases++;
                response.putInt("RESPONSE_CODE", 1);
                return response;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
