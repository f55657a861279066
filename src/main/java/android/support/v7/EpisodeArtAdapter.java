/*
 * Binds Episode items to artwork rows through a cached holder of type a. getView inflates a row
 * once and stores its views in the holder. On every bind it resets colors, texts, artwork, the
 * on-air icon, the status icon and the background from the episode, the offline state reported by
 * h and the episode PlaybackService is currently playing. The listener b is set once per inflated
 * row and finds its episode through the action button's tag. isEnabled decides separately, per
 * row, whether the list treats the row as clickable.
 */
package android.support.v7;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
 * Episode rows with artwork. A row is clickable only while h.d() returns true or the episode is
 * downloaded.
 */
public class EpisodeArtAdapter extends ArrayAdapter<Episode> {
  private static final String a = EpisodeArtAdapter.class.getSimpleName();

  private final Resources resources;
  private final LayoutInflater g;
  private final ImageLoader i;
  private final DeviceStatusMonitor h;
  // Text colors: d for disabled rows, enabledTextColor for the others, e for their detail line
  private final int d;
  private final int enabledTextColor;
  private final int e;
  /**
   * One listener shared by every row's action button.
   */
  private View.OnClickListener b;

  public EpisodeArtAdapter(Context context, View.OnClickListener clickListener, List<Episode> items) {
    // The same layout id that getView inflates.
    super(context, 2130903294, items);
    this.b = clickListener;

    resources = context.getResources();
    g = LayoutInflater.from(context);
    h = DeviceStatusMonitor.getInstance();
    i = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
    // Volley's ImageLoader waits this many milliseconds after the first response arrives and then
    // delivers all responses gathered so far together.
    i.setBatchedResponseDelay(123);

    d = resources.getColor(2131689818);
    enabledTextColor = resources.getColor(2131689751);
    e = resources.getColor(2131689579);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    a viewHolder;

    Episode episode = getItem(position);
    Feed feed = episode.getFeed();
    // Controls only the visibility of holder view d, which is shown for on-air feeds.
    boolean showDescription = feed.isOnAir();
    // Here disabled means offline and the episode not available offline. It sets colors and the
    // status icon, while clickability is decided in isEnabled.
    boolean disabled = h.isOffline() && !episode.isAvailableOffline();
    Episode currentEpisode = PlaybackService.getCurrentEpisode();
    boolean playing = currentEpisode != null && currentEpisode.getId() == episode.getId();

    // A missing or unrelated tag leads to a fresh inflation instead of a failed cast.
    if (convertView != null && convertView.getTag() instanceof a) {
      viewHolder = a.class.cast(convertView.getTag());
    } else {
      convertView = g.inflate(2130903294, null);

      viewHolder = new a();
      viewHolder.c = NetworkImageView.class.cast(convertView.findViewById(R.id.episode_art));
      viewHolder.d = ImageView.class.cast(convertView.findViewById(R.id.playing_icon_view));
      viewHolder.e = TextView.class.cast(convertView.findViewById(R.id.description));
      viewHolder.b = TextView.class.cast(convertView.findViewById(R.id.title));
      viewHolder.f = TextView.class.cast(convertView.findViewById(R.id.duration));
      viewHolder.g = TextView.class.cast(convertView.findViewById(R.id.bitrate));
      viewHolder.a = convertView.findViewById(R.id.divider);
      viewHolder.h = Button.class.cast(convertView.findViewById(R.id.action_button));
      // Attached once at inflation. The row's episode reaches the listener through the tag set on
      // each bind.
      viewHolder.h.setOnClickListener(b);

      convertView.setTag(viewHolder);
    }

    // Reset on every bind, because a recycled button still holds the previous episode.
    viewHolder.h.setTag(episode);

    // Title and duration use this color. The detail line uses e unless this color equals d.
    int textColor = disabled ? d : enabledTextColor;
    // Disabled rows use d on all three lines. Because the check compares color values, if enabledTextColor
    // resolves to the same color as d, enabled rows also get d on the detail line.
    int detailColor = textColor == d ? textColor : e;

    viewHolder.b.setTextColor(textColor);
    viewHolder.f.setTextColor(textColor);
    viewHolder.g.setTextColor(detailColor);
    // Setting the URL on every bind replaces whatever image a recycled row was showing.
    viewHolder.c.setImageUrl(episode.getImageUrl(), i);
    viewHolder.d.setVisibility(showDescription ? View.VISIBLE : View.GONE);
    viewHolder.e.setText(episode.getDescription());
    viewHolder.e.setVisibility(TextUtils.isEmpty(episode.getDescription()) ? View.GONE : View.VISIBLE);
    // The title view shows the feed title, and the duration view shows the episode title.
    viewHolder.b.setText(TextFormatter.fromHtml(episode.getFeedTitle()));
    viewHolder.f.setText(TextFormatter.fromHtml(episode.getTitle()));

    if (episode.isLiveStream()) {
      // Live streams show the bitrate, e.g. 64 gives "64kbps". Otherwise the duration text is
      // shown.
      viewHolder.g.setText(episode.getBitrate() + "kbps");
    } else {
      viewHolder.g.setText(episode.getDurationText());
    }

    // The divider is hidden on every row.
    viewHolder.a.setVisibility(View.GONE);

    // The icon reflects new, queued, playing and disabled states, whether the feed is a live
    // stream, and download progress. It is drawn to the left of the detail text.
    Drawable drawable = DrawableFactory.getStatusDrawable(episode.isNew(), episode.isQueued(), playing, disabled, feed.isLiveStream(), episode.isDownloaded(), episode.isDownloading());

    viewHolder.g.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    // Both branches set a background, so a recycled row never keeps the playing highlight of
    // another episode.
    convertView.setBackground(resources.getDrawable(playing ? 2130838148 : 2130838409));

    return convertView;
  }

  @Override
  public boolean isEnabled(int position) {
    // Asked by the list for each row: true whenever the network is connected, otherwise only for
    // downloaded episodes. Example: with no connection and an episode not downloaded, the result
    // is false and the row ignores clicks.
    return h.isNetworkConnected() || getItem(position).isDownloaded();
  }

  // Row view holder
  static class a {
    public Button h;
    public NetworkImageView c;
    public ImageView d;
    public TextView e;
    public TextView b;
    public TextView f;
    public TextView g;
    public View a;
  }
}
