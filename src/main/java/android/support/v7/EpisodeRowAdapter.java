/*
 * Binds Episode items to text rows through a cached holder of type a. getView inflates a row once
 * and keeps its three text views and action button. On every bind it resets the description,
 * title, detail line, status icon and background. The offline state comes from the
 * DeviceStatusMonitor singleton and the playing episode from PlaybackService, and both are read on
 * each bind. One click listener, set when a row is inflated, serves every row.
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
import android.widget.TextView;

import com.helpshift.R;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.DrawableFactory;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Episode rows. The shared click listener tells which row was clicked from the Episode set as the
 * button's tag.
 */
public class EpisodeRowAdapter extends ArrayAdapter<Episode> {
  private static final String a = EpisodeRowAdapter.class.getSimpleName();

  private View.OnClickListener b;
  private Resources c;
  private DeviceStatusMonitor e;
  private LayoutInflater d;

  public EpisodeRowAdapter(Context context, View.OnClickListener clickListener, List<Episode> items) {
    // The same layout id that getView inflates.
    super(context, 2130903291, items);
    this.b = clickListener;

    c = context.getResources();
    d = LayoutInflater.from(context);
    e = DeviceStatusMonitor.getInstance();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    a viewHolder;

    Episode episode = getItem(position);
    Feed feed = episode.getFeed();
    // Disabled affects only the status icon here. isEnabled is not overridden, so every row stays
    // clickable.
    boolean disabled = e.isOffline() && !episode.isDownloaded();
    Episode currentEpisode = PlaybackService.getCurrentEpisode();
    // Compares ids rather than references, so another Episode instance of the same episode still
    // counts as playing.
    boolean playing = currentEpisode != null && currentEpisode.getId() == episode.getId();

    // A missing or unrelated tag leads to a fresh inflation instead of a failed cast.
    if (convertView != null && convertView.getTag() instanceof a) {
      viewHolder = (a) convertView.getTag();
    } else {
      convertView = d.inflate(2130903291, null);

      viewHolder = new a();
      viewHolder.a = (TextView) convertView.findViewById(R.id.description);
      viewHolder.b = (TextView) convertView.findViewById(R.id.title);
      viewHolder.c = (TextView) convertView.findViewById(R.id.detail);
      viewHolder.d = (Button) convertView.findViewById(R.id.action_button);
      // The listener is attached once, when the row is inflated. Per-row data travels only in the
      // tag.
      viewHolder.d.setOnClickListener(b);

      convertView.setTag(viewHolder);
    }

    // Set on every bind, because a recycled button still carries the previous row's episode.
    viewHolder.d.setTag(episode);
    viewHolder.a.setText(episode.getDescription());
    // A null or empty description hides the line.
    viewHolder.a.setVisibility(TextUtils.isEmpty(episode.getDescription()) ? View.GONE : View.VISIBLE);
    viewHolder.b.setText(TextFormatter.fromHtml(episode.getTitle()));

    // A live stream shows its bitrate instead of a duration, e.g. 128 gives "128kbps".
    if (feed.isLiveStream()) {
      viewHolder.c.setText(feed.getBitrate() + "kbps");
    } else {
      // Feeds that are not live streams show the episode's duration text.
      viewHolder.c.setText(episode.getDurationText());
    }

    // The icon combines the new, queued, playing and disabled states with the download state, and
    // is drawn to the left of the detail text.
    Drawable drawable = DrawableFactory.getStatusDrawable(episode.isNew(), episode.isQueued(), playing, disabled, feed.isLiveStream(), episode.isDownloaded(), episode.isDownloading());

    viewHolder.c.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    // Both branches set a background, so a recycled row never keeps another row's playing
    // highlight.
    convertView.setBackground(c.getDrawable(playing ? 2130838148 : 2130838409));

    return convertView;
  }

  // Row view holder
  static class a {
    public Button d;
    public TextView a;
    public TextView b;
    public TextView c;
  }
}
