/*
 * Binds Episode items to list rows using the view-holder pattern. getView inflates a row once and
 * caches its views in a ViewHolder kept as the row's tag. On every bind it resets text, colors,
 * visibility, artwork, status icon and background from the episode, the device's offline state and
 * the episode PlaybackService is currently playing. playingPosition is computed in the constructor
 * and again in notifyDataSetChanged, and getView compares each position with it to decide whether
 * the separator shows. All rows' action buttons share one click listener, which learns its episode
 * from the button's tag.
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
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Episode rows. The index of the first episode in state 2 is cached and drives the separator, so
 * it has to be recomputed whenever the data changes.
 */
public class EpisodeAdapter extends ArrayAdapter<Episode> {
    
    public static class ViewHolder {
        public TextView   podcastNameView;
        public TextView   titleView;
        public TextView   subtitleView;
        public TextView   durationView;
        public TextView   dateView;
        public NetworkImageView artworkView;
        public ImageView  badgeView;
        public Button     actionButton;
        public View       rowView;
    }
    /**
     * Index of the first episode whose state is 2, or -1. After construction only
     * updatePlayingPosition writes it.
     */
    private int playingPosition = -1;
    private View.OnClickListener clickListener;
    private LayoutInflater inflater;
    private ImageLoader    imageLoader;
    /**
     * Singleton queried on every bind for the offline state.
     */
    private DeviceStatusMonitor subscription;
    private StitcherDatabase	appState;
    private Resources resources;
    
    private final int activeColor;
    private final int normalColor;
    private final int inactiveColor;

    /**
     * ArrayAdapter holds the given list. Any change to it must be followed by notifyDataSetChanged
     * so that playingPosition is rescanned.
     */
    public EpisodeAdapter(Context context, View.OnClickListener clickListener, List<Episode> episodes) {
        super(context, R.layout.episode_list_row, episodes);
        this.clickListener = clickListener;
        this.resources = context.getResources();
        inflater = LayoutInflater.from(context);
        
        subscription = DeviceStatusMonitor.getInstance();
        appState = StitcherDatabase.getInstance();      
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        // Image responses that arrive within this delay are delivered together rather than one at
        // a time.
        imageLoader.setBatchedResponseDelay(123);
        
        activeColor = resources.getColor(R.color.red);
        normalColor =  resources.getColor(R.color.secondary_text);
        inactiveColor = resources.getColor(R.color.secondary_text_inactive);
        
        playingPosition = -1;
        // getCount already reflects the list handed to super, so the scan can run inside the
        // constructor.
        updatePlayingPosition();
    }
    
    /**
     * Only the first match counts; with no episode in state 2 the index stays -1, which matches no
     * row.
     */
    private void updatePlayingPosition() {
        int count = getCount();
        // Example: states [1, 2, 2] give playingPosition 1, and states [1, 3] give -1. An empty
        // list skips the loop and gives -1.
        for (int i = 0; i < count; i++) {
            Episode ep = getItem(i);
            if (ep.getState() == 2) {
                playingPosition = i;
                return;
            }
        }
        playingPosition = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Every episode must have a feed, because the feed is used below without a null check.
    	final Episode episode   = getItem(position);
    	final Feed feed         = episode.getFeed();
    	
        final boolean showNewBadge = feed.isNew();   
        // A row counts as disconnected only when there is no network and the episode is not
        // downloaded; such rows hide the action button and use the active color.
        final boolean disconnected = subscription.isOffline() && ! episode.isDownloaded();
        // Read once per bind, so a row changes its highlight only when it is redrawn.
        final Episode currentEpisode  = PlaybackService.getCurrentEpisode();
        // Matched by id rather than by reference, so a different Episode object for the same
        // episode still counts as active.
        final boolean activeEpisode = currentEpisode != null && currentEpisode.getId() == episode.getId();
        
        ViewHolder holder = null;
        // A recycled view with any other tag is inflated fresh instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = inflater.inflate(R.layout.episode_list_row, null);
            // Created through the overridable factory, so a subclass's holder type is the one
            // cached in the tag.
            holder = newViewHolder(); 
            
            holder.artworkView     = (NetworkImageView) convertView.findViewById(R.id.feed_image_imageview);
            holder.badgeView       = (ImageView)convertView.findViewById(R.id.badge);
            holder.titleView       = (TextView) convertView.findViewById(R.id.episode_title);
            holder.subtitleView       = (TextView) convertView.findViewById(R.id.episode_description);           
            holder.podcastNameView = (TextView) convertView.findViewById(R.id.title);
            holder.durationView    = (TextView) convertView.findViewById(R.id.episode_duration);
            holder.dateView        = (TextView) convertView.findViewById(R.id.episode_pubdate);            
            holder.rowView         = convertView.findViewById(R.id.episode_list_row);
            holder.actionButton    = (Button)convertView.findViewById(R.id.episode_action_button);
            
        	// The listener is attached once per inflated row, while the episode tag below is
        	// refreshed on every bind, so the shared listener has to read its episode from the
        	// tag.
        	holder.actionButton.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            // The instanceof check above guarantees that this cast succeeds.
            holder = (ViewHolder) convertView.getTag();
        }        
        holder.actionButton.setTag(episode);       
        
        holder.rowView.setVisibility(View.GONE);
        // Example: with playingPosition 3, only the row at position 3 shows its separator; with
        // -1, no row does. The separator is looked up on each bind rather than kept in the holder.
        convertView.findViewById(R.id.separator).setVisibility(position == playingPosition ? View.VISIBLE : View.GONE);
        holder.actionButton.setVisibility(disconnected ? View.GONE : View.VISIBLE);
        
        int textColor = (disconnected) ? activeColor : normalColor;
        // The date takes the active color only for disconnected rows, otherwise the inactive
        // color.
        int dateColor = (textColor == activeColor)? textColor : inactiveColor;
        holder.podcastNameView.setTextColor(textColor);
        holder.durationView.setTextColor(textColor);
        holder.dateView.setTextColor(dateColor);
        
        // Setting the URL on every bind replaces any image a recycled row was loading or showing.
        holder.artworkView.setImageUrl(feed.getImageUrl(), imageLoader);
        holder.badgeView.setVisibility(showNewBadge ? View.VISIBLE : View.GONE);
        
        holder.titleView.setText(episode.getLabel());
        // isEmpty also treats a null label as empty, hiding the title.
        holder.titleView.setVisibility(TextUtils.isEmpty(episode.getLabel()) ? View.GONE : View.VISIBLE);
        holder.podcastNameView.setText(TextFormatter.format(feed.getName()));
        // The duration view is given the formatted episode title.
        holder.durationView.setText(TextFormatter.format(episode.getTitle()));
        holder.dateView.setText(episode.getDateText());

        // The icon depends on all seven inputs and is drawn to the left of the date text.
        Drawable dateDrawables = DrawableFactory.getStatusDrawable(episode.getState(), episode.getPlayedStatus(), activeEpisode, disconnected, feed.getType(), episode.isDownloaded(), episode.getDownloadStatus());
        holder.dateView.setCompoundDrawablesWithIntrinsicBounds(dateDrawables, null, null, null);          

        // Set on every bind in both cases so a recycled row never keeps the previous row's
        // background.
        int backgroundRedId = (activeEpisode) ? R.drawable.row_active_episode_selector : R.drawable.row_selector;
        convertView.setBackground(resources.getDrawable(backgroundRedId));
        
                       
        return convertView;
    }
    
    /**
     * The holder kept as a new row's tag; a subclass's rows can keep more in a holder of its own.
     */
    protected ViewHolder newViewHolder() {
        return new ViewHolder();
    }

    @Override
    public void notifyDataSetChanged() {
        // Recomputed before super notifies, so rows redrawn by the notification see the new index.
        updatePlayingPosition();
        super.notifyDataSetChanged();
    }
}
