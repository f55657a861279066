/*
 * Shows a carousel of episodes read from the local database: one centred card with previous and
 * next thumbnails, moved by left and right taps and played by a centre tap. onResume registers a
 * local broadcast receiver and, when no items are held, shows the progress view and asks the
 * loader service for the front page. The receiver's loaded events reload items from the database,
 * and its playback events move the selection. selectedPosition (the centred card) and
 * selectedEpisodeId (the episode flagged as playing) are shared by every method and restored after
 * recreation, while items is not and is reloaded.
 */
package com.pelvarel.automotive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.R;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.utils.RoboNetworkImageView;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.SaveInstanceState.InstanceStateHelper;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.ux.StitcherTextView;

import java.util.ArrayList;
import java.util.List;

public class CarModeFrontPageFragment extends Fragment
{
	private static final String TAG = CarModeFrontPageFragment.class.getSimpleName();
	
	/**
	 * Set in onAttach and cleared in onDetach; methods that touch its imageLoader or handler check
	 * it for null or run only while views are bound.
	 */
	AutomotiveActivityCarMode carModeActivity;
	
	protected View rootView;
	
	protected View loadingView;
	protected View contentView;
	protected RelativeLayout previousLayout;
	protected ImageButton previousButton;
	protected RoboNetworkImageView previousImage;
	protected RelativeLayout infoLayout;
	protected TextView statusText;
	protected NetworkImageView itemImage;
	protected NetworkImageView sourceImage;
	protected StitcherTextView sourceText;
	protected StitcherTextView titleText;
	protected RelativeLayout nextLayout;
	protected ImageButton nextButton;
	protected RoboNetworkImageView nextImage;
	protected StitcherTextView emptyText;
	
	/**
	 * Ordered as the database returns them; indexes into this list are what selectedPosition,
	 * updateNavigation and PlaybackControl.play use.
	 */
	protected ArrayList<Episode> items = new ArrayList<Episode>();
	/**
	 * Id of the episode whose isSelected flag is set, or Constants.invalidEpisodeId after a
	 * playback-stopped event clears every flag.
	 */
	@SaveInstanceState
	public long selectedEpisodeId;
	/**
	 * Index of the centred card; moves may push it out of range for a moment before
	 * updateNavigation clamps it.
	 */
	@SaveInstanceState
	public int selectedPosition;
	
	/**
	 * Registered in onResume and unregistered in onPause, so its callbacks can touch the views
	 * inflated in onCreateView.
	 */
	protected final StitcherBroadcastReceiver frontPageReceiver = new StitcherBroadcastReceiver(
		"CarModeFrontPageReceiver")
	{
		public void onReceive(Context context, Intent intent) 
		{
			long messageNumber = intent.getLongExtra(Constants.extraMessageNumber, 0);
			// The loader's FRONT_PAGE_LOADED carries no event: it is the items' loaded event.
			int eventId = intent.getIntExtra(Constants.extraEvent, "FRONT_PAGE_LOADED".equals(intent.getAction()) ? Constants.eventEpisodeLoaded : Constants.invalidEventId);
			long episodeId = intent.getLongExtra(Constants.extraEpisodeId,Constants.invalidEpisodeId);
			int position = intent.getIntExtra(Constants.extraPosition, Constants.invalidPosition);
			switch( eventId )
			{
			// Both loaded events reread all episodes and then hide the progress view, so the empty
			// text is shown only if the reload found nothing.
			case Constants.eventEpisodeLoaded:
				if( ApiConstants.debugPlayback )
					StitcherLogger.d(TAG, 
						"[" + messageNumber + "] Received Event: Episode Loaded: loadIndex = " + position );
				loadNewsEpisodes();
				showProgressBar(false); 
				break;
				
			case Constants.legacyEventEpisodeLoaded:
				if( ApiConstants.debugPlayback )
					StitcherLogger.d(TAG, 
						"[" + messageNumber + "] Received Event: Episode Audio Loaded: loadIndex = " + position );
				loadNewsEpisodes();
				showProgressBar(false);
				break;
				
			case Constants.legacyEventPlaybackStarted:
				if( ApiConstants.debugPlayback )
					StitcherLogger.d(TAG, 
						"[" + messageNumber + "] Received Event: Episode Started: episodeId = " + episodeId );
				showProgressBar(false);
				selectEpisode( episodeId, true );
				break;
				
			// Selecting the invalid id matches no episode, so every isSelected flag is cleared and
			// the status text disappears on the next bind.
			case Constants.legacyEventPlaybackStopped:
				if( ApiConstants.debugPlayback )
					StitcherLogger.d(TAG, 
						"[" + messageNumber + "] Received Event: Episode Stopped: episodeId = " + episodeId );
				selectEpisode( Constants.invalidEpisodeId, true );
				break;
			}
		}
		
	};
	
	/**
	 * Attached to the root view and to most child views in onCreateView, so a tap anywhere on the
	 * card area navigates or plays.
	 */
	protected ItemTouchListener touchListener = new ItemTouchListener()
	{
		@Override
		public void onVerticalSwipe(SwipeDirection swipeDirection)
		{
			// Vertical swipes are not handled.
		}
		
		@Override
		public void onTap(TapDirection tapDirection)
		{
			switch( tapDirection )
			{
			case center:
				playSelected();
				break;
				
			case left:
				moveToPrevious();
				break;
				
			case right:
				moveToNext();
				break;
			}
		}
	};
	
	/**
	 * Posted after each left or right move; with exactly one item it starts playback, otherwise it
	 * hides the next thumbnail until the next updateNavigation makes it visible again.
	 */
	protected final Runnable autoAdvanceTask = new Runnable()
	{
		@Override
		public void run()
		{
			if( items.size() == 1 )
				playSelected();
			else
				nextImage.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Used only for the prefetch requests in loadNewsEpisodes, where the fetched image itself is
	 * not used; failures are just logged.
	 */
	protected ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener()
	{
		@Override
		public void onErrorResponse(VolleyError err)
		{
			StitcherLogger.e(TAG, "Error loading image! :(" + err);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response,
				boolean immediate)
		{
		}		
	};
	
	protected void loadNewsEpisodes()
	{
        if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "loadNewsEpisodes()");

		// The list read here replaces items wholesale, so episodes no longer in the database drop
		// out of the carousel.
		final List<Episode> allEpisodes =
				StitcherDatabase.getInstance().getAllEpisodes();
		
		for( Episode episode : allEpisodes )
		{
			// Image prefetching happens only while attached and visible, because the image loader
			// lives on the activity.
			if( carModeActivity != null && isVisible() )
			{
				if( !TextUtils.isEmpty(episode.getImageUrl()) )
					carModeActivity.imageLoader.get(episode.getImageUrl(), imageListener);
				if( !TextUtils.isEmpty(episode.getSource().getLogoUrl()) )
					carModeActivity.imageLoader.get(episode.getSource().getLogoUrl(), imageListener);
			}
			
			//
			// Preserve the isSelected flag from any matching Episodes currently in memory
			//
			for( Episode iterator : items )
			{
				// Matching is by id, so a reloaded episode keeps the Now Playing flag of its
				// in-memory copy; this is a nested scan over both lists.
				if( iterator.getId() == episode.getId() )
				{
					episode.setSelected(iterator.isSelected());
					break;
				}
			}
		}
		items.clear();
		items.addAll(allEpisodes);
		// Passing the old selectedPosition lets updateNavigation clamp it to the new list size,
		// e.g. position 6 with 4 items becomes 3.
		updateNavigation(selectedPosition);
	}
	
	protected void showProgressBar(boolean isVisible)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "showProgressBar( isVisible = " + isVisible + " )");
		
		loadingView.setVisibility( isVisible ? View.VISIBLE : View.GONE );
		// Touches all three views, so this must not run before onCreateView has assigned them.
		contentView.setVisibility( isVisible ? View.GONE : View.VISIBLE );
		// The empty text is made INVISIBLE rather than GONE while loading or while items are shown.
		emptyText.setVisibility( isVisible || !items.isEmpty() ? View.INVISIBLE : View.VISIBLE );
	}
	
	protected int clamp( int minValue, int value, int maxValue )
	{
		// Result is minValue whenever maxValue is below it: clamp(0, 5, -1) gives 0, which is how
		// updateNavigation treats an empty list.
		int clamped = Math.max(minValue, Math.min(value, maxValue));
		return clamped;
	}
	
	public Episode getItem( int position )
	{
		// Returns null instead of throwing for out-of-range positions, which hasAdjacentItems
		// relies on at both ends of the list.
		if( position >= 0 && position < items.size() )
		{
			return items.get(position);
		}
		return null;
	}
	
	public boolean isSelectedItem( Episode episode )
	{
		boolean isSelected = episode != null &&
			episode.getId() == selectedEpisodeId;
		
		return isSelected;
	}
	
	/**
	 * True when the episode currently flagged as playing sits at selectedPosition or one card
	 * either side of it.
	 */
	public boolean hasAdjacentItems()
	{
		Episode previousItem = getItem(selectedPosition - 1);
		Episode selectedItem = getItem(selectedPosition);
		Episode nextItem = getItem( selectedPosition + 1 );
		
		boolean previousIsSelected = isSelectedItem(previousItem);
		boolean selectedIsSelected = isSelectedItem(selectedItem);
		boolean nextIsSelected = isSelectedItem(nextItem);
		
		if( previousIsSelected || selectedIsSelected || nextIsSelected )
			return true;
		return false;
	}
	
	public void selectEpisode( long episodeId, boolean doSelect )
	{
		if( ApiConstants.debugPlayback )
			StitcherLogger.d(TAG, 
					"selectEpisode( episodeId = " + episodeId +
					" )"
					);
		
		// hasAdjacentItems runs before selectedEpisodeId is overwritten, so it checks the old
		// playing episode: if the user is near it, the view follows the new one.
		doSelect = doSelect || hasAdjacentItems();		
		boolean changed = selectedEpisodeId != episodeId;
		
		selectedEpisodeId = episodeId;
		for( int i = 0; i < items.size(); i += 1 )
		{
			Episode episode = items.get(i);
			boolean isSelected = episode.isSelected();
			boolean shouldSelect = episode.getId() == episodeId;
			// When setSelected returns true for the target episode and doSelect holds, the
			// carousel jumps to that episode's index.
			if( episode.setSelected( shouldSelect ) )
			{
				if( doSelect == true && shouldSelect )
					selectedPosition = i;
				changed = true;
			}
			else
				changed |= isSelected;
		}
		
		if( ApiConstants.debugPlayback )
			StitcherLogger.d(TAG, 
					"selectEpisode(): doSelect = " + doSelect +
					" : dataSetChanged = " + changed +
					" : selectedEpisodeId = " + selectedEpisodeId +
					" : selectedItemPosition = " + selectedPosition
					);
		// Rebinding is skipped when neither the id nor any flag changed, so repeated
		// playback-started events for the same episode do not redraw.
		if( changed )
			updateNavigation(selectedPosition);
	}
	
	public void updateNavigation( int position )
	{
		//
		// Bind the prev / current / next episode views
		//
		final int itemCount = items.size();
		final int cardShiftCenter = 0;
		// With 5 items and position 7, itemCenter is clamp(0, 7, 4) = 4; with no items it is 0 and
		// bindItemViews takes its empty branch.
		final int itemCenter = clamp(cardShiftCenter, position, itemCount - 1);
		// selectedPosition is written back whenever there is an item; with none it keeps whatever
		// value a move left in it.
		if( itemCount > 0 )
			selectedPosition = itemCenter;
		
		if( isVisible() && carModeActivity != null )
		{		
			// bindItemViews always returns 1, so below the previous card is index itemCenter - 1
			// and the next card is index itemCenter + 1.
			int itemCountDisplayed = bindItemViews( itemCenter, itemCount );
			if( itemCount <= 1 )
			{
				previousLayout.setVisibility(View.INVISIBLE);
				nextLayout.setVisibility(View.INVISIBLE);
				return;
			}
			
			// Hidden only when itemCenter is 0; e.g. itemCenter 4 shows item 3 as the previous
			// thumbnail.
			if( itemCenter <= itemCountDisplayed - 1 )
				previousLayout.setVisibility(View.INVISIBLE);
			else
			{
				previousLayout.setVisibility(View.VISIBLE);
				final int prevIndex = itemCenter - itemCountDisplayed;
				final Episode itemPrev = items.get(prevIndex);
				previousImage.setImageUrl(itemPrev.getImageUrl(), carModeActivity.imageLoader);
			}

			// Hidden when itemCenter is the last index: with 5 items, itemCenter 4 hides it and
			// itemCenter 2 shows item 3.
			if( itemCenter >= itemCount - itemCountDisplayed )
				nextLayout.setVisibility(View.INVISIBLE);
			else
			{
				nextLayout.setVisibility(View.VISIBLE);
				// Undoes the INVISIBLE set by autoAdvanceTask.
				nextImage.setVisibility(View.VISIBLE);
				final int nextIndex = itemCenter + itemCountDisplayed;
				final Episode itemNext = items.get(nextIndex);
				nextImage.setImageUrl(itemNext.getImageUrl(), carModeActivity.imageLoader);
			}
		}
	}
	
	public int bindItemViews( int itemIndex, int itemCount )
	{
		// itemCount is checked because the caller passes index 0 even for an empty list.
		if( itemIndex >= 0 && itemCount != 0 )
		{
			Episode item = items.get(itemIndex);
			emptyText.setVisibility(View.INVISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
			statusText.setText(item.isSelected() ? "Now Playing" : null);
			statusText.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
			itemImage.setImageUrl(item.getImageUrl(), carModeActivity.imageLoader);
			sourceImage.setImageUrl(item.getSource().getLogoUrl(), carModeActivity.imageLoader);
			sourceText.setText(TextFormatter.format( item.getSource().getName() ));
			titleText.setText(TextFormatter.format( item.getTitle() ));
		}
		else 
		{
			//
			// Cosmetic:  Don't show the Empty Text until the progress view goes away.
			//
			if( loadingView.getVisibility() != View.VISIBLE )
				emptyText.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.INVISIBLE);
			statusText.setText(null);
			// Passing a null URL through the image loader blanks the image instead of leaving the
			// previous episode's picture.
			itemImage.setImageUrl(null, carModeActivity.imageLoader);
			sourceImage.setImageUrl(null, carModeActivity.imageLoader);
			sourceText.setText(null);
			titleText.setText(null);
		}
		return 1;
	}
	
	public void playSelected( )
	{
		// Out-of-range positions skip the flag update, yet navigation is still refreshed and play
		// is still requested with the same index.
		if( selectedPosition >= 0 && selectedPosition < items.size() )
		{
			final Episode selectedItem = items.get(selectedPosition);

			//
			// If the episode is already selected, then switch to the Now Playing view
			//
			if( selectedItem.isSelected() )
			{
				// A second centre tap on an already flagged episode switches tabs without
				// restarting playback.
				carModeActivity.selectTab(CarModeTab.a);
				return;
			}
			
			//
			// Optimistically set the item to showing as selected.
			//
			selectedItem.setSelected(true);

		}
		// Rebinding here shows Now Playing at once; the status text is then overwritten until a
		// playback event rebinds.
		updateNavigation(selectedPosition);
		if( isVisible() ) statusText.setText("Loading News Item");
		PlaybackControl.play(selectedPosition);
	}
	
	public void moveToPrevious( )
	{
		// The image state is replaced, not merged, with enabled and pressed to give touch feedback
		// on the arrow.
		if( isVisible() ) previousButton.setImageState(new int[]{android.R.attr.state_enabled,android.R.attr.state_pressed},false);
		// May go below 0; updateNavigation clamps it back when there is an item.
		selectedPosition = selectedPosition - 1;
		updateNavigation( selectedPosition );
		scheduleAutoAdvance();
	}
	
	public void moveToNext( )
	{
		if( isVisible() ) nextButton.setImageState(new int[]{android.R.attr.state_enabled,android.R.attr.state_pressed},false);
		// May pass the last index; updateNavigation clamps it back, e.g. 4 + 1 with 5 items
		// returns to 4.
		selectedPosition = selectedPosition + 1;
		updateNavigation( selectedPosition );
		scheduleAutoAdvance();
	}
	
	public void scheduleAutoAdvance( )
	{
		if( isVisible() && carModeActivity != null )
			carModeActivity.handler.postDelayed(autoAdvanceTask, 18 * 13);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//	Fragment Override Methods
	/////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onActivityCreated( savedInstanceState = " + savedInstanceState + " )");
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onAttach()");
		
		// super.onAttach runs only when the check passes; otherwise the RuntimeException ends
		// attachment.
		if( getActivity() instanceof CarModeCallbacks )
		{
			super.onAttach(context);
			carModeActivity = AutomotiveActivityCarMode.class.cast(getActivity());
		}
	    else 
        {
            throw new RuntimeException("The container activity does not implement the Atmos Interface.");
        }
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onCreate( savedInstanceState = " + savedInstanceState + " )");
		// Restores the @SaveInstanceState fields, selectedEpisodeId and selectedPosition; items
		// stays empty, so onResume requests a fresh load.
		InstanceStateHelper.restoreFields(CarModeFrontPageFragment.class, this, savedInstanceState);
		
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onCreateView( savedInstanceState = " + savedInstanceState + " )");
		
		super.onCreateView(inflater, parent, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_car_mode_front_page, parent, false);
		rootView.setOnTouchListener(touchListener);
		
		loadingView = rootView.findViewById(R.id.progress_bar);
		contentView = rootView.findViewById(R.id.car_mode_front_page_content);
		
		previousLayout = (RelativeLayout) rootView.findViewById( R.id.previous_layout );
		previousButton = (ImageButton) rootView.findViewById( R.id.previous_button );
		previousButton.setOnTouchListener(touchListener);
		previousImage = (RoboNetworkImageView) rootView.findViewById( R.id.previous_image );
		previousImage.setOnTouchListener(touchListener);
		
		infoLayout = (RelativeLayout) rootView.findViewById( R.id.info_layout );
		infoLayout.setOnTouchListener(touchListener);
		statusText = (TextView) rootView.findViewById(R.id.status_text);
		
		itemImage = (NetworkImageView) rootView.findViewById( R.id.car_mode_item_image );
		itemImage.setOnTouchListener(touchListener);
		sourceImage = (NetworkImageView) rootView.findViewById( R.id.car_mode_source_image );
		sourceText = (StitcherTextView) rootView.findViewById( R.id.car_mode_source_text);
		titleText = (StitcherTextView) rootView.findViewById( R.id.car_mode_title_text);
		
		nextLayout = (RelativeLayout) rootView.findViewById( R.id.next_layout );
		nextButton = (ImageButton) rootView.findViewById( R.id.next_button );
		nextButton.setOnTouchListener(touchListener);
		nextImage = (RoboNetworkImageView) rootView.findViewById( R.id.next_image );
		nextImage.setOnTouchListener(touchListener);
		
		emptyText = (StitcherTextView) rootView.findViewById(R.id.text_view_empty);
		emptyText.setOnTouchListener(touchListener);

		return rootView;
	}

	@Override
	public void onDetach()
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onDetach()");
		
		// Runs before the reference is cleared, because the handler belongs to the activity.
		carModeActivity.handler.removeCallbacks(autoAdvanceTask);
		super.onDetach();
		carModeActivity = null;
	}

	@Override
	public void onPause()
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onPause()");
		
		super.onPause();
		frontPageReceiver.unregisterLocalReceiver();
	}

	@Override
	public void onResume()
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onResume()");
		
		super.onResume();
		// Registering before requesting the load lets the loaded broadcast triggered below be
		// received.
		frontPageReceiver.registerLocalReceiver();
		if( items.size() == 0 )
		{
			showProgressBar(true);
			LoaderServiceHelper.loadFrontPage( false, false);
		}
		else 
		{
			showProgressBar(false);
			// With items already held, as after returning from another tab, no reload is
			// requested; the cached list is just rebound.
			updateNavigation(selectedPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves only the annotated fields; the episode list is rebuilt from the database after
		// recreation.
		InstanceStateHelper.saveFields(CarModeFrontPageFragment.class, this, outState);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onStart()");
		
		super.onStart();
	}

	@Override
	public void onStop()
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onStop()");
		
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if( ApiConstants.debugPlayback )
            StitcherLogger.d(TAG, "onViewCreated( savedInstanceState = " + savedInstanceState + " )");
		
		super.onViewCreated(view, savedInstanceState);
	}
	

}
