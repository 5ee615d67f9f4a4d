/*
 * Screen that sells one in-app product, identified as "com.wellavan.winamp.addfree", whose
 * purchase turns ads off. onCreate hides the buy button, starts an ActivityCheckout on the
 * application's billing object and loads all purchases. InventoryCallback then shows the button as
 * disabled, as already bought, or as "Purchase". RemoveAds starts the purchase flow. Its result
 * reaches the checkout through onActivityResult and then PurchaseListener, which records the
 * purchase in three places.
 */
package com.wellavan.winamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

public class AddFeaturesActivity extends AppCompatActivity {

    /**
     * Tied to this activity's lifecycle; it must be started before loadInventory or
     * startPurchaseFlow are called on it.
     */
    private ActivityCheckout mCheckout;
    private Button buyAddFreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_features);
        buyAddFreeButton=findViewById(R.id.buyAddFreeButton);
        // Kept hidden until the inventory reports the purchase state, so the button never shows a
        // state that has not been checked yet.
        buyAddFreeButton.setVisibility(View.INVISIBLE);
        setTitle("Add Features");

        mCheckout = Checkout.forActivity(this, CheckoutApplication.get(this).getBilling());
        mCheckout.start();

        // loadAllPurchases is what lets InventoryCallback answer isPurchased for the product id
        // below.
        mCheckout.loadInventory(Inventory.Request.create().loadAllPurchases(), new InventoryCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checkout needs every activity result forwarded to finish a purchase flow and report
        // it to PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buyAdFree() {
        // The product id must match the one InventoryCallback checks, or a completed purchase
        // would not show as bought on the next load.
        mCheckout.startPurchaseFlow(ProductTypes.IN_APP, "com.wellavan.winamp.addfree", null, new PurchaseListener());
    }
    /**
     * Takes a View so it can serve as a click handler, and ignores that view.
     */
    public void RemoveAds(View view)
    {
        buyAdFree();
    }
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull Purchase result) {
            AlertDialog.Builder builder;
            // The Material alert theme only exists from API 21, so older devices fall back to the
            // default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(AddFeaturesActivity.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(AddFeaturesActivity.this);
            }
            builder.setTitle("Congratulations")
                    .setMessage("You have been successfully purchased an add free version")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.winamp_notification)
                    .show();
            // Shows the same disabled "purchased" state that InventoryCallback shows for an owned
            // product.
            buyAddFreeButton.setVisibility(View.VISIBLE);
            buyAddFreeButton.setText("You have purchased add-free");
            buyAddFreeButton.setEnabled(false);
            // The purchase is recorded three ways: the static flag for the running MainActivity,
            // the "isUserBuyFreeAd" preference for later launches, and hiding MainActivity's ad
            // view right away.
            MainActivity.isUserBuyFreeAd=true;
            getSharedPreferences("com.wellavan.winamp", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isUserBuyFreeAd", true)
                    .apply();
            MainActivity.mAdView.setVisibility(View.GONE);

        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Errors are passed to the base listener, and the button is left enabled so another
            // purchase can be attempted.
            super.onError(response, e);
        }
    }

    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            // When in-app billing is unsupported, the button is shown but disabled, with the text
            // it has in the layout.
            if (!product.supported) {
                buyAddFreeButton.setVisibility(View.VISIBLE);
                buyAddFreeButton.setEnabled(false);
                return;
            }
            // Owned products get a disabled button. Otherwise the button is enabled and labelled
            // "Purchase", so tapping it leads to buyAdFree.
            if(product.isPurchased("com.wellavan.winamp.addfree")){
                buyAddFreeButton.setVisibility(View.VISIBLE);
                buyAddFreeButton.setText("You have purchased add-free");
                buyAddFreeButton.setEnabled(false);
            }
            else{
                buyAddFreeButton.setVisibility(View.VISIBLE);
                buyAddFreeButton.setText("Purchase");
                buyAddFreeButton.setEnabled(true);
            }

        }
    }
}
