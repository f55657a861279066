/*
 * Parses a JSON banner description once into BannerItem objects, then serves them to a ViewPager
 * either one item per page or two items per page. Each image loads through a Volley ImageLoader,
 * and tapping it sends the item's local navigation broadcast. The adapter also acts as the
 * page-change listener and highlights one indicator dot in the container it was given. Callers set
 * the item width and aspect ratio before pages are created in order to size the images, and must
 * call updateDots before any page selection is reported.
 */
package android.support.v7;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.JsonClassIterable;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/* <p/>
 * A pager adapter showing banner images.
 * <p/>
 */
public class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Log tag for entries that fail to parse in parseItem.
     */
    private static final String TAG = BannerPagerAdapter.class.getSimpleName();

    /**
     * One banner entry. Every constructor sets clickListener, so it is never null. imageUrl and
     * title stay null for the URI and empty variants unless parseItem fills them from the JSON.
     */
    private class BannerItem {
        /**
         * Read only through getImageUrl when a page is bound. The JSON "imageURL" key can replace
         * the value taken from a feed or station.
         */
        public String               imageUrl      = null;
        public String               title         = null;
        public View.OnClickListener clickListener = null;

        /* Create a banner item with no content */
        public BannerItem() {
            // Empty listener, so a card with no target can still be attached and a tap does
            // nothing.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            };
        }

        /* Create a banner item that opens a URI */
        public BannerItem(final Uri uri) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action and extra names must match the receiver of this local broadcast,
                    // so rename both sides together.
                    StitcherApp.sendLocalBroadcast(new Intent("GOTO_URI").putExtra("EXTRA_URI", uri.toString()));
                }
            };
        }

        /* Create a banner item from a feed */
        public BannerItem(final Feed feed) {
            imageUrl = feed.getImageUrl();
            title = feed.getName();

            // A feed id of 0 is treated as having no target, and the tap is ignored.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* Go to the feed */
                    if (feed.getFeedId() != 0L) {
                        StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", feed.getFeedId()));
                    }
                }
            };
        }

        /* Create a banner item from a station */
        public BannerItem(final Station station) {
            imageUrl = station.getImageUrl();
            title = station.getName();

            // Both the station id and its list id are sent with the intent.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* Go to the station */
                    StitcherApp.sendLocalBroadcast(new Intent("GOTO_STATION").putExtra("EXTRA_STATION_ID", station.getStationId())
                            .putExtra("EXTRA_STATION_LID", station.getListId()));
                }
            };
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /* <p/>
     * Context and inflater
     * <p/>
     */
    private final Context        context;
    private final LayoutInflater inflater;

    /* <p/>
     * Image loading members
     * <p/>
     */
    private final ImageLoader imageLoader;

    /**
     * Holds the indicator dots and their spacers. The constructor may hide it, and updateDots
     * empties and refills it.
     */
    private LinearLayout          container = null;
    /**
     * Stays null until updateDots runs; onPageSelected indexes into it.
     */
    private ImageView[]           dots      = null;
    private List<BannerItem>      items     = null;
    private boolean               hideContainer = false;
    /**
     * When true, each page shows two consecutive items and getCount returns pairs, rounded up.
     */
    private boolean               pagePairs = false;
    /**
     * 0 means no explicit sizing. Until setItemWidth gives a positive value, both page builders
     * keep the sizes from the layout file.
     */
    private float itemWidth = 0;
    /**
     * Height divided by width. The default 0.5 makes each image half as tall as it is wide, for
     * example 360 wide gives 180 tall.
     */
    private float aspectRatio = 0.5f;

    /**
     * Create an instance of the adapter and add the items
     */
    public BannerPagerAdapter(Context context, LinearLayout container, JSONObject bannerData, boolean hideContainer, boolean pagePairs) {
        /* Store the context */
        this.context = context;

        /* Get the layout inflater */
        inflater = LayoutInflater.from(context);

        /* Get the cache and use it to create an image loader */
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        // A delay of 0 delivers each image as soon as it arrives, with no batching.
        imageLoader.setBatchedResponseDelay(0);

        this.pagePairs = pagePairs;
        this.hideContainer = hideContainer;
        this.container = container;

        // Only the visibility changes here. updateDots still fills this container with dots.
        if (this.hideContainer) {
            /* Hide the container */
            this.container.setVisibility(View.GONE);
        }

        // The item list is assigned only here, so the page count is fixed for the life of the
        // adapter.
        items = parseItems(bannerData);
    }

    /**
     * Rebuilds the dots from scratch with one dot per item, not per page, each followed by a
     * spacer. It must run before onPageSelected, which indexes dots.
     */
    public void updateDots(int position) {
        /* Reset container */
        container.removeAllViewsInLayout();

        /* Pick the default dot depending on whether the container is hidden */
        int defaultDot = hideContainer ? R.drawable.ic_sb_dot_default : R.drawable.ic_sb_dot_default_visible;

        /* Create new dot array */
        dots = new ImageView[items.size()];

        /* Make the dots */
        for (int i = 0; i < items.size(); i++) {
            // Every dot gets the shared background colour. Only the dot at position is active, and
            // the rest use defaultDot, which depends on hideContainer.
            dots[i] = new ImageView(context);
            dots[i].setBackgroundColor(context.getResources().getColor(R.color.sb_dot_background_color));
            dots[i].setImageResource(i == position ? R.drawable.ic_sb_dot_active : defaultDot);

            container.addView(dots[i]);

            Space space = new Space(context);
            // The spacing dimension is in pixels and is truncated to int for setMinimumWidth.
            space.setMinimumWidth((int) context.getResources().getDimension(R.dimen.sb_dot_spacing));

            container.addView(space);
        }
    }

    /**
     * Page n shows items 2n and 2n+1. With an odd item count the last page makes the second
     * image invisible, and centres its single image when a width is set.
     */
    private Object createPairView(ViewGroup container, int position) {
        /* Inflate the page layout */
        View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
        // The placeholder is both the default and the error image, so an item with a null URL or a
        // failed download still shows artwork.
        NetworkImageView image1 = (NetworkImageView) view.findViewById(R.id.view_pager_image1);
        image1.setDefaultImageResId(R.drawable.artwork_placeholder_large);
        image1.setErrorImageResId(R.drawable.artwork_placeholder_large);

        NetworkImageView image2 = (NetworkImageView) view.findViewById(R.id.view_pager_image2);
        image2.setDefaultImageResId(R.drawable.artwork_placeholder_large);
        image2.setErrorImageResId(R.drawable.artwork_placeholder_large);

        // Sizing is skipped until a positive width and ratio are set, so the layout file's sizes
        // apply. Each image is half the width. For example, itemWidth 720 and ratio 0.5 give 360 x
        // 180.
        if(itemWidth > 0 && aspectRatio > 0) {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (itemWidth / 2), (int)(itemWidth / 2 * aspectRatio));
            RelativeLayout.LayoutParams params2 =  new RelativeLayout.LayoutParams((int) (itemWidth / 2), (int)(itemWidth / 2 * aspectRatio));
            params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            image1.setLayoutParams(params1);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            image2.setLayoutParams(params2);
        }

        // Page n starts at item 2n. getCount keeps 2n in range for every page, for example 5 items
        // give pages 0 to 2 and page 2 starts at item 4.
        BannerItem item = items.get(position * 2);
        // parseItems never adds null, so this check always passes for stored items.
        if (item != null) {
            image1.setImageUrl(item.getImageUrl(), imageLoader);
            image1.setOnClickListener(item.clickListener);
        }

        if ((position * 2) + 1 < items.size()) {
            item = items.get((position * 2) + 1);
            image2.setImageUrl(item.getImageUrl(), imageLoader);
            image2.setOnClickListener(item.clickListener);
        } else {
            // With no partner item, for example page 2 of 5 items, where 2 × 2 + 1 = 5 is not
            // below 5, image1 is re-laid out centred and replaces the left-aligned params set
            // above.
            if(itemWidth > 0 && aspectRatio > 0) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (itemWidth / 2), (int)(itemWidth / 2 * aspectRatio));
                params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                image1.setLayoutParams(params1);
            }
            // INVISIBLE rather than GONE, so the hidden image still takes its space in the layout.
            image2.setVisibility(View.INVISIBLE);
        }

        /* Add the view to the view pager as new child */
        container.addView(view);

        /* Upper class will use this object as key */
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    /**
     * Return the size of the data set
     */
    @Override
    public int getCount() {
        if (pagePairs) {
            // Pages are half the item count, rounded up. For example, 5 items give 2 + 1 = 3
            // pages, 4 items give 2, and 0 items give 0.
            return items.size() / 2 + (items.size() % 2);
        }

        return items.size();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Entries that parseItem rejects are dropped, so positions count only the kept entries.
     */
    private List<BannerItem> parseItems(JSONObject json) {
        List<BannerItem> list = new ArrayList<>();

        /* Loop through and parse the elements */
        for (Iterator iterator = new JsonClassIterable(json).iterator(); iterator.hasNext();) {
            // A non-object element throws ClassCastException here, and it is not caught in this
            // method.
            JSONObject jobj = (JSONObject) iterator.next();
            BannerItem item = parseItem(jobj);

            if (item != null) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Returns null for an unknown class, a missing "class" key, or a failed cast. Those exceptions
     * are logged. The Uri, Station and Feed values are cast directly, so the JSON must hold those
     * objects, not strings.
     */
    private BannerItem parseItem(JSONObject json) {
        BannerItem item = null;

        try {
            /* Try for different class types */
            switch (json.getString("class")) {
                case "class_uri":
                    item = new BannerItem((Uri) json.get("class_uri"));
                    break;

                case "class_card":
                    item = new BannerItem();
                    break;

                case "class_station":
                    item = new BannerItem((Station) json.get("class_station"));
                    break;

                case "class_feed":
                    item = new BannerItem((Feed) json.get("class_feed"));
                    break;

                default:
                    return null;
            }

            // A name or imageURL in the JSON overrides the value taken from the feed or station.
            // If reading either one fails, the item is still returned, only partly filled.
            if (json.has("name")) {
                item.title = json.getString("name");
            }

            if (json.has("imageURL")) {
                item.imageUrl = json.getString("imageURL");
            }
        } catch (Exception ex) {
            // When the cast or the class lookup fails, item is still null here, so null is
            // returned and parseItems drops the entry.
            StitcherLogger.e(TAG, ex);
        }

        return item;
    }

    /**
     * Read only when a page is instantiated, so pages that already exist keep their old size until
     * the pager recreates them.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Like the aspect ratio, this affects only pages built after the call.
     */
    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Return true if the view belongs to the given object
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison, because instantiateItem returns the page view itself as the key.
        if (view == object) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pair layout is used whenever pagePairs is set, as getCount counts pairs then.
        if (pagePairs) {
            return createPairView(container, position);
        }

        /* Inflate the page layout */
        View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
        // Single mode uses only the first image slot of the shared layout.
        NetworkImageView    image = (NetworkImageView) view.findViewById(R.id.view_pager_image1);

        image.setDefaultImageResId(R.drawable.artwork_placeholder_large);
        image.setErrorImageResId(R.drawable.artwork_placeholder_large);


        View image2= view.findViewById(R.id.view_pager_image2);

        // The shared layout also holds a second image. It is hidden here, and the null check lets
        // a layout without it still work.
        if(image2 != null) {
            image2.setVisibility(View.GONE);
        }

        if(itemWidth > 0 && aspectRatio > 0) {
            // Full width for one image. For example, 720 at ratio 0.5 gives 720 x 360.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)itemWidth, (int)(itemWidth * aspectRatio));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            image.setLayoutParams(params);
        }

        // position indexes items directly, since in this mode getCount equals items.size().
        BannerItem item = items.get(position);
        if (item != null) {
            image.setImageUrl(item.getImageUrl(), imageLoader);
            image.setOnClickListener(item.clickListener);
        }

        /* Add the view to the view pager as new child */
        container.addView(view);

        /* Upper class will use this object as key */
        return view;
    }

    /**
     * This callback and onPageScrolled do nothing; only onPageSelected updates the dots.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int selectedPosition) {
        /* Reset all the dots */
        for (int i = 0; i < getCount(); i++) {
            // getCount() never exceeds items.size(), so the dot array built by updateDots always
            // has an entry for each index.
            dots[i].setImageResource(i == selectedPosition ? R.drawable.ic_sb_dot_active : R.drawable.ic_sb_dot_default_visible);
        }
    }
}
