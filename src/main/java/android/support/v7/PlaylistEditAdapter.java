/*
 * Binds feed names into rows for the playlist editing screen, each row with a menu button sharing
 * one click listener. Rows are recycled through a ViewHolder kept in the row's tag. Each bind
 * stores the row's Feed on the menu button, so the listener can read which feed was tapped from
 * the clicked view's tag.
 */
package android.support.v7;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StationPlaylistEditingActivity;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

public class PlaylistEditAdapter extends ArrayAdapter<Feed>
{
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public PlaylistEditAdapter(StationPlaylistEditingActivity activity, List<Feed> feeds, View.OnClickListener clickListener)
    {
        super(activity, 2130903284, feeds);
        inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Feed item = getItem(position);
        View view;
        ViewHolder holder;
        // A convertView whose tag is not a ViewHolder is not reused, and a new row is inflated
        // instead.
        if (convertView != null && convertView.getTag() instanceof ViewHolder)
        {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            view = inflater.inflate(2130903284, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(2131821348);
            holder.menuButton = (ImageButton) view.findViewById(2131821349);
            // Set once per inflated row; only the button's tag changes on rebind.
            holder.menuButton.setOnClickListener(clickListener);
            view.setTag(holder);
        }
        holder.menuButton.setTag(item);
        holder.title.setText(TextFormatter.format(getItem(position).getName()));
        return view;
    }

    static class ViewHolder
    {
        public TextView title;
        public ImageButton menuButton;
    }
}
