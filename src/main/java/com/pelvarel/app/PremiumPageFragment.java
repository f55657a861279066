/*
 * showPage rebuilds the whole page from the JSON stored for station 24 and the current page id, so
 * it can run any number of times. onResume draws what is stored, then asks the loader for the
 * page. The receiver stays active until onPause: it redraws when that load's answer arrives for
 * the same ids, and it loads again after USER_DATA_LOADED. The offer button is created before the
 * walk through the page and is added at most once.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.UserSessionPrefs;
import android.support.v7.BannerPagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarel.api.classes.JsonClassIterable;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;

import org.json.JSONObject;

/**
 * Page 1 of the launcher: the premium page that the startup names (stored as station 24's list), loaded
 * through LOAD_CAROUSEL. Each carousel of cards is a pager of banners (BannerPagerAdapter), whose taps send GOTO_FEED,
 * GOTO_STATION or GOTO_URI; a station or a group that the page holds outside a carousel is a row of its
 * name. A user without premium finds the premium offer under the sales carousel (the startup's
 * sales_carousel, station 23's list), or at the end of the page when the page does not hold it.
 */
public class PremiumPageFragment extends Fragment
{
    public static final String TAG = PremiumPageFragment.class.getSimpleName();

    /**
     * The container that every row, pager and dot strip is added to. It is set in onCreateView, so
     * showPage needs the view to exist first.
     */
    private LinearLayout carousels = null;

    private final StitcherBroadcastReceiver carouselReceiver = new StitcherBroadcastReceiver("CarouselReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            if ("USER_DATA_LOADED".equals(intent.getAction()))
            {
                // the startup's checks name the page: a page opened before them loads it now
                LoaderServiceHelper.loadCarousel(24L, pageId());
            }
            else if (intent.getLongExtra("stationId", 0L) == 24L && intent.getLongExtra("carouselId", 0L) == pageId())
            {
                // Answers for other stations, or for a page id that has changed since, are
                // ignored.
                showPage();
            }
        }
    };

    private static long pageId()
    {
        // Read anew on every call, so the page follows whatever list id is stored for station 24.
        return StitcherDatabase.getInstance().getSlidForSid(24L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_premium_page, container, false);
        carousels = (LinearLayout) view.findViewById(R.id.premium_carousels);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        carouselReceiver.registerLocalReceiver();
        // Stored content shows first, before the load answers.
        showPage();
        LoaderServiceHelper.loadCarousel(24L, pageId());
    }

    @Override
    public void onPause()
    {
        carouselReceiver.unregisterLocalReceiver();
        super.onPause();
    }

    private void showPage()
    {
        carousels.removeAllViews();
        JSONObject page = StitcherDatabase.getInstance().getCarouselJson(24L, pageId());
        // There is no offer for users whose subscription state is AD_FREE.
        View offer = FilterMode.AD_FREE.equals(UserSessionPrefs.getInstance().getSubscriptionState()) ? null : row(getString(R.string.premium_title), true);
        for (Object item : new JsonClassIterable(page == null ? new JSONObject() : page))
        {
            JSONObject node = (JSONObject) item;
            // The node's content is the value stored under the key that the node's own class
            // string names.
            Object content = node.opt(node.optString("class"));
            if (content instanceof Station || content instanceof StationGroup)
            {
                // The tag carries the station or group that the row's tap opens.
                row(node.optString("name"), false).setTag(content);
            }
            else if ("class_carousel".equals(node.optString("class")))
            {
                // The carousel's name goes above it as a plain row with no tag, so tapping the
                // name does nothing.
                row(node.optString("name"), false);
                LinearLayout dots = new LinearLayout(getActivity());
                ViewPager pager = new ViewPager(getActivity());
                BannerPagerAdapter banners = new BannerPagerAdapter(getActivity(), dots, node, false, false);
                pager.setAdapter(banners);
                // The adapter also listens to page changes, which keeps the dots in step;
                // updateDots(0) marks the first page.
                pager.addOnPageChangeListener(banners);
                banners.updateDots(0);
                // The height is in dp and defaults to 160 when missing or not positive; at a
                // density of 2.0, 160 dp becomes 320 px.
                int height = node.optInt("height") > 0 ? node.optInt("height") : 160;
                carousels.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics()));
                carousels.addView(dots);
                // Example: for a page holding A, then the sales carousel, then B, the offer lands
                // after the sales carousel's dots and before B. Setting it to null stops it from
                // being added again at the end.
                if (offer != null && node.optLong("id") == StitcherDatabase.getInstance().getSlidForSid(23L))
                {
                    carousels.addView(offer);
                    offer = null;
                }
            }
        }
        if (offer != null)
        {
            carousels.addView(offer);
        }
    }

    /** A row of text (added to the page unless it is the offer's button); a tap opens its station, group or the offer. */
    private View row(String text, boolean isOffer)
    {
        // Only the offer is a Button, which is how the click handler tells it apart from the
        // tagged rows.
        TextView row = isOffer ? new Button(getActivity()) : new TextView(getActivity());
        row.setText(text);
        // The padding is in pixels, not dp.
        row.setPadding(16, 16, 16, 16);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LaunchContainer activity = (LaunchContainer) getActivity();
                if (view instanceof Button)
                {
                    activity.showPremiumFragment();
                }
                else if (view.getTag() instanceof Station)
                {
                    activity.openStation((Station) view.getTag(), null);
                }
                else if (view.getTag() instanceof StationGroup)
                {
                    // The group's id is cast to int for openStationGroup.
                    activity.openStationGroup((StationGroup) view.getTag(), (int) ((StationGroup) view.getTag()).getId());
                }
            }
        });
        if (!isOffer)
        {
            carousels.addView(row);
        }
        return row;
    }
}
