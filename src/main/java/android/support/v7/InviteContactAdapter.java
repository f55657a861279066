/*
 * Shows invite contacts with a name, a phone number or email line, and a checkbox whose state
 * comes from the public checked array. The constructor sizes and fills that array, setAllChecked
 * overwrites it, and getView copies each position's entry into the recycled row's checkbox.
 */
package android.support.v7;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvarel.api.classes.InviteContact;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One check flag per contact, indexed by position; recycled rows always redraw their checkbox from
 * this array.
 */
public class InviteContactAdapter extends ArrayAdapter<InviteContact>{

	Context context;
	ArrayList<InviteContact> contacts = null;
	/**
	 * The array is public, with one slot per contact fixed at construction, and getView reads the
	 * slot for its position on every bind.
	 */
	public Boolean[] checked;

	public InviteContactAdapter(Context context, ArrayList<InviteContact> contacts, int checkedInit) {
		super(context, R.layout.contact_invite_row, contacts);
		this.context = context;
		this.contacts = contacts;
		// Sized once, so the contacts list must not grow afterwards or getView would index past
		// the end.
		checked = new Boolean[contacts.size()];
		// checkedInit 1 starts every contact checked; any other value starts them all unchecked.
		Arrays.fill(checked, checkedInit == 1);
	}
	
	public void setAllChecked(boolean c) {
		// Visible rows show the change only after the adapter is notified.
		Arrays.fill(checked, c);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		
		// A non-null convertView is taken to carry the ViewHolder tag set below.
		if (row == null) {
			// The context given to the constructor must be an Activity for this cast.
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			row = inflater.inflate(R.layout.contact_invite_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView)row.findViewById(R.id.title);
			holder.subtitle = (TextView)row.findViewById(R.id.subtitle);
			holder.checkBox = (CheckBox)row.findViewById(R.id.checkbox);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		// The flag is copied from the array on every bind, so a recycled row shows this contact's
		// flag rather than the previous contact's.
		holder.checkBox.setChecked(checked[position]);
		
		InviteContact contact = contacts.get(position);
		int type = contact.type;

		holder.title.setText(contact.name);
		
		// Contacts of type 2 show their phone number, and every other type shows the email.
		if (type == 2) {
			holder.subtitle.setText(contact.phoneNumber); // phone number
		} else {
			holder.subtitle.setText(contact.email);
		}

		return row;
	}

	static class ViewHolder
	{
		TextView title;
		TextView subtitle;
		CheckBox checkBox;
	}
}
