/*
 * Adapts a list of StationGroup objects to fixed-size tiles. Count, items and ids come straight
 * from the list, and getView builds a new tile on each call. A tile shows either the group's
 * image, loaded through an unbatched Volley ImageLoader, or its title over the group's background
 * color when no image URL is set.
 */
package android.support.v7;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Grid of station-group tiles backed by the list passed in. Changes to that list show after
 * notifyDataSetChanged.
 */
public class StationGroupGridAdapter extends BaseAdapter {
  private static final String a = StationGroupGridAdapter.class.getSimpleName();

  private ImageLoader tileImageLoader;
  private LayoutInflater b;
  private List<StationGroup> d;
  // Size of one grid cell
  private Point e;

  /**
   * cellSize is kept by reference, so changing its x or y affects every tile built afterwards.
   */
  public StationGroupGridAdapter(Context context, Point cellSize, List<StationGroup> items) {
    this.d = items;
    this.e = cellSize;
    b = LayoutInflater.from(context);
    tileImageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
    // A zero delay delivers each image as soon as its response arrives.
    tileImageLoader.setBatchedResponseDelay(0);
  }

  @Override
  public int getCount() {
    return d.size();
  }

  @Override
  public Object getItem(int position) {
    return d.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids come from getId, but hasStableIds is not overridden, so the base adapter reports the
    // ids as unstable.
    return d.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Indexes the list directly, so a position outside it throws IndexOutOfBoundsException.
    StationGroup stationGroup = (StationGroup) getItem(position);

    // A fresh tile is inflated on every call, so no state carries over from an earlier row.
    convertView = b.inflate(2130903162, parent, false);

    // The holder is still attached as a tag, even though convertView is never reused here.
    a viewHolder = new a();
    viewHolder.a = convertView.findViewById(R.id.color_layer_view);
    viewHolder.b = (TextView) convertView.findViewById(R.id.tile_detail_label);
    viewHolder.c = (NetworkImageView) convertView.findViewById(R.id.image_view);

    convertView.setTag(viewHolder);
    // Sizes the cell to e.x by e.y pixels, whatever the layout file says.
    convertView.setLayoutParams(new AbsListView.LayoutParams(e.x, e.y));

    // The formatted name is used as both the label text and the image's content description, so
    // the tile is announced by name even when only the image shows.
    Spanned title = TextFormatter.fromHtml(stationGroup.getName());

    ((a) convertView.getTag()).b.setText(title);
    ((a) convertView.getTag()).c.setContentDescription(title);

    // Without an image the tile shows its title over a plain color
    if (TextUtils.isEmpty(stationGroup.getImageUrl())) {
      // Label and image visibility are always set as a pair, using INVISIBLE so that the tile
      // keeps its layout.
      viewHolder.b.setVisibility(View.VISIBLE);
      viewHolder.c.setVisibility(View.INVISIBLE);
      // A null URL clears any image the view held.
      viewHolder.c.setImageUrl(null, tileImageLoader);
      // The background color must be a string Color.parseColor accepts, such as "#RRGGBB";
      // anything else throws IllegalArgumentException.
      viewHolder.a.setBackgroundColor(Color.parseColor(stationGroup.getBackgroundColor()));
    } else {
      viewHolder.b.setVisibility(View.INVISIBLE);
      viewHolder.c.setVisibility(View.VISIBLE);
      viewHolder.c.setImageUrl(stationGroup.getImageUrl(), tileImageLoader);
      // Transparent, so the image shows without the color layer tinting it.
      viewHolder.a.setBackgroundColor(Color.TRANSPARENT);
    }

    return convertView;
  }

  // Tile view holder
  private static class a {
    public NetworkImageView c;
    public TextView b;
    public View a;
  }
}
