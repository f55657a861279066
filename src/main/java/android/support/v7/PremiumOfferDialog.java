/*
 * Builds a three-button themed alert. The positive and neutral buttons each start a BillingManager
 * purchase for their own subscription SKU, and the negative button has no listener.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * The premium offer: subscribe monthly or yearly through the store (BillingManager's purchase flow),
 * or not now. Its arguments (a link's authMethod and authSource) go with the purchase's receipt.
 */
public class PremiumOfferDialog
  extends BaseDialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130837950);
    builder.setTitle(R.string.premium_title);
    builder.setMessage(R.string.premium_message);
    builder.setPositiveButton(R.string.premium_monthly, purchase(BillingManager.SubscriptionSku.SUBSCRIPTION_MONTH));
    builder.setNeutralButton(R.string.premium_yearly, purchase(BillingManager.SubscriptionSku.SUBSCRIPTION_YEAR));
    builder.setNegativeButton(R.string.premium_not_now, null);
    return builder.create();
  }
  
  /**
   * Each call makes a new listener bound to one SKU, so the two purchase buttons differ only in
   * the sku captured here.
   */
  private DialogInterface.OnClickListener purchase(final BillingManager.SubscriptionSku sku)
  {
    return new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The extras are read when the button is pressed, not when the dialog is built, and reach
        // launchPurchase in a new Intent.
        BillingManager.getInstance().launchPurchase(PremiumOfferDialog.this.c, sku, new Intent().replaceExtras(PremiumOfferDialog.this.e));
      }
    };
  }
}
