/*
 * Adapts a string array to rows of one layout, each with a banner text, a label and a radio icon.
 * The checked index b is set by the constructor and changed by the two a methods, which both
 * refresh the list. getView recycles rows through a tagged holder and decides per row the label
 * color, whether the banner shows and whether the icon is visible.
 */
package android.support.v7;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvarel.utils.StitcherDatabase;

/**
 * Single-choice list of strings. Each row shows its radio icon only when its position equals b, so
 * a value outside the list leaves every row unchecked.
 */
public class RadioChoiceAdapter extends ArrayAdapter<String> {
  private static final String a = RadioChoiceAdapter.class.getSimpleName();

  private DeviceStatusMonitor c;
  private LayoutInflater d;
  // Checked position, -1 when nothing is checked
  private int b;

  public RadioChoiceAdapter(Context context, String[] items, int selectedPosition) {
    super(context, 2130903224, items);
    this.b = selectedPosition;

    c = DeviceStatusMonitor.getInstance();
    d = LayoutInflater.from(context);
  }

  /**
   * Unchecks every row. notifyDataSetChanged makes the visible rows rebind so their radio icons
   * hide.
   */
  public void a() {
    b = -1;

    notifyDataSetChanged();
  }

  /**
   * Moves the check to position, and the refresh makes the old row hide its icon and the new one
   * show it.
   */
  public void a(int position) {
    b = position;

    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A position outside the list returns null before getItem is reached.
    if (position < 0 || position >= getCount())
      return null;

    a viewHolder;

    // The instanceof check rejects views whose tag is not this holder, so such views are replaced
    // by a fresh inflation.
    if (convertView != null && convertView.getTag() instanceof a) {
      viewHolder = (a) convertView.getTag();
    } else {
      // Inflated without a parent, so layout params from the root element of the XML are not
      // applied.
      convertView = d.inflate(2130903224, null);

      viewHolder = new a();
      viewHolder.a = (TextView) convertView.findViewById(R.id.premium_upgrade);
      viewHolder.b = (TextView) convertView.findViewById(R.id.plan_type);
      viewHolder.c = (ImageView) convertView.findViewById(R.id.radio_button);

      convertView.setTag(viewHolder);
    }

    // -1 is opaque white. White is used when c.d() returns true, for positions 5 and 2, and for
    // position 3 only while the database reports station 13 as offline.
    if (c.isNetworkConnected() || position == 5 || position == 2 || (position == 3 && StitcherDatabase.getInstance().isStationOffline(13L, 0L))) {
      // For example, with no network, row 0 is drawn dark gray while row 2 stays white.
      viewHolder.b.setTextColor(-1);
    } else {
      viewHolder.b.setTextColor(Color.DKGRAY);
    }

    // Only row 1 shows the banner, and the banner is read from UserSessionPrefs on every bind, so
    // each bind uses the current text.
    if (position == 1) {
      UserSessionPrefs userSessionPrefs = UserSessionPrefs.getInstance();
      viewHolder.a.setText(userSessionPrefs.getPremiumPageBanner());
      viewHolder.a.setVisibility(View.VISIBLE);
    } else {
      // Cleared as well as hidden, so a recycled row does not keep row 1's text.
      viewHolder.a.setText(null);
      viewHolder.a.setVisibility(View.GONE);
    }

    viewHolder.b.setText(getItem(position));
    // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned whether or not
    // the row is checked.
    viewHolder.c.setVisibility(position == b ? View.VISIBLE : View.INVISIBLE);

    return convertView;
  }

  // Row view holder
  static class a {
    public TextView a;
    public TextView b;
    public ImageView c;
  }
}
