/*
 * Binds Episode items to rows showing the feed name, the episode title and a delete button, and
 * highlights episodes in state 2 with a grey background. The constructor takes the editing
 * activity as context and caches the inflater, the click listener and both backgrounds. The
 * listener is attached once per inflated row and only the button's tag changes between binds, so
 * the listener finds the episode through that tag.
 */
package android.support.v7;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.helpshift.R;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.ListenLaterPlaylistEditingActivity;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

/**
 * Rows for the playlist editing screen; each delete button carries its episode as the tag for the
 * shared click listener.
 */
public class ListenLaterEditAdapter extends ArrayAdapter<Episode> {

    /**
     * Each background is one Drawable instance, shared by every row that shows it.
     */
    public ListenLaterEditAdapter(ListenLaterPlaylistEditingActivity context, List<Episode> episodes, OnClickListener clickListener) {
        super(context, R.layout.listenlater_row, episodes);
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        highlightBackground = context.getResources().getDrawable(R.color.material_grey_300);
        defaultBackground = context.getResources().getDrawable(R.color.white);
    }
    
    /**
     * The holder is filled once per inflated row and stored in that row's tag.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageButton actionButton;
    }
    
    private LayoutInflater inflater;
    private OnClickListener clickListener;
    private Drawable highlightBackground;
    private Drawable defaultBackground;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getFeed() is used below without a check, so every episode must have a feed.
        Episode episode   = getItem(position);
 
        ViewHolder holder;
        
        // Views whose tag is not a holder are inflated fresh rather than cast.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = inflater.inflate(R.layout.listenlater_row, null);            
            holder = new ViewHolder(); 
            holder.titleView       = (TextView) convertView.findViewById(R.id.episode_title);
            holder.subtitleView    = (TextView) convertView.findViewById(R.id.podcast_title);           
            holder.actionButton    = (ImageButton)convertView.findViewById(R.id.delete_button);
            holder.actionButton.setOnClickListener(clickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind because a recycled row keeps the button and listener from an
        // earlier episode.
        holder.actionButton.setTag(episode);
        // The title view shows the feed name and the subtitle view the episode title.
        holder.titleView.setText(TextFormatter.format(episode.getFeed().getName()));

        holder.subtitleView.setText(TextFormatter.format(episode.getTitle()));
        
        // Both branches assign a background, so a recycled row never keeps the highlight; episodes
        // in state 2 get the grey one.
        convertView.setBackground(episode.getState() == 2? highlightBackground : defaultBackground);

        return convertView;
    }
}
