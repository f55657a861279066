/*
 * Binds feeds into rows showing a genre badge, title, a thumbnail loaded through Volley and an
 * action button, and highlights the row whose feed is currently playing. Row clicks go to the
 * fragment's onFeedSelected with the position held in the row's ItemViewHolder. Action button
 * clicks go to the fragment's listener, with the position stored as the button's tag.
 */
package android.support.v7;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.helpshift.R;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.app.WizardFeedlistFragment;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

public class WizardFeedAdapter extends ArrayAdapter<Feed>
{
    private static final String TAG = WizardFeedAdapter.class.getSimpleName();

    private final View.OnClickListener buttonClickListener;
    private final View.OnClickListener rowClickListener;
    private final ImageLoader imageLoader;

    private Resources resources;

    /**
     * Base type read by the row click listener; ItemViewHolder extends it, so the row's holder tag
     * carries the position updated on every bind.
     */
    public static class PositionTag
    {
        public int position;
    }

    static class ItemViewHolder extends PositionTag
    {
        public NetworkImageView thumbnail;
        public TextView badge;
        public TextView title;
        public Button actionButton;
    }

    /**
     * Takes the action button listener from the fragment and builds a row listener that forwards
     * the tagged position to fragment.onFeedSelected.
     */
    public WizardFeedAdapter(Context context, List<Feed> feeds, final WizardFeedlistFragment fragment)
    {
        super(context, 2130903299, feeds);
        buttonClickListener = fragment.actionClickListener;
        rowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragment.onFeedSelected(((PositionTag) v.getTag()).position);
            }
        };
        resources = context.getResources();
        // One ImageLoader per adapter, built over the shared request queue and image cache.
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
    }

    /**
     * Every field, tag and the background are set on each bind because recycled rows keep values
     * from their previous feed. A row reused from the playing feed, for example, would otherwise
     * keep the highlight.
     */
    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View listItemView = convertView;
        Feed item = getItem(position);

        Episode playbackEpisode = PlaybackService.getCurrentEpisode();
        // A row counts as playing when the playback service's current episode belongs to this
        // feed; with no current episode, no row is highlighted.
        final boolean isPlaying = playbackEpisode != null && playbackEpisode.getFeedId() == item.getId();

        ItemViewHolder holder;
        if (listItemView != null && listItemView.getTag() instanceof ItemViewHolder)
        {
            holder = (ItemViewHolder)listItemView.getTag();
        }
        else
        {
            listItemView = LayoutInflater.from(getContext()).inflate(2130903299, null);
            holder = new ItemViewHolder();
            holder.badge = (TextView)listItemView.findViewById(2131821382);
            holder.thumbnail = (NetworkImageView)listItemView.findViewById(2131821341);
            holder.title = (TextView)listItemView.findViewById(R.id.title);
            holder.actionButton = (Button)listItemView.findViewById(2131821343);
            holder.actionButton.setOnClickListener(buttonClickListener);
            listItemView.setTag(holder);
        }
        // Updated on each bind so the row listener reports this position, not the one the row was
        // first inflated for.
        holder.position = position;

        Genre genre = item.getGenre();
        // A null genre clears the badge text.
        if (genre != null)
        {
            int badgeColor;
            // A genre color that parseColor rejects, or any other exception here, falls back to a
            // color resource.
            try
            {
                badgeColor = Color.parseColor(genre.getColor());
            }
            catch (Exception e)
            {
                badgeColor = resources.getColor(2131689598);
            }
            holder.badge.setText(TextFormatter.format(genre.getName()));
            holder.badge.setTextColor(badgeColor);
        }
        else
        {
            holder.badge.setText(null);
        }

        holder.title.setText(TextFormatter.format(item.getName()));

        holder.thumbnail.setImageUrl(item.getThumbnailUrl(), imageLoader);

        // The button tag is the boxed position, not a PositionTag, so the fragment's listener
        // reads a different tag type than the row listener.
        holder.actionButton.setTag(position);
        listItemView.setOnClickListener(rowClickListener);

        // Highlight the row of the feed that is currently playing
        listItemView.setBackground(resources.getDrawable(isPlaying ? 2130838148 : 2130838409));

        return listItemView;
    }
}
