/*
 * Binds Feed items to rows whose layout depends on the compact and showHeader flags and, when
 * either is set, on whether the feed is a live stream. Two view types keep the list from recycling
 * a row of one kind into the other. Each bind reads the offline state from DeviceStatusMonitor and
 * the current episode from PlaybackService to choose the text colours, the status drawable, the
 * action button and the background. The listener passed to the constructor serves all rows, which
 * tell feeds apart by the Feed stored in each button's tag.
 */
package android.support.v7;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.helpshift.R;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.DrawableFactory;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Feed rows. compact picks the layout given to ArrayAdapter. compact or showHeader switches
 * getView to the per-type layouts.
 */
public class FeedRowAdapter extends ArrayAdapter<Feed> {
  private static final String a = FeedRowAdapter.class.getSimpleName();

  private final Resources e;
  private final LayoutInflater inflater;
  private final ImageLoader h;
  private final DeviceStatusMonitor g;
  // Text colors: j for disabled rows, i for the others, k for their detail line
  private final int j;
  private final int i;
  private final int k;
  private final View.OnClickListener b;
  /**
   * d holds showHeader. Both flags only affect which layout getView inflates for a new row.
   */
  private boolean d;
  private boolean compactRows;

  /**
   * compact picks the layout id handed to ArrayAdapter, which is the same one getView inflates for
   * non-live rows when either flag is set. The colours and the ImageLoader are resolved here once.
   */
  public FeedRowAdapter(Context context, View.OnClickListener listener, List<Feed> items, boolean compact, boolean showHeader) {
    super(context, compact ? 2130903287 : 2130903283, items);
    b = listener;
    e = context.getResources();
    inflater = LayoutInflater.from(context);
    g = DeviceStatusMonitor.getInstance();
    h = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
    h.setBatchedResponseDelay(123);
    this.compactRows = compact;
    this.d = showHeader;

    j = e.getColor(2131689818);
    i = e.getColor(2131689751);
    k = e.getColor(2131689579);
  }

  @Override
  public int getItemViewType(int position) {
    Feed feed = getItem(position);

    // Live streams get type 0. Every other feed gets 1, including a null item.
    return feed == null || !feed.isLiveStream() ? 1 : 0;
  }

  /**
   * Every value getItemViewType returns must be below this count, and 0 and 1 are.
   */
  @Override
  public int getViewTypeCount() {
    // The list recycles a row only into a row of its own type, so live rows keep their layout.
    return 2;
  }

  /**
   * The item is read here without a null check, unlike in getItemViewType, so each position must
   * hold a Feed.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    a viewHolder;

    Feed feed = getItem(position);
    // The description follows isOnAir, not isLiveStream, so it can show in either layout.
    boolean showDescription = feed.isOnAir();
    // disabled asks isOffline, while isEnabled asks isNetworkConnected, and both combine the
    // answer with isDownloaded.
    boolean disabled = DeviceStatusMonitor.getInstance().isOffline() && !feed.isDownloaded();
    Episode currentEpisode = PlaybackService.getCurrentEpisode();
    // The row counts as playing when the current episode belongs to this feed, matched by feed id.
    boolean playing = currentEpisode != null && currentEpisode.getFeedId() == feed.getId();

    // Reuse rests on the tag alone. The view-type split is what keeps a live row from receiving a
    // non-live feed, since the layout is chosen only at inflate time.
    if (convertView != null && convertView.getTag() instanceof a) {
      viewHolder = a.class.cast(convertView.getTag());
    } else {
      // With compact or showHeader set, live and non-live feeds inflate different layouts.
      // Otherwise every feed uses the same one.
      if (compactRows || d) {
        if (feed.isLiveStream()) {
          // Passing parent with false applies the layout's root params without attaching the view,
          // which the list does itself.
          convertView = inflater.inflate(2130903288, parent, false);
        } else {
          convertView = inflater.inflate(2130903287, parent, false);
        }
      } else {
        convertView = inflater.inflate(2130903283, parent, false);
      }

      viewHolder = new a();
      viewHolder.a = feed.getId();

      viewHolder.d = NetworkImageView.class.cast(convertView.findViewById(R.id.episode_art));
      viewHolder.e = ImageView.class.cast(convertView.findViewById(R.id.playing_icon_view));
      viewHolder.f = TextView.class.cast(convertView.findViewById(R.id.description));
      viewHolder.c = TextView.class.cast(convertView.findViewById(R.id.title));
      viewHolder.g = TextView.class.cast(convertView.findViewById(R.id.duration));
      viewHolder.h = TextView.class.cast(convertView.findViewById(R.id.bitrate));
      viewHolder.i = Button.class.cast(convertView.findViewById(R.id.action_button));
      // Every layout must define all these ids, because the bind code uses each view without a
      // null check.
      viewHolder.b = convertView.findViewById(R.id.divider);

      convertView.setTag(viewHolder);
    }

    viewHolder.j = position;
    viewHolder.i.setTag(feed);
    viewHolder.c.setText(TextFormatter.fromHtml(feed.getName()));

    int textColor = disabled ? j : i;
    // Disabled rows use j on all three lines. If i resolves to the same color as j, enabled rows
    // also get j on the detail line.
    int detailColor = textColor == j ? textColor : k;

    viewHolder.c.setTextColor(textColor);
    viewHolder.g.setTextColor(textColor);
    viewHolder.h.setTextColor(detailColor);
    viewHolder.d.setImageUrl(feed.getThumbnailUrl(), h);

    if (showDescription) {
      viewHolder.e.setVisibility(View.VISIBLE);
      viewHolder.f.setVisibility(View.VISIBLE);
      // An empty now-playing text falls back to a string resource.
      viewHolder.f.setText(TextUtils.isEmpty(feed.getNowPlayingText()) ? e.getString(2131296982) : feed.getNowPlayingText());
    } else {
      viewHolder.e.setVisibility(View.GONE);
      viewHolder.f.setVisibility(View.GONE);
      // Text is cleared as well as hidden, so a recycled row shows nothing stale.
      viewHolder.f.setText(null);
    }

    // The summary is converted once and used both for the visibility test and as the text.
    Spanned summary = TextFormatter.fromHtml(feed.getSummary());

    // The summary line appears only for non-live feeds with a non-empty summary.
    viewHolder.g.setVisibility(!feed.isLiveStream() && !TextUtils.isEmpty(summary) ? View.VISIBLE : View.GONE);
    viewHolder.g.setText(summary);

    if (feed.isLiveStream()) {
      viewHolder.h.setVisibility(View.VISIBLE);
      // e.g. a bitrate of 64 shows "64kbps" next to the status drawable.
      viewHolder.h.setText(feed.getBitrate() + "kbps");

      // playing and disabled also go into the drawable, so the icon matches the row's colours and
      // background.
      Drawable drawable = DrawableFactory.getStatusDrawable(feed.isNew(), feed.isQueued(), playing, disabled, feed.isLiveStream(), feed.isDownloaded(), feed.isDownloading());

      viewHolder.h.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    } else {
      // A non-live feed with no episodes hides the count line entirely.
      if (feed.getEpisodeCount() > 0) {
        viewHolder.h.setVisibility(View.VISIBLE);
        // For example, a feed with 3 episodes shows its count text beside the status icon. With 0
        // episodes the line is hidden, and its text and drawable are not updated.
        viewHolder.h.setText(feed.getEpisodeCountText());

        Drawable drawable = DrawableFactory.getStatusDrawable(feed.isNew(), feed.isQueued(), playing, disabled, feed.isLiveStream(), feed.isDownloaded(), feed.isDownloading());

        viewHolder.h.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      } else {
        viewHolder.h.setVisibility(View.GONE);
      }
    }

    // With no listener, or on a disabled row, the button is hidden and its listener is removed, so
    // a recycled row cannot fire a stale click.
    if (disabled || b == null) {
      viewHolder.i.setVisibility(View.GONE);
      viewHolder.i.setOnClickListener(null);
    } else {
      viewHolder.i.setVisibility(View.VISIBLE);
      viewHolder.i.setOnClickListener(b);
    }

    // The divider is hidden on every row, whatever the layout.
    viewHolder.b.setVisibility(View.GONE);
    // Both branches set a background, so recycled rows lose any earlier playing highlight.
    convertView.setBackground(e.getDrawable(playing ? 2130838148 : 2130838409));

    return convertView;
  }

  @Override
  public boolean isEnabled(int position) {
    // A row is clickable only while g.d() returns true or the feed is downloaded.
    return g.isNetworkConnected() || getItem(position).isDownloaded();
  }

  // Row view holder; a is the feed id, j the row position
  static class a {
    public long a;
    public int j;
    /**
     * i is the action button whose tag holds the bound Feed. c, g and h are the title, summary and
     * detail text views, d is the artwork, e is the playing icon, f is the description and b is
     * the divider.
     */
    public Button i;
    public NetworkImageView d;
    public ImageView e;
    public TextView f;
    public TextView c;
    public TextView g;
    public TextView h;
    public View b;
  }
}
