/*
 * Checks the purchase screen under Robolectric with the billing service either unbindable or bound
 * to a stub that declines every purchase, plus the saved ad-free flag and the key encryption round
 * trip. openAddFeatures goes through MainActivity's button, builds the screen from the intent it
 * started, then waits for the purchase button to show. idleUntil keeps idling the main looper so
 * the billing library's replies get delivered.
 */
package com.wellavan.winamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.wellavan.winamp.stubs.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad-free screen, opened from MainActivity's button, and the ad-free state at start.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFeaturesTest {

    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Checkout answers from its own thread: the main looper is idled until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, before the final assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Button openAddFeatures() throws InterruptedException {
        MainActivity main = AppStart.startMainActivity();
        main.findViewById(R.id.addFeaturesButton).performClick();
        // Taking the started intent shows that the button opens the screen; the screen is then
        // built from that very intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddFeaturesActivity screen = Robolectric.buildActivity(AddFeaturesActivity.class, intent).setup().get();
        final Button button = screen.findViewById(R.id.buyAddFreeButton);
        // Both billing tests wait for this before reading the button's state.
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        return button;
    }

    @Test
    public void withoutABillingServiceTheButtonShowsDisabled() throws Exception {
        // With the bind refused, the screen still shows the button, but disabled.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_ACTION);
        assertFalse(openAddFeatures().isEnabled());
    }

    @Test
    public void theStandInDeclinesThePurchaseAndNothingIsSaved() throws Exception {
        UnpaidBillingService store = new UnpaidBillingService();
        Application application = RuntimeEnvironment.getApplication();
        // Routes the billing bind intent, addressed to the store package, to the stub.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        Button button = openAddFeatures();
        assertEquals("Purchase", button.getText().toString());
        assertTrue(button.isEnabled());

        button.performClick();
        // The stub counts the purchase requests it declines; one decline means the request went
        // through.
        idleUntil(() -> store.declinedPurchases == 1);
        // A declined purchase writes no preference, leaves the static flag false and keeps the ad
        // shown.
        assertFalse(application.getSharedPreferences("com.wellavan.winamp", Context.MODE_PRIVATE).contains("isUserBuyFreeAd"));
        assertFalse(MainActivity.isUserBuyFreeAd);
        assertEquals(View.VISIBLE, MainActivity.mAdView.getVisibility());
    }

    @Test
    public void theSavedAdFreeStateHidesTheAdPlaceholderAtStart() {
        assertEquals(View.VISIBLE, AppStart.startMainActivity().findViewById(R.id.adView).getVisibility());
        // commit writes before returning, so the next start already reads true.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.wellavan.winamp", Context.MODE_PRIVATE)
                .edit().putBoolean("isUserBuyFreeAd", true).commit();
        assertEquals(View.GONE, AppStart.startMainActivity().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void decryptUndoesEncryptWithAKeyShorterThanTheText() {
        // Uses a salt shorter than the text and checks both that the output hides the text and
        // that decryption restores it.
        String encrypted = Encryption.encrypt("public key text", "salt");
        assertFalse(encrypted.contains("public key text"));
        assertEquals("public key text", Encryption.decrypt(encrypted, "salt"));
    }
}
