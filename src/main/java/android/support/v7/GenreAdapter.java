/*
 * Lists Genre names with a radio-style icon that reflects the ListView's checked positions. The
 * adapter keeps no selection state of its own: every bind asks the parent list which positions are
 * checked, so the list's choice mode drives what is drawn. unregisterDataSetObserver drops null
 * observers before they reach ArrayAdapter.
 */
package android.support.v7;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.Genre;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

public class GenreAdapter
    extends ArrayAdapter<Genre>
{
    /* Constructor */
    public GenreAdapter(Context context, List<Genre> items)
    {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, items);
    }

    /**
     * Rows show the checked state as of their last bind, so a change in the list's checked
     * positions appears once the row is bound again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        /* Get the item */
        Genre item = getItem(position);

        /* Inflate the view */
        if (view == null) {
            // Any non-null convertView is reused as it is, so it must come from this same layout.
            view = LayoutInflater.from(getContext()).inflate(R.layout.check_list_item, null);
        }

        /* Get a reference to the image button and title */
        ImageView imageButton = (ImageView) view.findViewById(R.id.dab_image);
        TextView title = (TextView) view.findViewById(R.id.dab_title);

        /* Set the title */
        title.setText(TextFormatter.format(item.getName()));

        /* Show the checked state */
        ListView listView = (ListView)parent;
        // parent must be a ListView with a choice mode other than none, otherwise this array is
        // null. Positions missing from the array read as false.
        SparseBooleanArray checkedArray = listView.getCheckedItemPositions();
        if (checkedArray.get(position) == true)
        {
            imageButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_slp_get_button_radio_check));
        } else {
            title.setTextColor(getContext().getResources().getColor(2131689515));
            imageButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_slp_get_button_radio_uncheck));
        }

        return view;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        if (observer != null)
        {
            // Null observers are ignored instead of being passed on.
            super.unregisterDataSetObserver(observer);
        }
    }
}
