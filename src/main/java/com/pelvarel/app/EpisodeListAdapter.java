/*
 * Extends EpisodeAdapter with the front page's actions. The row-menu listener is built in the
 * static rowMenu because it must be passed to super before this.fragment is assigned, so it
 * reaches the fragment and the episode list through captured finals. getView wraps the base
 * binding: it stamps each holder with its current position and sets the open listener.
 * ViewHolder.updateView uses that stamp to rebind a row in place.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.support.v7.EpisodeAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.pelvarel.api.classes.Episode;

import java.util.List;

/**
 * The front page's rows (EpisodeAdapter's episode rows): a tap opens the episode, the row's button offers play
 * and share. A row's holder knows the row's position, so the row can be bound again in place
 * (updateView) when the playing episode or the network changes while it is on screen.
 */
public class EpisodeListAdapter extends EpisodeAdapter
{
    private final FrontPageFragment fragment;

    private final View.OnClickListener openListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View row)
        {
            // The position comes from the holder stamped in getView, so a recycled row opens the
            // episode it shows now.
            int position = ((ViewHolder) row.getTag()).position;
            fragment.openEpisodeInfo(getItem(position).getId(), position);
        }
    };

    public EpisodeListAdapter(LaunchContainer activity, FrontPageFragment fragment, List<Episode> episodes)
    {
        super(activity, rowMenu(fragment, episodes), episodes);
        this.fragment = fragment;
    }

    private static View.OnClickListener rowMenu(final FrontPageFragment fragment, final List<Episode> episodes)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                // The Episode is read from the button's tag. Play uses indexOf on the captured
                // list, which finds the first equal element or returns -1 when the episode is no
                // longer in it.
                final Episode episode = (Episode) button.getTag();
                PopupMenu menu = new PopupMenu(button.getContext(), button);
                menu.inflate(R.menu.front_page_episode);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if (item.getItemId() == R.id.front_page_play)
                        {
                            fragment.playFromPosition(episodes.indexOf(episode));
                        }
                        else
                        {
                            // Any item other than play shares the episode.
                            fragment.shareEpisode(episode.getId(), episode.getTitle());
                        }
                        return true;
                    }
                });
                menu.show();
            }
        };
    }

    @Override
    protected ViewHolder newViewHolder()
    {
        return new ViewHolder();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = super.getView(position, convertView, parent);
        ((ViewHolder) row.getTag()).position = position;
        row.setOnClickListener(openListener);
        return row;
    }

    public class ViewHolder extends EpisodeAdapter.ViewHolder
    {
        /**
         * Stays -1 until the row is first bound, and updateView skips the row until then.
         */
        private int position = -1;

        public void updateView(View row, Activity activity, boolean animate)
        {
            // Skips a stale position after the list shrank: position 5 in a list of 3 is out of
            // range and is not rebound.
            if (position >= 0 && position < getCount())
            {
                // Passing the row as convertView rebinds that same view instead of making a new
                // one.
                getView(position, row, (ViewGroup) row.getParent());
            }
        }
    }
}
