/*
 * Wraps a single IabHelper for subscription billing and forwards successful purchases to analytics
 * and a backend service. initialize builds the helper from a key decrypted out of string resources
 * and starts setup. launchPurchase then starts a subscription flow, and the hosting activity must
 * route that flow's result through handleActivityResult. The listener created for each launch
 * tracks an Adjust event chosen by SKU and subscription state, then calls postReceipt with the
 * intent captured at launch. initialize and shutdown share the class lock and the helper field,
 * which shutdown clears so a later initialize builds a fresh helper.
 */
package android.support.v7;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Purchase;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.SubscriptionHelper.AuthSource;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BillingManager
{
    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Lazily created by getInstance and kept in this static field afterwards.
     */
    private static BillingManager instance = null;

    /**
     * Null until initialize constructs it and again after shutdown. launchPurchase and
     * queryInventory use it without a null check, so calling them while it is null only logs the
     * caught exception.
     */
    private IabHelper helper = null;
    /**
     * Read by shutdown to decide whether to dispose the helper; initialize resets it before each
     * attempt to build one.
     */
    private boolean setupFailed = false;

    /**
     * Maps store product ids to the subscriptions the purchase listener knows how to track.
     */
    public static enum SubscriptionSku
    {
        SUBSCRIPTION_MONTH("com.pelvarel.android.month", "Monthly Listenly Plus Subscription"),
        DEPRECATED_SUBSCRIPTION_YEAR("com.pelvarel.android.annual", "Yearly Listenly Plus Subscription"),
        SUBSCRIPTION_YEAR("com.pelvarel.android.year.3499", "Yearly Listenly Plus Subscription"),
        UNKNOWN("", "");

        private final String sku;
        private final String title;

        private SubscriptionSku(String sku, String title)
        {
            this.sku = sku;
            this.title = title;
        }

        /**
         * Scans the constants comparing product ids. A null or unmatched id yields UNKNOWN rather
         * than throwing, so callers can switch on the result directly.
         */
        public static SubscriptionSku fromSku(String sku)
        {
            for (SubscriptionSku skuIter : SubscriptionSku.values())
            {
                if (skuIter.getSku().equals(sku))
                {
                    return skuIter;
                }
            }

            return SubscriptionSku.UNKNOWN;
        }

        public String getSku()
        {
            return sku;
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * constructing an instance.
     */
    public static BillingManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BillingManager.class)
            {
                if (instance == null)
                {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * A fresh listener is built for each launch so the intent passed to launchPurchase travels
     * with that purchase into postReceipt.
     */
    private IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final Intent intent)
    {
        return new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                if (ApiConstants.debugLogging)
                {
                    StitcherLogger.i(TAG, "OnIabPurchaseFinishedListener(): result = " + result);
                }
                // A null or failed result, or a missing purchase, ends here with nothing tracked
                // or posted.
                if (result == null || result.isFailure() || purchase == null)
                {
                    return;
                }

                AdjustEvent adjustEvent = null;
                // Only the monthly and current yearly SKUs continue. The deprecated annual SKU and
                // UNKNOWN reach the default branch, which logs and returns before tracking or
                // posting.
                switch (SubscriptionSku.fromSku(purchase.getSku()))
                {
                    case SUBSCRIPTION_MONTH:
                        if (adjustEvent == null)
                        {
                            String token;
                            // The token variant depends on whether the stored subscription state
                            // equals FilterMode.DEFAULT.
                            if (FilterMode.DEFAULT.equals(UserSessionPrefs.getInstance().getSubscriptionState()))
                            {
                                token = "ADJUST_EVENT_TOKEN_MONTH_A";
                            } else {
                                token = "ADJUST_EVENT_TOKEN_MONTH_B";
                            }
                            adjustEvent = new AdjustEvent(token);
                        }
                        break;
                    case SUBSCRIPTION_YEAR:
                        // Tracked with the default event below
                        break;
                    default:
                        StitcherLogger.e(TAG, "onIabPurchaseFinished(): UNKNOWN Product SKU = " + purchase.getSku());
                        return;
                }

                // Only the yearly SKU arrives here with a null event, and it picks its token by
                // the same subscription-state test as the monthly case.
                if (adjustEvent == null)
                {
                    String token;
                    if (FilterMode.DEFAULT.equals(UserSessionPrefs.getInstance().getSubscriptionState()))
                    {
                        token = "ADJUST_EVENT_TOKEN_YEAR_A";
                    } else {
                        token = "ADJUST_EVENT_TOKEN_YEAR_B";
                    }
                    adjustEvent = new AdjustEvent(token);
                }

                Adjust.trackEvent(adjustEvent);

                // Uses the intent captured when this listener was created; postReceipt posts
                // nothing if that intent is null.
                postReceipt(purchase, intent);
            }
        };
    }

    /**
     * Gives null-safe text for logging an IabResult; a result with response 0 yields text starting
     * "response code = 0 : message = ".
     */
    public String describeResult(IabResult result)
    {
        if (result == null)
        {
            return "result = null";
        }

        return "response code = " + result.getResponse() + " : message = " + result.getMessage();
    }

    /**
     * Request code 1601 must come back through handleActivityResult for the helper to deliver the
     * result to the listener. The developer payload is the user JSON from UserSessionPrefs,
     * Base64-encoded without line breaks. Any exception, including one from a null helper, is
     * logged and no flow starts.
     */
    public void launchPurchase(Activity activity, SubscriptionSku sku, final Intent intent)
    {
        try
        {
            helper.launchSubscriptionPurchaseFlow(activity,
                    sku.getSku(), 1601,
                    createPurchaseListener(intent), Base64.encodeToString(UserSessionPrefs.getInstance().toUserJson().toString().getBytes(), Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            StitcherLogger.e(TAG, e);
        }
    }

    /**
     * If a helper already exists, the listener is told synchronously with response 0 and "Already
     * Started", and no new setup runs. Otherwise a helper is built, and startSetup reports
     * completion to the listener. If an exception is thrown before the helper is assigned, it is
     * logged, the listener is never called and helper stays null, so a later call tries again.
     */
    public void initialize(final IabHelper.OnIabSetupFinishedListener setupListener)
    {
        synchronized (BillingManager.class)
        {
            if (helper == null)
            {
                setupFailed = false;

                try
                {
                    // The billing public key is stored encrypted in the resources
                    byte[] encodedKey = Base64.decode(StitcherApp.getAppContext().getString(2131296771).getBytes(), Base64.DEFAULT);
                    // One resource string names both the Cipher transformation and the
                    // SecretKeySpec algorithm; the key bytes come from Base64-decoding another
                    // resource string.
                    Cipher cipher = Cipher.getInstance(StitcherApp.getAppContext().getString(2131296823));
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encodedKey, StitcherApp.getAppContext().getString(2131296823)));
                    // A third resource string is Base64-decoded and decrypted. The plaintext, read
                    // as a String in the platform charset, is the key the IabHelper is built with.
                    helper = new IabHelper(StitcherApp.getAppContext(), new String(cipher.doFinal(Base64.decode(StitcherApp.getAppContext().getString(2131296979).getBytes(), Base64.DEFAULT))));
                    helper.enableDebugLogging(false);
                    helper.startSetup(setupListener);
                }
                catch (Exception e)
                {
                    StitcherLogger.e(TAG, e);
                }
                finally
                {
                    setupFailed = true;
                }
            }
            else
            {
                if (setupListener != null)
                {
                    setupListener.onIabSetupFinished(new IabResult(0, "Already Started"));
                }
            }
        }
    }

    /**
     * Asks the helper to include SKU details and passes no extra SKU lists. An exception, such as
     * one from a null helper, is only logged, and the listener is then not called.
     */
    public void queryInventory(IabHelper.QueryInventoryFinishedListener queryFinishedListener)
    {
        try
        {
            helper.queryInventoryAsync(true, null, null, queryFinishedListener);
        }
        catch (Exception e)
        {
            StitcherLogger.e(TAG, e);
        }
    }

    /**
     * Forwards the purchase's original JSON to PostService under action SUCCESSFUL_PURCHASE. The
     * authMethod and authSource extras are copied from the launch intent only when present. A null
     * purchase or intent returns without starting the service.
     */
    public void postReceipt(Purchase purchase, Intent intent)
    {
        if (ApiConstants.debugLogging)
        {
            StitcherLogger.i(TAG, "postReceipt(): purchase = " + purchase + " : intent = " + TextFormatter.describeIntent(intent));
        }

        if (purchase == null || intent == null)
        {
            return;
        }

        String authMethod = intent.getStringExtra("authMethod");

        // getSerializableExtra returns null when the extra is absent; a value of another type
        // would make this cast throw.
        AuthSource authSource = (AuthSource) intent.getSerializableExtra("authSource");

        Intent postReceiptIntent = new Intent(StitcherApp.getAppContext(), PostService.class)
                .setAction("SUCCESSFUL_PURCHASE")
                .putExtra("EXTRA_PURCHASE_RECEIPT", purchase.getOriginalJson());
        if (authMethod != null)
        {
            postReceiptIntent.putExtra("authMethod", authMethod);
        }
        if (authSource != null)
        {
            postReceiptIntent.putExtra("authSource", authSource);
        }

        StitcherApp.startServiceSafely(postReceiptIntent);
    }

    /**
     * Returns false when no helper exists, so the caller can treat the activity result as its own.
     * Otherwise it returns the helper's answer on whether it consumed the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (ApiConstants.debugLogging)
        {
            StitcherLogger.d(TAG, "StitcherBillingManager onActivityResult(): requestCode = " + requestCode + " : resultCode = " + resultCode + " : data extras = " + (data == null ? null : data.getExtras()));
        }
        if (helper == null)
        {
            return false;
        }
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the class lock shared with initialize, so the helper cannot be replaced mid-teardown.
     * Disposal runs only when setupFailed is set, and any Throwable from it is logged. Past the
     * null check, the finally block clears helper in every case, letting initialize build a new
     * one.
     */
    public void shutdown()
    {
        synchronized (BillingManager.class)
        {
            if (ApiConstants.debugLogging)
            {
                StitcherLogger.i(TAG, "shutdown()");
            }

            if (helper == null)
            {
                return;
            }

            try
            {
                if (setupFailed)
                {
                    helper.disposeWhenFinished();
                }
            }
            catch (Throwable t)
            {
                StitcherLogger.e(TAG, t);
            }
            finally
            {
                helper = null;
            }
        }
    }

    /**
     * Runs shutdown if the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable
    {
        shutdown();

        super.finalize();
    }
}
