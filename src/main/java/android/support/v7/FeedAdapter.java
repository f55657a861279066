/*
 * Binds Feed items to rows of one layout showing title, artwork, badge, subtitle, a bitrate or
 * duration line with a status icon, and an action button. The constructor caches the inflater,
 * resources, the DeviceStatusMonitor singleton, an ImageLoader over ImageCache's shared queue and
 * cache, and three text colours, and getView reads all of these on every bind. Each bind derives
 * its flags from shared state: whether the device is offline, whether the feed is dimmed, and
 * whether PlaybackService's current episode belongs to this feed. isEnabled uses the monitor's
 * connectivity, so rows for feeds not stored offline cannot be picked without a network.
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
 * List adapter for feeds. Rows keep a FeedViewHolder in their tag so recycled rows can skip the
 * view lookups.
 */
public class FeedAdapter
        extends ArrayAdapter<Feed> {
    private static final String TAG = FeedAdapter.class.getSimpleName();

    /* <p/>
     * Container for holding views in view holder
     * <p/>
     */
    static class FeedViewHolder {
        /* <p/>
         * Members
         * <p/>
         */
        public TextView        titleView;
        /**
         * artwork loads through the adapter's shared ImageLoader, and badgeView is shown or hidden
         * from the feed's badged flag.
         */
        public NetworkImageView artwork;
        public ImageView       badgeView;
        public TextView        subtitleView;
        public TextView        durationView;
        public TextView        bitrateView;
        public Button          actionButton;
        /**
         * Rewritten on every bind, so after recycling it holds the row's current position.
         */
        public int             position;
    }

    /* <p/>
     * Inflater
     * <p/>
     */
    private LayoutInflater inflater;

    /* <p/>
     * Image Loader
     * <p/>
     */
    private final ImageLoader imageLoader;

    /* <p/>
     * Resources
     * <p/>
     */
    private Resources resources;

    /* <p/>
     * Device state provider
     * <p/>
     */
    private DeviceStatusMonitor stateProvider;

    /* <p/>
     * Custom click listener
     * <p/>
     */
    private final View.OnClickListener clickListener;

    /* <p/>
     * Colors
     * <p/>
     */
    private final int highlightColor;
    /**
     * These are resolved once in the constructor, so getView picks among the three without
     * touching resources, and a colour resource that changes later is not seen by this adapter.
     */
    private final int normalColor;
    private final int dimColor;

    /**
     * clickListener may be null, in which case every row's action button stays hidden. objects
     * backs ArrayAdapter, which serves getItem to both getView and isEnabled.
     */
    public FeedAdapter(Context context, View.OnClickListener clickListener, List<Feed> objects) {
        super(context, R.layout.feed_view_layout, objects);

        /* Save the reference to the click listener */
        this.clickListener = clickListener;

        /* Get the resources */
        resources = context.getResources();

        /* Get the inflater */
        inflater = LayoutInflater.from(context);

        /* Get the stateProvider for knowing if we can or can't reach the network */
        stateProvider = DeviceStatusMonitor.getInstance();

        /* Get the cache and use it to create an image loader */
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        // Image responses that arrive within 123 ms are delivered together.
        imageLoader.setBatchedResponseDelay(123);

        /* Load the text colors */
        highlightColor = resources.getColor(R.color.playing_feed);
        normalColor = resources.getColor(R.color.default_feed);
        dimColor = resources.getColor(R.color.bitrate);
    }

    /**
     * The row's state is computed first, then a holder is reused or built, then every view
     * property is set on every call, so nothing from a previously bound feed survives recycling.
     */
    @Override
    public View getView(int position, View revertView, ViewGroup parent) {
        /* Cast to a Feed object */
        Feed item = getItem(position);

        /* Handle case when the item is null */
        if (item == null) {
            // A row for a null item carries no FeedViewHolder tag, so a later bind of this view
            // inflates a new one.
            if (revertView == null) {
                revertView = inflater.inflate(R.layout.feed_view_layout, null);
            }

            return revertView;
        }

        /* Get the badged state */
        boolean altIcon = item.isBadged();

        // dimmed holds only when c() is true and the feed is not available offline.
        boolean disconnected = stateProvider.isOffline();
        boolean dimmed = disconnected && !item.isAvailableOffline();
        // This is read fresh on each bind, so the playing highlight changes only when rows are
        // bound again.
        Episode episode = PlaybackService.getCurrentEpisode();
        // A null current episode or a null feed counts as not playing.
        boolean bEpisodePlaying = episode != null && episode.getFeed() != null && episode.getFeed().getId() == item.getId();

        FeedViewHolder holder = null;
        // Views tagged with anything other than a FeedViewHolder are not reused.
        if (revertView != null && revertView.getTag() instanceof FeedViewHolder) {
            holder = FeedViewHolder.class.cast(revertView.getTag());
        } else {
            /* Inflate the view and create a view holder for it */
            revertView = inflater.inflate(R.layout.feed_view_layout, null);
            // A new holder is filled by id lookups once, and every later bind of this view reads
            // the views from it.
            holder = new FeedViewHolder();

            /* Get the references for the views */
            holder.artwork = (NetworkImageView) revertView.findViewById(R.id.feed_artwork);
            holder.badgeView = (ImageView) revertView.findViewById(R.id.feed_badge);
            holder.subtitleView = (TextView) revertView.findViewById(R.id.feed_subtitle);
            holder.titleView = (TextView) revertView.findViewById(R.id.title);
            holder.durationView = (TextView) revertView.findViewById(R.id.feed_duration);
            holder.bitrateView = (TextView) revertView.findViewById(R.id.feed_bitrate);
            holder.actionButton = (Button) revertView.findViewById(R.id.list_action_button);

            /* Set the view holder on the view so that we can get the view back */
            revertView.setTag(holder);
        }

        // One listener serves every row, so the Feed stored in the button tag is how a tap
        // identifies its feed.
        holder.actionButton.setTag(item);
        holder.position = position;

        /* Set the feed title */
        holder.titleView.setText(TextFormatter.format(item.getTitle()));

        /* Show the action button only when connected */
        if (!disconnected && clickListener != null) {
            // The listener and visibility are set on both branches, because a recycled row keeps
            // whatever the previous bind left.
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(clickListener);
        } else {
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(null);
        }

        /* Get the correct title color */
        int titleColor = dimmed ? dimColor : (bEpisodePlaying ? highlightColor : normalColor);
        // Bitrate text shares the title colour only when the title is highlighted. Otherwise it
        // uses dimColor.
        int bitrateColor = (titleColor == highlightColor) ? titleColor : dimColor;

        /* Set text colors to reflect correct state */
        holder.titleView.setTextColor(titleColor);
        // The title colour tests dimmed before playing, so an offline feed that is not stored
        // offline stays dimmed even while its episode plays. For example, an online playing feed
        // gets highlightColor on all three lines, and an online idle feed gets normalColor on
        // title and duration with dimColor on the bitrate.
        holder.durationView.setTextColor(titleColor);
        holder.bitrateView.setTextColor(bitrateColor);

        /* Load the artwork */
        holder.artwork.setImageUrl(item.getArtworkUrl(), imageLoader);

        /* Show or hide the badge */
        holder.badgeView.setVisibility(altIcon ? View.VISIBLE : View.GONE);

        /* Set the subtitle and show it if not empty */
        holder.subtitleView.setText(item.getSubtitle());
        // Hidden when the subtitle is null or empty.
        holder.subtitleView.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);

        /* Set the duration and bitrate */
        holder.durationView.setText(TextFormatter.format(item.getDetails()));

        // isPremium is read once and used both to pick the bitrate or duration text and to choose
        // the status icon.
        boolean isPremium = item.isPremium();
        if (isPremium) {
            // Premium feeds show the bitrate, for example 128 becomes "128kbps". Other feeds show
            // the duration text only when the duration is above 0, and clear it otherwise.
            holder.bitrateView.setText(item.getBitrate() + "kbps");
        } else {
            // getDurationText is not called for a duration of 0 or less, and setText(null) then
            // clears any text a recycled row had.
            holder.bitrateView.setText(item.getDuration() > 0 ? item.getDurationText() : null);
        }

        /* Setup icon and background */
        Drawable image = DrawableFactory.createStatusIcon(item.getMediaType(), item.getPlayState(), bEpisodePlaying, false, isPremium, item
                .isAvailableOffline(), item.getDownloadState());
        // The icon goes to the left of the text at its intrinsic size. createStatusIcon also gets
        // bEpisodePlaying, so the icon agrees with the background set next.
        holder.bitrateView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
        // Reset on every bind so a recycled row does not keep the playing background.
        revertView.setBackground(resources.getDrawable(bEpisodePlaying ? R.drawable.list_item_playing_bg : R.drawable.list_item_states_bg));

        return revertView;
    }

    /**
     * The enabled state comes from isNetworkConnected, while getView's dimming and button come
     * from isOffline, so these are two separate monitor calls.
     */
    @Override
    public boolean isEnabled(int position) {
        Feed feed = getItem(position);

        if (feed == null) {
            return false;
        }

        // A null item is never enabled. Otherwise the row is enabled if the feed is available
        // offline or d() returns true.
        return feed.isAvailableOffline() || stateProvider.isNetworkConnected();
    }
}
