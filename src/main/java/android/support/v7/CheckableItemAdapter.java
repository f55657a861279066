/*
 * Binds CheckableItem rows, each a formatted label and a checkbox, and draws the last position
 * with a separate footer layout. Item rows are reused through a ViewHolder stored as the row's
 * tag. The one click listener passed in is attached to both the row and its checkbox.
 */
package android.support.v7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.utils.TextFormatter;

import java.util.List;

public class CheckableItemAdapter extends ArrayAdapter<CheckableItem> {

    private final OnClickListener clickListener;
    
    /**
     * Captured once at construction; the row at index count - 1 is drawn as the footer.
     */
    private final int count;

    public CheckableItemAdapter(Context context, List<CheckableItem> objects, OnClickListener clickListener) {
        super(context, R.layout.checkable_item_row, objects);
        this.clickListener = clickListener;
        // Worked cases: with 5 objects, position 4 is the footer and positions 0 to 3 are items.
        // With 0 objects, count - 1 is -1, which no position matches, so no footer is drawn.
        count = objects.size();
    }

    static class ViewHolder {
        public TextView label;
        public CheckBox checkBox;
    }
    
    private static final Object footerTag = new Object();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem runs for the footer position as well, even though the footer branch never reads
        // it.
        CheckableItem item = getItem(position);
        View row;        
        
        // The footer is inflated fresh on every call and never gets a holder.
        if (position == count - 1) { // last item is the footer
        	row = LayoutInflater.from(getContext()).inflate(R.layout.allow_more_items_footer, parent, false);
        	row.setTag(footerTag);
        	return row;
        }
        
        // A recycled footer carries footerTag instead of a holder, so it is replaced before
        // binding an item.
        if (convertView == null || footerTag.equals(convertView.getTag())) {     
            row = LayoutInflater.from(getContext()).inflate(R.layout.checkable_item_row, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.label = (TextView) row.findViewById(R.id.checkable_item_label);
            holder.checkBox = (CheckBox) row.findViewById(R.id.checkable_item_checkbox);

            // The row and its checkbox share one listener.
            row.setOnClickListener(clickListener);
            holder.checkBox.setOnClickListener(clickListener);
            row.setTag(holder);
        } else {
            row = convertView;
        }

        // Both branches reach here with a row whose tag is a ViewHolder, because footer-tagged and
        // null views were replaced above.
        final ViewHolder holder = (ViewHolder) row.getTag();
        holder.label.setText(TextFormatter.format(item.getName()));
        holder.checkBox.setChecked(item.isChecked());
        // These tags let a shared listener go from a label to its checkbox and from a checkbox to
        // its position.
        holder.checkBox.setTag(position);
        holder.label.setTag(holder.checkBox);

        return row;
    }
}
