/*
 * Stand-in for the open-source two-way grid view (com.jess.ui), which no registry serves: a working grid on top of
 * the platform GridView (it scrolls one way; columns, spacing and stretch come from the GridView attributes of the
 * layout), with the item-tap listener shape that the app's content screens implement.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class TwoWayGridView extends GridView
{
	public interface OnItemClickListener
	{
		void onItemClick(TwoWayGridView parent, View view, int position, long id);
	}

	public TwoWayGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnItemClickListener(final OnItemClickListener listener)
	{
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listener.onItemClick(TwoWayGridView.this, view, position, id);
			}
		});
	}
}
