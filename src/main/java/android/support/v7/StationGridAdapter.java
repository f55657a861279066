/*
 * Binds CheckableItem cells in a grid. Blank cells are always freshly inflated and only dimmed by
 * network state. Normal cells reuse a GridViewHolder and get an icon chosen by matching their type
 * id against two ids looked up once from StitcherDatabase, plus a formatted title and up to six
 * artwork images. When the device is offline and an item is not available offline, the cell is
 * drawn inactive and all artwork is hidden. Bitmaps, colors and type ids are resolved in the
 * constructor and shared by every cell.
 */
package android.support.v7;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Grid adapter for CheckableItem cells. A type id of -1 marks a blank cell.
 */
public class StationGridAdapter
        extends ArrayAdapter<CheckableItem> {

    /* <p/>
     * Container for holding views in view holder
     * <p/>
     */
    static class GridViewHolder {
        /* <p/>
         * Members
         * <p/>
         */
        public ImageView       iconView;
        public TextView        titleView;
        public ImageView       badgeView;
        /**
         * One slot per artwork view, and the loops in getView fill the slots starting from index
         * 0.
         */
        public NetworkImageView[]     images;
        public View            backgroundView;

        /* <p/>
         * Constructor
         * <p/>
         */
        public GridViewHolder() {
            // Six slots, filled from the six grid_image ids in getView.
            images = new NetworkImageView[6];
        }
    }

    /* <p/>
     * Members
     * <p/>
     */
    private LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private Resources resources;
    private DeviceStatusMonitor stateProvider;
    private long firstTypeId;
    private long secondTypeId;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Bitmap defaultBitmap;
    /**
     * Cell backgrounds for the active and dimmed states, resolved once from color resources.
     */
    private int activeColor, inactiveColor;

    /* <p/>
     * Placeholder for blank cell
     * <p/>
     */
    private static final Object placeholderTag = new Object();

    public StationGridAdapter(Context context, List<CheckableItem> gridItems) {
        // The layout given to the superclass is the same one inflated for normal cells.
        super(context, R.layout.item_grid_cell_layout, gridItems);

        /* Get the resources */
        resources = context.getResources();

        /* Get the stateProvider for knowing if we can or can't reach the network */
        stateProvider = DeviceStatusMonitor.getInstance();

        /* Get the inflater */
        inflater = LayoutInflater.from(context);

        /* Get the cache and use it to create an image loader */
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        // Image responses that arrive within 123 ms are delivered together.
        imageLoader.setBatchedResponseDelay(123);

        /* Get the type ids */
        firstTypeId = StitcherDatabase.getInstance().getSlidForSid(1L);
        // Both type ids are read once here, so later changes are not seen by this adapter.
        secondTypeId = StitcherDatabase.getInstance().getSlidForSid(3L);

        /* Get the icons */
        firstBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_slp_my_stations);
        secondBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_slp_my_shows);
        // Decoded once and shared by every cell.
        defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_box_grid_item);

        /* Colors */
        activeColor = context.getResources().getColor(R.color.slp_cell_on);
        inactiveColor = context.getResources().getColor(R.color.slp_cell_off);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        View view;

        /* Check whether we can reach the network or not */
        boolean online = stateProvider.isNetworkConnected();

        /* Cast to a grid item */
        CheckableItem gridItem = getItem(position);

        /* Handle blank cells */
        long typeId = gridItem.getTypeId();

        // Blank cells are inflated fresh every time and carry placeholderTag, which fails the
        // holder check below, so they are never reused as normal cells. Alpha 31 out of 255 is
        // roughly 12% opacity while offline.
        if (typeId == -1L) {
            // Inflated against the parent but not attached, so the cell gets layout params suited
            // to the grid.
            view = inflater.inflate(2130903164, parent, false);
            view.setTag(placeholderTag);

            ((ImageView) view.findViewById(R.id.grid_icon)).setAlpha(online ? 255 : 31);

            ((TextView) view.findViewById(R.id.grid_title))
                    .setTextColor(resources.getColor(online ? R.color.grid_title_on : R.color.grid_title_off));

            return view;
        }

        if (convertView != null && convertView.getTag() instanceof GridViewHolder) {
            // Reuse keeps all six NetworkImageViews, whose requests are replaced when new URLs are
            // set below.
            view = convertView;

            // The instanceof check above guarantees that this cast succeeds.
            holder = GridViewHolder.class.cast(view.getTag());
        } else {
            // findViewById results are cached in the holder, so rebinding a reused cell skips the
            // lookups.
            view = inflater.inflate(R.layout.item_grid_cell_layout, parent, false);

            holder = new GridViewHolder();

            holder.iconView = (ImageView) view.findViewById(R.id.grid_icon);
            holder.titleView = (TextView) view.findViewById(R.id.grid_title);
            holder.badgeView = (ImageView) view.findViewById(R.id.grid_badge);
            holder.images[0] = (NetworkImageView) view.findViewById(R.id.grid_image100);
            holder.images[1] = (NetworkImageView) view.findViewById(R.id.grid_image201);
            holder.images[2] = (NetworkImageView) view.findViewById(R.id.grid_image202);
            holder.images[3] = (NetworkImageView) view.findViewById(R.id.grid_image203);
            holder.images[4] = (NetworkImageView) view.findViewById(R.id.grid_image204);
            holder.images[5] = (NetworkImageView) view.findViewById(R.id.grid_image205);
            holder.backgroundView = view.findViewById(R.id.grid_item_cell_container);

            /* Set the view holder on the view so that we can get the view back */
            view.setTag(holder);
        }

        /* Set the grid icon */
        if (typeId == firstTypeId) {
            // If both type ids are equal, firstBitmap wins.
            holder.iconView.setImageBitmap(firstBitmap);
        } else if (typeId == secondTypeId) {
            holder.iconView.setImageBitmap(secondBitmap);
        } else {
            holder.iconView.setImageBitmap(defaultBitmap);
        }

        /* Set the title */
        holder.titleView.setText(TextFormatter.format(gridItem.getTitle()));

        /* Dim the cell when offline and the item is not available */
        if (!online && !gridItem.isAvailableOffline()) {
            // All of these are set on both branches, because recycled cells keep the previous
            // state.
            holder.backgroundView.setBackgroundColor(inactiveColor);
            // A fixed dark gray is used here, whereas blank cells take their offline title color
            // from a resource.
            holder.titleView.setTextColor(Color.DKGRAY);
            // 31 out of 255 matches the blank cells' offline alpha, so dimmed normal and blank
            // cells look alike.
            holder.iconView.setAlpha(31);
            holder.badgeView.setAlpha(31);

            /* Hide all artwork */
            for (int i = 0; i < holder.images.length; i++) {
                // Only visibility changes here, and the online branch resets both the URLs and the
                // visibility.
                holder.images[i].setVisibility(View.GONE);
            }
        } else {
            holder.backgroundView.setBackgroundColor(activeColor);
            holder.titleView.setTextColor(Color.WHITE);
            holder.iconView.setAlpha(255);
            holder.badgeView.setAlpha(255);

            /* Load the images */
            List<String> urls = gridItem.getImageUrls();
            // At most six URLs are loaded. Any beyond the six slots are ignored.
            for (int i = 0; i < Math.min(urls.size(), holder.images.length); i++) {
                // Setting the same URL again on a recycled view lets Volley skip reloading it.
                holder.images[i].setImageUrl(urls.get(i), imageLoader);

                /* Show the artwork for this cell */
                holder.images[i].setVisibility(View.VISIBLE);
            }

            // Hides the unused slots. For example, 2 URLs hide slots 2 to 5, and 8 URLs run no
            // iterations.
            for (int i = urls.size(); i < holder.images.length; i++) {
                holder.images[i].setVisibility(View.GONE);
            }
        }

        return view;
    }
}
