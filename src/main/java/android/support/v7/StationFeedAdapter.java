/*
 * Binds Feed rows, picking one of two layouts per row and reusing a recycled row only when its
 * holder's layout flag matches. Each bind fills the channel title and art, then either the feed's
 * subtitle and episode count or the first episode's title and duration. It also picks the expand
 * icon from offline and download state. Images load through one Volley ImageLoader built on the
 * shared ImageCache queue and cache.
 */
package android.support.v7;

import android.app.Activity;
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
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Feed rows in two layouts. The one with episode art is used only when the feed's first episode
 * has a non-empty artwork URL.
 */
public class StationFeedAdapter extends ArrayAdapter<Feed> {
  private final LayoutInflater d;
  private final View.OnClickListener titleListener;
  private final View.OnClickListener b;
  private final View.OnClickListener a;
  private final ImageLoader e;

  /**
   * Listeners map by role, not by argument order: titleClickListener goes to the channel art and
   * title, itemClickListener to the expand icon, and headerClickListener to the action button.
   */
  public StationFeedAdapter(Activity parent, View.OnClickListener titleClickListener, View.OnClickListener itemClickListener, View.OnClickListener headerClickListener, List<Feed> items) {
    // The resource id given to the superclass is only its default, because getView inflates its
    // own layouts.
    super(parent, 2130903297, items);
    this.a = headerClickListener;
    this.b = itemClickListener;
    this.titleListener = titleClickListener;

    d = LayoutInflater.from(getContext());
    e = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // getItem must not return null, since getEpisodes is called on it directly.
    Feed feed = getItem(position);
    Episode episode = null;
    String episodeArt;
    boolean hasEpisode = false;

    // Only the first episode is looked at. A null or empty list leaves episode null.
    if (feed.getEpisodes() != null && !feed.getEpisodes().isEmpty()) {
      episode = (Episode) feed.getEpisodes().get(0);
      // A null first element is tolerated here and leaves episode null, which sends the row down
      // the feed branch below.
      episodeArt = episode == null ? null : episode.getArtworkUrl();
      // An episode without artwork still goes down the episode branch below (title and duration),
      // but in the plain layout.
      hasEpisode = !TextUtils.isEmpty(episodeArt);
    } else {
      episodeArt = null;
    }

    // Read on every bind, so a change in offline state shows once rows rebind.
    boolean offline = DeviceStatusMonitor.getInstance().isOffline();
    // disabled is true only for an episode that reports isDownloaded.
    boolean disabled = episode == null ? false : episode.isDownloaded();
    a viewHolder;

    // Rows with and without episode art use different layouts, so only reuse a matching one
    if (convertView != null && convertView.getTag() instanceof a && ((a) convertView.getTag()).a == hasEpisode) {
      viewHolder = (a) convertView.getTag();
    } else {
      if (hasEpisode) {
        // The layout is chosen only on inflation, and a reused row already matches hasEpisode.
        convertView = d.inflate(2130903297, null);
      } else {
        convertView = d.inflate(2130903296, null);
      }

      viewHolder = new a();
      viewHolder.e = (NetworkImageView) convertView.findViewById(R.id.channel_artwork);
      viewHolder.f = (TextView) convertView.findViewById(R.id.channel_title);
      viewHolder.g = (NetworkImageView) convertView.findViewById(R.id.episode_artwork);
      viewHolder.h = (ImageView) convertView.findViewById(R.id.playing_icon_view);
      viewHolder.i = (ImageView) convertView.findViewById(R.id.expand_icon);
      viewHolder.j = (TextView) convertView.findViewById(R.id.episode_text);
      viewHolder.k = (TextView) convertView.findViewById(R.id.num_episodes);
      viewHolder.c = convertView.findViewById(R.id.seperator);
      viewHolder.d = (Button) convertView.findViewById(R.id.action_button);

      convertView.setTag(viewHolder);
    }

    // Written on every bind, because the reuse check on the next call reads it.
    viewHolder.a = hasEpisode;
    viewHolder.b = position;
    // Tags are set on every bind so each click listener gets this row's feed, not a recycled one.
    viewHolder.e.setTag(feed);
    viewHolder.f.setTag(feed);
    viewHolder.i.setTag(feed);
    viewHolder.d.setTag(feed);

    // The second icon is used only when there is episode art, the device is offline and the
    // first episode is not downloaded.
    if (!hasEpisode || !offline || disabled) {
      // For example, a row with art whose episode is downloaded gets this first icon even while
      // offline.
      viewHolder.i.setBackgroundResource(2130838271);
    } else {
      viewHolder.i.setBackgroundResource(2130838272);
    }

    // getName must not be null, because trim is called on it. The same holds for getSubtitle and
    // the episode title below.
    viewHolder.f.setText(TextFormatter.fromHtml(feed.getName().trim()));
    // NetworkImageView drops its earlier request when given a different URL, so a recycled row
    // does not end up with the old feed's art.
    viewHolder.e.setImageUrl(feed.getImageUrl(), e);

    if (episode == null) {
      viewHolder.j.setText(TextFormatter.fromHtml(feed.getSubtitle().trim()));

      // For example, a count of 0 hides the count text, while 3 shows the feed's
      // getEpisodeCountText.
      if (feed.getEpisodeCount() > 0) {
        viewHolder.k.setVisibility(View.VISIBLE);
        viewHolder.k.setText(feed.getEpisodeCountText());
      } else {
        // INVISIBLE keeps the count's space, so the row layout does not shift.
        viewHolder.k.setVisibility(View.INVISIBLE);
      }

      // findViewById returns null when the inflated layout lacks the view, so g is checked before
      // use.
      if (viewHolder.g != null && feed.getEpisodeImageUrl() != null) {
        viewHolder.g.setImageUrl(feed.getEpisodeImageUrl(), e);
      }
    } else {
      viewHolder.j.setText(TextFormatter.fromHtml(episode.getTitle().trim()));
      // Always made visible on this branch, which undoes INVISIBLE left by a feed-branch bind of
      // the same view.
      viewHolder.k.setVisibility(View.VISIBLE);
      viewHolder.k.setText(episode.getDurationText());

      // hasEpisode already implies a non-empty episodeArt, so this loads the first episode's
      // artwork.
      if (hasEpisode && viewHolder.g != null) {
        viewHolder.g.setImageUrl(episodeArt, e);
      }
    }

    // The playing icon shows only while the feed reports isOnAir.
    viewHolder.h.setVisibility(feed.isOnAir() ? View.VISIBLE : View.GONE);
    // Listeners are reassigned on every bind, and all rows share the same listener objects, which
    // tell rows apart by the Feed tag.
    viewHolder.e.setOnClickListener(titleListener);
    viewHolder.f.setOnClickListener(titleListener);
    viewHolder.i.setOnClickListener(b);
    viewHolder.d.setOnClickListener(a);

    return convertView;
  }

  // Row view holder; a tells which layout was inflated, b is the row position
  static class a {
    public boolean a;
    public int b;
    public View c;
    public Button d;
    public NetworkImageView e;
    public TextView f;
    public NetworkImageView g;
    public ImageView h;
    public ImageView i;
    public TextView j;
    public TextView k;
  }
}
