/*
 * Shows Station items as rows of thumbnail, frame image, title and subtitle. Each new row installs
 * a layout listener that sizes the frame and the text insets to the thumbnail once it has been
 * measured, while getView only rebinds text and image on each call. Thumbnails are fetched through
 * one ImageLoader built on ImageCache's shared queue and cache.
 */
package android.support.v7;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Station;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Adapter for Station rows. Each inflated row keeps a ViewHolder in its tag, so a recycled row
 * skips the inflate and view lookups.
 */
public class FeedListAdapter extends ArrayAdapter<Station>
{
    private final ImageLoader imageLoader;

    private LayoutInflater inflater;

    /**
     * The holder is built only when a row is inflated and is kept in the row's tag. The layout
     * listener captures this same instance, so its fields must stay bound to that row's views.
     */
    private static class ViewHolder
    {
        public NetworkImageView thumbnail;
        public ImageView coverFrame;
        public TextView title;
        public TextView subtitle;
    }

    /**
     * The layout id given to ArrayAdapter is the same one getView inflates.
     */
    public FeedListAdapter(Context context, List<Station> items)
    {
        super(context, 2130903298, items);
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
    }

    /**
     * Reuse requires a ViewHolder tag. A fresh row gets its holder and layout listener before
     * binding, and then every row has its title visibility, subtitle and thumbnail set from the
     * Station.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A recycled view whose tag is not a ViewHolder is inflated again rather than cast.
        if (convertView != null && convertView.getTag() instanceof ViewHolder)
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            holder = new ViewHolder();
            // Passing the parent with attach false gives the row the parent's layout params; the
            // list adds the row itself.
            convertView = inflater.inflate(2130903298, parent, false);
            holder.thumbnail = (NetworkImageView)convertView.findViewById(2131821379);
            holder.coverFrame = (ImageView)convertView.findViewById(2131821380);
            holder.title = (TextView)convertView.findViewById(2131821227);
            holder.subtitle = (TextView)convertView.findViewById(2131821381);

            // Size the frame and text insets to the laid-out thumbnail
            holder.thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener is never removed. It runs on every layout pass of the row's
                    // tree, so the frame and insets follow later size changes; only a new size is
                    // applied, since applying one (setMaxWidth) lays the row out again.
                    int thumbWidth = holder.thumbnail.getWidth();
                    int thumbHeight = holder.thumbnail.getHeight();
                    // For example, a 200 × 150 thumbnail with a frame already at 200 × 150 changes
                    // nothing, while a first pass with a 0 × 0 thumbnail still resizes a frame of
                    // a different size.
                    if (holder.thumbnail.getViewTreeObserver().isAlive() && (holder.coverFrame.getLayoutParams().width != thumbWidth || holder.coverFrame.getLayoutParams().height != thumbHeight))
                    {
                        // The subtitle may grow no wider than the thumbnail.
                        holder.subtitle.setMaxWidth(thumbWidth);
                        // The frame always gets the thumbnail's exact width and height.
                        holder.coverFrame.getLayoutParams().width = thumbWidth;
                        holder.coverFrame.getLayoutParams().height = thumbHeight;

                        // The text inset is 7.5% of the thumbnail width; for example a 200 px
                        // thumbnail gives 15 px.
                        int padding = (int)(thumbWidth * 0.075F);
                        // Only the left padding changes; the other sides keep the values from the
                        // layout.
                        holder.title.setPadding(padding, holder.title.getPaddingTop(), holder.title.getPaddingRight(), holder.title.getPaddingBottom());
                        holder.subtitle.setPadding(padding, holder.subtitle.getPaddingTop(), holder.subtitle.getPaddingRight(), holder.subtitle.getPaddingBottom());
                    }
                }
            });

            convertView.setTag(holder);
        }

        // Each position must hold a non-null Station, because its getters are called without a
        // check.
        Station station = getItem(position);

        // A null or empty title hides the view. The else branch must set VISIBLE again, because a
        // recycled row may have been hidden.
        if (TextUtils.isEmpty(station.getTitle()))
        {
            holder.title.setVisibility(View.GONE);
        }
        else
        {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(station.getTitle());
        }
        // Unlike the title, the subtitle is never hidden and is rewritten on every bind.
        holder.subtitle.setText(TextFormatter.format(station.getSubtitle()));
        // The same loader is used for every row, so rows share its request queue and cache.
        holder.thumbnail.setImageUrl(station.getThumbnailUrl(), imageLoader);

        return convertView;
    }
}
