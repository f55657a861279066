/*
 * Opens the launcher with links, alerts and startup intents that reach the premium page, its Go
 * Premium offer and the subscription migration. It checks the pages, dialogs, purchase receipts
 * and the subscription kept in UserSessionPrefs. Purchases go through BillingManager's singleton,
 * whose private helper field a test sets to an IabHelper with a queued Purchase. A purchase shows
 * up as a started SUCCESSFUL_PURCHASE intent, which a test may start as a service so the server
 * records it. Each test gets a new LauncherRun in start; stop sets the helper back to null before
 * stopping the run, so no test's helper stays in the shared BillingManager instance.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.BillingManager;
import android.support.v7.UserSessionPrefs;
import android.support.v7.BannerPagerAdapter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.Purchase;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.SubscriptionHelper.AuthSource;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The premium page (page 1 of the launcher), the premium offer and the subscription migration, against the
 * API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPageTest
{
    private LauncherRun run;

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
    }

    @After
    public void stop() throws Exception
    {
        billingHelper(null);
        run.stop();
    }

    /** The app's billing key strings hold no key, so BillingManager builds no helper: a test gives it the store's. */
    private static void billingHelper(IabHelper helper) throws Exception
    {
        // The field is private; reflection sets it on the object getInstance returns, and null
        // removes it again.
        Field field = BillingManager.class.getDeclaredField("helper");
        field.setAccessible(true);
        field.set(BillingManager.getInstance(), helper);
    }

    /** The newest dialog shown with this title (screens of other tests may show theirs too), or null. */
    private static AlertDialog dialog(String title)
    {
        // Every shown dialog is scanned and the last match kept, so the newest dialog with the
        // title wins; null when none matches.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                found = (AlertDialog) dialog;
        return found;
    }

    /** Taps the offer's monthly subscription on page 1: the receipt that the purchase posts (left to be posted), or null. */
    private static Intent buyMonthly(LaunchContainer launcher)
    {
        ((ViewGroup) launcher.findViewById(R.id.premium_carousels)).getChildAt(3).performClick();
        // Child 3 of premium_carousels is the Go Premium offer; idling the looper lets its dialog
        // appear before the positive, monthly button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog("Go Premium").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the purchase started no receipt, as when the store has no purchase queued.
        Intent receipt = LauncherRun.started("SUCCESSFUL_PURCHASE");
        if (receipt != null)
            StitcherApp.startServiceSafely(receipt);
        return receipt;
    }

    /** The launcher opened with this link, its loads done. */
    private LaunchContainer open(String link) throws Exception
    {
        // Startup loads can post more work after a delay, so the link is followed by a settle, one
        // second of looper time and a second settle.
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        run.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run.settle();
        // a premium page shows its carousels once its load, named by the startup, has come
        run.runUntil(() -> launcher.findViewById(R.id.premium_carousels) == null || ((ViewGroup) launcher.findViewById(R.id.premium_carousels)).getChildCount() > 1);
        return launcher;
    }

    @Test
    public void thePremiumhomeLinkShowsThePagesCarouselsAndACardOpensItsShow() throws Exception
    {
        LaunchContainer launcher = open("https://podcasts.example/premiumhome");
        ViewGroup page = (ViewGroup) launcher.findViewById(R.id.premium_carousels);
        // Tab 1 is selected, so the link landed on the premium page.
        assertEquals(1, ((android.support.design.widget.TabLayout) launcher.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // the page's carousels (their names over their banners), its group and station, the offer under the sales carousel
        assertEquals("Featured", ((TextView) page.getChildAt(0)).getText().toString());
        // Child 1 is the Featured carousel's banner pager, with 2 pages.
        ViewPager banners = (ViewPager) page.getChildAt(1);
        assertEquals(2, banners.getAdapter().getCount());
        assertEquals("Go Premium", ((TextView) page.getChildAt(3)).getText().toString());
        assertEquals("News", ((TextView) page.getChildAt(4)).getText().toString());
        assertEquals("Science Now", ((TextView) page.getChildAt(5)).getText().toString());
        assertEquals("Browse", ((TextView) page.getChildAt(6)).getText().toString());

        // the first card is the show Insider Club
        banners.getChildAt(0).findViewById(R.id.view_pager_image1).performClick();
        // The card opens its show, whose name view 2131820979 shows once the loads settle.
        run.settle();
        assertEquals("Insider Club", ((TextView) launcher.findViewById(2131820979)).getText().toString());
    }

    @Test
    public void bannersInPairsShowTheLastOddOneOnItsOwnPage() throws Exception
    {
        JSONObject node = new JSONObject("{\"class\":\"class_carousel\",\"class_carousel\":[{\"class\":\"class_card\",\"imageURL\":\"/a.png\"},"
                + "{\"class\":\"class_card\",\"imageURL\":\"/b.png\"},{\"class\":\"class_card\",\"imageURL\":\"/c.png\"}]}");
        BannerPagerAdapter banners = new BannerPagerAdapter(StitcherApp.getAppContext(), new LinearLayout(StitcherApp.getAppContext()), node, false, true);
        // Banners go two to a page, so three cards make ceil(3 / 2) = 2 pages.
        assertEquals(2, banners.getCount());
        // the first page shows the first two banners, the last page the third
        View page = (View) banners.instantiateItem(new FrameLayout(StitcherApp.getAppContext()), 0);
        // Page 0 holds the first two cards, so its second image is visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_pager_image2).getVisibility());
        page = (View) banners.instantiateItem(new FrameLayout(StitcherApp.getAppContext()), 1);
        View image = page.findViewById(R.id.view_pager_image1);
        // Page 1 holds only the third card; measured at exactly 720 by 360, its lone image must
        // still get a nonzero size.
        page.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        assertTrue(image.getMeasuredWidth() > 0 && image.getMeasuredHeight() > 0);
    }

    @Test
    public void theOffersPurchaseAnsweredUnpaidLeavesPremiumLockedAndAPaidOnePostsItsReceipt() throws Exception
    {
        LaunchContainer launcher = open("https://podcasts.example/premiumhome");
        // A store helper with no purchase queued yet.
        billingHelper(new IabHelper(launcher, "test"));

        // With nothing queued the offer starts no receipt.
        assertNull(buyMonthly(launcher));
        run.settle();
        // A fresh load of the user must leave the subscription short of AD_FREE.
        LoaderServiceHelper.startLoading();
        run.settle();
        assertNotEquals(FilterMode.AD_FREE, UserSessionPrefs.getInstance().getSubscriptionState());

        String sku = BillingManager.SubscriptionSku.SUBSCRIPTION_MONTH.getSku();
        // purchaseState 0 marks a completed purchase in the store's JSON; the SKU is the monthly
        // one that buyMonthly asks for.
        IabHelper.addPurchase(new Purchase(sku, "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}"));
        assertTrue(buyMonthly(launcher).getStringExtra("EXTRA_PURCHASE_RECEIPT").contains(sku));
        // the server has the receipt: the user's next load is premium
        run.runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Done only when the loader is idle and the state is AD_FREE; while the loader is
                // busy it waits, and when it is idle but not yet AD_FREE it starts another load,
                // so the state is read again until a load comes back premium.
                if (!LoaderService.isIdle() || FilterMode.AD_FREE.equals(UserSessionPrefs.getInstance().getSubscriptionState()))
                    return LoaderService.isIdle();
                LoaderServiceHelper.startLoading();
                return false;
            }
        });
        // The subscription source kept is the purchased SKU.
        assertEquals(sku, UserSessionPrefs.getInstance().getSubscriptionSource());
    }

    @Test
    public void aCarouselLinksAlertOpensTheOfferAndItsPurchasePostsTheLinkAsAuthMethod() throws Exception
    {
        // the app's own carousel link
        String link = StitcherDatabase.getInstance().getCarouselUri(11L).toString();
        // An ALERT_LAUNCH intent with type url and the carousel link as value leads the launcher
        // to the Go Premium dialog.
        LaunchContainer launcher = run.open(new Intent("ALERT_LAUNCH").putExtra("type", "url").putExtra("value", link));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The helper is set once the launcher exists, since IabHelper is built on the launcher.
        billingHelper(new IabHelper(launcher, "test"));
        String sku = BillingManager.SubscriptionSku.SUBSCRIPTION_YEAR.getSku();
        IabHelper.addPurchase(new Purchase(sku, "{\"orderId\":\"GPA.2\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t2\"}"));

        // The neutral button's purchase is answered with the queued yearly purchase; its receipt
        // is only read here, not started.
        dialog("Go Premium").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent receipt = LauncherRun.started("SUCCESSFUL_PURCHASE");
        // The receipt names the alert's link as authMethod and DEEP_LINK as authSource.
        assertEquals(link, receipt.getStringExtra("authMethod"));
        assertEquals(AuthSource.DEEP_LINK, receipt.getSerializableExtra("authSource"));
    }

    @Test
    public void theMigrationLinksSuccessIsShownAndTheSourceKept() throws Exception
    {
        // the start's own user load is done first, so that its answer can't come after the migration's
        run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        // the migration's link: the app's own scheme with "howl"
        String migrate = StitcherDatabase.getInstance().getCarouselUri(0L).getScheme() + "howl://migrate?";
        // sbid 77 with subscriptionSource howl succeeds: the dialog names the source and
        // UserSessionPrefs keeps it.
        open(migrate + "sbid=77&guid=partner-77&subscriptionSource=howl");
        assertEquals("Subscription: howl", shadowOf(dialog("Your subscription")).getMessage().toString());
        assertEquals("howl", UserSessionPrefs.getInstance().getSubscriptionSource());

        // a subscription that the server does not know: its answer is shown
        open(migrate + "sbid=78&guid=partner-77");
        // With sbid 78 and no subscriptionSource, the failure dialog's message includes the
        // server's subscriptionNotFound code.
        assertTrue(shadowOf(dialog("The subscription could not be moved")).getMessage().toString().contains("subscriptionNotFound"));
    }
}
