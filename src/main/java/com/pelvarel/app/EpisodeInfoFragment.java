/*
 * Shows one episode's details (artwork, feed title, description, status text, play and
 * listen-later icons) and routes play, pause, favorite and listen-later actions from its views.
 * Each resume calls refreshInfoPage2 with the held extras or the fragment arguments. That method
 * resolves the episode and its feed from StitcherDatabase through one of several lookup paths,
 * then updateInfo fills the views and calls updatePlayIcon and updateListenLaterView. Playback
 * goes through playEpisode, which either calls PlaybackControl directly or sends a local broadcast
 * whose action and extras depend on where the page was opened from, then finishes the host
 * activity or switches it to the player. onAttach runs before onCreateView and onResume in the
 * fragment lifecycle, and it must, because it sets the resources, colors, singletons and image
 * loader that both of them use.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.utils.EpisodeActions;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;

import java.util.List;

/**
 * Implements View.OnClickListener so clicks can be routed through onClick. Most fields below are
 * copied from the launching extras by refreshInfoPage2 and read later by playEpisode, so they
 * describe the page as last refreshed.
 */
public class EpisodeInfoFragment extends Fragment implements View.OnClickListener
{
  public static final String TAG = EpisodeInfoFragment.class.getSimpleName();
  private long feedId;
  private long parentFeedId;
  private String feedTitle;
  /**
   * Reset to null on every refresh, then loaded directly on the reco-episode path or through
   * findFeedForEpisode otherwise; almost every view decision checks it for null.
   */
  private Feed feed = null;
  private long episodeId;
  private long stationId;
  private long listId;
  /**
   * Sent with playlist, front-page and station broadcasts; on the reco-playlist and
   * playlist-fallback paths it is recomputed with Episode.indexOf.
   */
  private int position;
  private boolean pastEpisode;
  private boolean recoEpisode;
  private Playlist playList;
  private boolean fromFrontPage;
  private boolean wizardRecoPlaylist;
  /**
   * Stays -1 when the extras lack "frontPagePos"; any other value selects the front-page lookup
   * and the PLAY_FRONT_PAGE_ITEMS broadcast.
   */
  private int frontPagePosition;
  private boolean parentFeedIncluded;

  private boolean fromPlaylist;

  private Episode episode;
  /**
   * Derived in refreshInfoPage2; when true, playEpisode skips every broadcast and returns before
   * the result handling.
   */
  private boolean isRecoPlaylist;

  private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("EpisodeInfoReceiver" )
  {
    @Override
    protected void onReceive( final Intent intent )
    {

    }
  };

  /**
   * Written only through setEpisode, so it stays in step with episode; it gates feed clicks,
   * offline play and the choice between available and unavailable icons.
   */
  private boolean episodeAvailable;

  private View playArea;
  private NetworkImageView episodeImage;
  private TextView feedTitleView;
  private NetworkImageView feedImage;
  private ImageButton subscribeButton;
  private ImageButton moreButton;
  private ImageView playStateIcon;
  private ImageButton listenLaterButton;
  private ImageView listenLaterIcon;
  private FrameLayout listenLaterContainer;
  private TextView episodeTitleView;
  private TextView dateView;
  private TextView subtitleView;
  private View subtitleContainer;
  private View dividerView;
  private TextView detailsView;
  private ImageView downloadIcon;
  private ImageView imageFrame;
  private TextView descriptionView;
  private ImageLoader imageLoader;
  private Drawable noImageBackground;
  private int imageBackgroundColor;
  private int defaultTextColor;
  private int highlightTextColor;
  private EpisodeInfoActivity activity;
  private UserSessionPrefs preferences;
  private DeviceStatusMonitor connectionState;
  private StitcherDatabase dataManager;
  private int secondaryColor;
  private int accentColor;
  private Resources resources;
  
  private boolean refreshPending = false;

  @SuppressWarnings("UnusedDeclaration")
  @SaveInstanceState
  private Bundle extras;

  /**
   * Shared by the feed title and feed image. Nothing happens for an unavailable episode; with no
   * feed, or a feed that is already a favorite, the migration screen opens instead of the favorite
   * toggle.
   */
  private final View.OnClickListener infoClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick( final View view )
    {
      if( !episodeAvailable )
      {
        return;
      }

      if( feed == null || feed.isFavorite() )
      {
        activity.showMigrationFragment();
      }
      else
      {
        toggleFavorite();
      }
    }
  };

  private final View.OnClickListener subtitleClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick( final View view )
    {
      // Mixes plain text with inline icons that TextFormatter appends, so the dialog message is a
      // spannable rather than a plain string.
      final SpannableStringBuilder builder = new SpannableStringBuilder( "Since\n" );
      builder.append( TextFormatter.appendSparkleIcon( getResources(), ": new episodes\n" ) );
      builder.append( TextFormatter.appendNewsReaderIcon( getResources(), ": newsreader\n" ) );
      builder.append( TextFormatter.appendWheelChairIcon( getResources(), ": can’t find the sports you care about\n\n" ) );
      builder.append( "... Podwave is guessing what you’ll like most! Complete our wizard to see these programs." );

      final AlertDialog.Builder alert = new AlertDialog.Builder( activity );
      alert.setMessage( builder );
      // The handler is empty because AlertDialog dismisses itself when a button is pressed.
      alert.setPositiveButton( "Got it!", new android.content.DialogInterface.OnClickListener()
      {
        @Override
        public void onClick( final DialogInterface dialog, final int which )
        {
        }
      } );
      alert.show();
    }
  };

  private void setEpisode( final Episode episode )
  {
    this.episode = episode;
    // A null episode counts as unavailable, so later checks need no separate null test for this
    // flag.
    episodeAvailable = this.episode == null ? false : this.episode.isAvailable();
  }

  private void updateInfo()
  {
    // Needs the views from onCreateView; with no episode the views keep whatever they showed
    // before.
    if( episode == null )
    {
      return;
    }

    // Clears any earlier image request first, so the previous episode's art is not left showing or
    // loaded late into a hidden view.
    episodeImage.setImageUrl( null, imageLoader );
    final String imageUrl = episode.getImageUrl();
    if( TextUtils.isEmpty( imageUrl ) )
    {
      imageFrame.setVisibility( View.GONE );
      episodeImage.setVisibility( View.GONE );

      descriptionView.setTextColor( defaultTextColor );

      // Without art the play area wraps its content over the no-image drawable; with art it keeps
      // its layout and gets the image background color.
      playArea.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                                                 ViewGroup.LayoutParams.WRAP_CONTENT ) );
      playArea.setBackground( noImageBackground );
    }
    else
    {
      imageFrame.setVisibility( View.VISIBLE );
      episodeImage.setVisibility( View.VISIBLE );
      episodeImage.setImageUrl( imageUrl, imageLoader );

      descriptionView.setTextColor( highlightTextColor );

      playArea.setVisibility( View.VISIBLE );
      playArea.setBackgroundColor( imageBackgroundColor );
    }

    // A title from the extras wins; the feed name is used only when the extras carried none.
    if( feedTitle == null && feed != null )
    {
      feedTitle = feed.getName();
    }

    feedTitleView.setText( TextFormatter.format( feedTitle ) );
    episodeTitleView.setText( TextFormatter.format( episode.getTitle() ) );

    // Both flags are false without a feed, which hides the download icon and the divider.
    final boolean hasDownloads = feed != null && feed.hasDownloads();
    final boolean hasSubtitle = feed != null && !TextUtils.isEmpty( feed.getSubtitle() );
    downloadIcon.setVisibility( hasDownloads ? View.VISIBLE : View.GONE );
    dividerView.setVisibility( hasSubtitle ? View.VISIBLE : View.GONE );

    // The plain subtitle is shown when there is no feed, the feed's source id is 0, or the
    // subscription state is OFF; otherwise the tappable container that opens the explanation
    // dialog replaces it.
    if( feed == null || feed.getSourceId() == 0L || FilterMode.OFF.equals( preferences.getSubscriptionState() ) )
    {
      subtitleView.setText( feed == null ? null : feed.getSubtitle() );
      subtitleView.setVisibility( hasSubtitle ? View.VISIBLE : View.GONE );
      subtitleContainer.setVisibility( View.GONE );
    }
    else
    {
      subtitleView.setVisibility( View.GONE );
      subtitleContainer.setVisibility( View.VISIBLE );
    }

    // offset marks the start of each appended segment so a ForegroundColorSpan covers only that
    // segment, and spans are applied only when there is no subtitle. Example: status text "Played"
    // appended at offset 0 gets a secondary span over 0 to 6, then the string resource starts at
    // offset 6 in the accent color.
    int offset = 0;
    final SpannableStringBuilder builder = new SpannableStringBuilder();
    if( feed != null && feed.isLiveStream() )
    {
      descriptionView.setText( TextFormatter.format( feed.getDescription() ) );
      // Live streams show the feed's description and its bitrate instead of episode status; a
      // bitrate of 128 yields "128kbps".
      builder.append( feed.getBitrate() + "kbps" );
      if( !hasSubtitle )
      {
        builder.setSpan( new ForegroundColorSpan( secondaryColor ), offset, builder.length(), 0 );
      }
    }
    else
    {
      descriptionView.setText( TextFormatter.format( episode.getDescription() ) );

      offset = builder.length();
      builder.append( episode.getStatusText() );
      if( !hasSubtitle )
      {
        builder.setSpan( new ForegroundColorSpan( secondaryColor ), offset, builder.length(), 0 );
      }

      // With a subtitle, the status and secondary text sit on separate lines; without one, they
      // are joined by an accent-colored string resource.
      if( hasSubtitle )
      {
        builder.append( '\n' );
      }
      else
      {
        offset = builder.length();
        builder.append( resources.getString( 2131297033 ) )
               .setSpan( new ForegroundColorSpan( accentColor ), offset, builder.length(), 0 );
      }

      offset = builder.length();
      builder.append( episode.getSecondaryStatusText() );

      if( !hasSubtitle )
      {
        builder.setSpan( new ForegroundColorSpan( secondaryColor ), offset, builder.length(), 0 );
      }
    }

    detailsView.setText( builder );
    dateView.setText( TextFormatter.format( episode.getDateText() ) );

    // Icons are refreshed last because they read the episode and feed set above.
    updatePlayIcon();
    updateListenLaterView();
  }

  /**
   * Needs both feed and episode. For non-live feeds, when preferences.hasMultipleListens() holds,
   * ManageFavoritesActivity opens and no state changes here.
   */
  private void toggleFavorite()
  {
    // Both objects are needed: the intent carries ids from each, and the in-place toggle passes
    // both to the database.
    if( feed == null || episode == null)
    {
      return;
    }

    // Live-stream feeds always toggle in place, whatever hasMultipleListens returns.
    if( !feed.isLiveStream() && preferences.hasMultipleListens() )
    {
      final Intent intent = new Intent( activity, ManageFavoritesActivity.class );
      intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
      intent.putExtra( "feedId", feed.getId() );
      intent.putExtra( "feedName", feed.getName() );
      intent.putExtra( "episodeId", episode.getId() );
      intent.putExtra( "thumbnailUrl", feed.getThumbnailUrl() );
      startActivity( intent );
    }
    else
    {
      // isFavorite is read after the update, so the icon and toast reflect the state the update
      // left behind.
      dataManager.updateFavoriteStation( feed, episode.getId() );
      subscribeButton.setImageResource( feed.isFavorite() ? 2130838262 :
                                        2130838263 );

      Toast.makeText( activity,
                      resources.getString( feed.isFavorite() ? 2131296520 : 2131296911 ),
                      Toast.LENGTH_LONG ).show();
    }
  }

  private void updatePlayIcon()
  {
    // When nothing is loaded the id becomes -1, so the comparison below takes the not-playing
    // branch.
    final boolean isPlaying = PlaybackService.isPlaying();
    final Episode currentEpisode = PlaybackService.getCurrentEpisode();
    final long currentEpisodeId = ( currentEpisode == null ) ? -1 : currentEpisode.getId();

    // Live streams take the special pause drawable and are forced into play state 0 below, so
    // their stored play state is ignored.
    final boolean showAsSpecial = feed != null && feed.isLiveStream();
    final boolean isEpisodeAvailable = ( episode != null && !showAsSpecial ) && episodeAvailable;

    // Only the episode currently playing gets a pause-style drawable, chosen among live, available
    // and unavailable variants.
    if( isPlaying && episode != null && episode.getId() == currentEpisodeId )
    {
      playStateIcon.setImageResource( showAsSpecial ? 2130838333 :
                                      isEpisodeAvailable ? 2130838325 :
                                      2130838326 );
    }
    else
    {
      // Play states 0, 1 and 2 each map to an available/unavailable drawable pair; any other value
      // falls through default into case 0.
      switch( ( episode == null || showAsSpecial ) ? 0 : episode.getPlayState() )
      {
      default:
      case 0:
        playStateIcon.setImageResource( isEpisodeAvailable ? 2130838331 :
                                        2130838332 );
        break;

      case 1:
        playStateIcon.setImageResource( isEpisodeAvailable ? 2130838329 :
                                        2130838330 );
        break;

      case 2:
        playStateIcon.setImageResource( isEpisodeAvailable ? 2130838327 :
                                        2130838328 );
        break;
      }
    }
  }

  private void updateListenLaterView()
  {
    // findViewById returns null when the inflated layout lacks the container, so the whole method
    // becomes a no-op.
    if( listenLaterContainer == null )
    {
      return;
    }

    final boolean showAsSpecial = feed != null && feed.isLiveStream();
    // Listen-later is hidden for live streams and whenever the icon view is missing.
    if( !showAsSpecial && listenLaterIcon != null )
    {
      listenLaterContainer.setVisibility( View.VISIBLE );
      listenLaterIcon.setImageResource( EpisodeActions.isInListenLater( episode ) ?
                                        2130838076 :
                                        2130838077 );
    }
    else
    {
      listenLaterContainer.setVisibility( View.GONE );
    }
  }

  /**
   * When connectionState.isOffline() holds and the episode is unavailable, the migration screen is shown
   * and nothing plays. A reco playlist plays straight by episode id without broadcasts.
   */
  public void playEpisode()
  {
    if( connectionState.isOffline() && !episodeAvailable )
    {
      ( ( BaseActivity )BaseActivity.class.cast( activity ) ).showMigrationFragment();
      return;
    }

    // The player is shown before playback starts, and the activity is neither finished nor given a
    // result on this path.
    if( isRecoPlaylist )
    {
      activity.setInfoVisible( false );
      activity.setPlayerVisible( true );
      PlaybackControl.playEpisode( episodeId );
      return;
    }

    // Past episodes send no broadcast; they are handed back through the activity result below with
    // an auto-play flag.
    if( !pastEpisode )
    {
      final Bundle bundle = new Bundle();
      bundle.putBoolean( "fromPlaylist", fromPlaylist );

      final String action;
      // Branch order decides the action: fromPlaylist beats recoEpisode, which beats a front-page
      // position, else the station action. Example: fromPlaylist true with frontPagePosition 3
      // sends PLAY_FROM_PLAYLIST with position, not 3.
      if( fromPlaylist )
      {
        action = "PLAY_FROM_PLAYLIST";
        bundle.putLong( "feedId", feedId );
        bundle.putLong( "episodeId", episodeId );
        bundle.putInt( "position", position );
      }
      else if( recoEpisode )
      {
        action = "PLAY_RECO_PLAYLIST";
        bundle.putLong( "parentFeedId", playList.getParentFeedId( parentFeedId ) );
        bundle.putSerializable( "playList", playList );
        bundle.putBoolean( "parentFeedIncluded", parentFeedIncluded );
      }
      else if( frontPagePosition != -1 )
      {
        action = "PLAY_FRONT_PAGE_ITEMS";
        bundle.putLong( "feedId", feedId );
        bundle.putLong( "episodeId", episodeId );
        bundle.putInt( "position", frontPagePosition );
      }
      else
      {
        action = "PLAY_STATION";
        bundle.putLong( "stationId", stationId );
        bundle.putLong( "listId", listId );
        bundle.putLong( "feedId", feedId );
        bundle.putLong( "episodeId", episodeId );
        bundle.putInt( "position", position );
      }

      StitcherApp.sendLocalBroadcast( new Intent( action ).putExtras( bundle ) );
    }

    // When started for result, the activity always returns RESULT_OK with a "showInfo" intent and
    // finishes; only past episodes add the ids and auto-play flag to it.
    if( activity.isStartedForResult() )
    {
      final Intent intent = new Intent( "showInfo" );
      if( pastEpisode )
      {
        intent.putExtra( "feedId", feedId );
        intent.putExtra( "episodeId", episodeId );
        intent.putExtra( "position", position );
        intent.putExtra( "KEY_IS_AUTO_PLAY", true );
      }

      activity.setResult( Activity.RESULT_OK, intent );
      activity.finish();
    }
    else if( pastEpisode )
    {
      final Intent intent = new Intent( "showInfo" );
      intent.putExtra( "feedId", feedId );
      intent.putExtra( "episodeId", episodeId );
      intent.putExtra( "position", position );
      intent.putExtra( "KEY_IS_AUTO_PLAY", true );

      activity.setResult( Activity.RESULT_OK, intent );
      activity.finish();
    }
    else
    {
      // Otherwise the activity stays open and switches from the info view to the player.
      activity.setInfoVisible( false );
      activity.setPlayerVisible( true );
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    receiver.registerLocalReceiver();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    receiver.unregisterLocalReceiver();
  }
  
  public void refreshInfoPage2( final Bundle extras ) 
  {
    if( ApiConstants.debugLogging )
      StitcherLogger.d( TAG, "refreshInfoPage( extras = " + extras + " )" );
  
    // Null extras leave all earlier state and views untouched.
    if( extras == null )
    {
      return;
    }
  
    this.extras = extras;
    
    // Cleared so a feed from an earlier refresh is not attached to a different episode.
    feed = null;
    feedId = extras.getLong( "feedId", 0L );
    parentFeedId = extras.getLong( "parentFeedId", 0L );
    feedTitle = extras.getString( "feedTitle" );
    stationId = extras.getLong( "stationId", 0L );
    listId = extras.getLong( "listId", 0L );
    // Unlike the other longs this read has no explicit default, so Bundle returns 0 when the key
    // is absent.
    episodeId = extras.getLong( "episodeId" );
    playList = ( Playlist )extras.getSerializable( "playList" );
    position = extras.getInt( "position", 0 );
    frontPagePosition = extras.getInt( "frontPagePos", -1 );
    pastEpisode = extras.getBoolean( "pastEpisode" );
    recoEpisode = extras.getBoolean( "recoEpisode" );
    parentFeedIncluded = extras.getBoolean( "parentFeedIncluded" );
    fromPlaylist = extras.getBoolean( "fromPlaylist", false );
    fromFrontPage = extras.getBoolean( "KEY_FROM_FRONT_PAGE", false );
    // Reco-playlist mode needs both flags false and stationId equal to 13.
    isRecoPlaylist = !pastEpisode && !recoEpisode && stationId == 13L;
    wizardRecoPlaylist = extras.getBoolean( "wizardRecoPlaylist", false );
  
    // Only one lookup path runs, checked in this order; each one leaves episode null when nothing
    // matches.
    if( isRecoPlaylist )
    {
      final List< Episode > listenLaterEpisodes = dataManager.getListenLaterEpisodes2( true );
      // A miss gives a negative index, which leaves the episode null and pops the page below.
      position = Episode.indexOf( episodeId, listenLaterEpisodes );
      setEpisode( position < 0 ? null : listenLaterEpisodes.get( position ) );
    }
    else if( fromPlaylist )
    {
      // Fast path: the stored offset is tried first, and when the id there differs the whole
      // playlist is searched and position is updated to the match.
      final Episode e = dataManager.getEpisodeAtOffset( position );
      if( e.getId() == episodeId )
      {
        setEpisode( e );
      }
      else
      {
        final List< Episode > listenLaterEpisodes = dataManager.getPlaylist();
        position = Episode.indexOf( episodeId, listenLaterEpisodes );
        setEpisode( position < 0 ? null : listenLaterEpisodes.get( position ) );
      }
  
      // Recomputed here: true only when findEpisode also knows the episode, and it is passed on to
      // findFeedForEpisode.
      fromFrontPage = episode != null && dataManager.findEpisode( episode.getId() ) != null;
    }
    else if( frontPagePosition != -1 )
    {
      setEpisode( dataManager.findEpisode( episodeId ) );
      fromFrontPage = episode != null;
    }
    else if( recoEpisode )
    {
      // Shows the feed's latest episode rather than the one named by episodeId.
      feed = dataManager.getFeed( feedId );
      setEpisode( dataManager.getLatestEpisode( feed ) );
    }
    else
    {
      setEpisode( dataManager.getPlaylistItem( episodeId ) );
    }
  
    // Without an episode the page cannot render, so it is popped off the back stack.
    if( episode == null )
    {
      activity.getSupportFragmentManager().popBackStack();
      return;
    }
  
    if( feed == null )
    {
      feed = dataManager.findFeedForEpisode( episode.getId(), fromFrontPage, isRecoPlaylist );
    }
  
    // The feed, possibly null, is attached to the episode before the views read it.
    episode.setFeed( feed );
  
    if( feed == null )
    {
      // INVISIBLE keeps the button's layout space, so the header does not shift when there is no
      // feed.
      subscribeButton.setVisibility( View.INVISIBLE );
      feedImage.setImageUrl( null, imageLoader );
    }
    else
    {
      subscribeButton.setVisibility( View.VISIBLE );
      subscribeButton.setImageResource( feed.isFavorite() ? 2130838262
                                        : 2130838263 );
      feedImage.setImageUrl( feed.getThumbnailUrl(), imageLoader );
    }
  
    updateInfo();
  }

  public void toggleListenLater( final View view )
  {
    if( episode == null )
    {
      return;
    }

    if( ApiConstants.debugLogging )
    {
      StitcherLogger.d( TAG, "addOrRemoveEpisodeToListenLater()" );
    }

    // Only the stored state changes here; the button listener calls updateListenLaterView right
    // after.
    if( EpisodeActions.isInListenLater( episode ) )
    {
      EpisodeActions.removeFromListenLater( episode );
    }
    else
    {
      EpisodeActions.addToListenLater( episode );
    }
  }

  public void playOrPauseEpisode( final View view )
  {
    if( episode == null )
    {
      return;
    }

    if( ApiConstants.debugLogging )
    {
      StitcherLogger.d( TAG, "playOrPauseEpisode()" );
    }

    final Episode currentEpisode = PlaybackService.getCurrentEpisode();
    // Tapping the episode already loaded toggles play/pause by broadcast; any other episode goes
    // through playEpisode and its offline gate.
    if( currentEpisode != null && currentEpisode.getId() == episode.getId() )
    {
      StitcherApp.sendLocalBroadcast( new Intent( "PLAY_PAUSE_TOGGLE" ) );
    }
    else
    {
      playEpisode();
    }
  }


  @Override
  public void onActivityCreated( final Bundle savedInstanceState )
  {
    super.onActivityCreated( savedInstanceState );
    
    // Runs after onCreate, so the activity intent's extras replace any value restored there;
    // without an intent it becomes null and onResume falls back to the arguments.
    extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();

    subscribeButton.setOnClickListener( new View.OnClickListener()
    {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onClick( final View view )
      {
        toggleFavorite();
      }
    } );

    moreButton.setOnClickListener( new View.OnClickListener()
    {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onClick( final View view )
      {
        // The more-actions dialog gets the episode and the wifi-only setting and is shown on the
        // activity's fragment manager.
        MoreActionsFragment.newInstance( episode,
                                         preferences.isWifiOnly() ).show( getActivity().getSupportFragmentManager(), "moreActions" );
      }
    } );

    listenLaterButton.setOnClickListener( new View.OnClickListener()
    {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onClick( final View v )
      {
        // Refreshes the icon right after the toggle, since toggleListenLater does not touch views.
        toggleListenLater( v );
        updateListenLaterView();
      }
    } );
  }

  @Override
  public void onAttach( final Context context )
  {
    super.onAttach( context );

    // Resources, drawables and colors are cached once per attach for updateInfo.
    resources = getResources();
    noImageBackground = resources.getDrawable( 2130838314 );
    imageBackgroundColor = resources.getColor( 2131689516 );
    defaultTextColor = resources.getColor( 2131689515 );
    highlightTextColor = resources.getColor( 2131689843 );
    secondaryColor = resources.getColor( 2131689829 );
    accentColor = resources.getColor( 2131689750 );

    // Class.cast throws ClassCastException when the host activity is not an EpisodeInfoActivity,
    // so this fragment only works inside that activity.
    activity = ( EpisodeInfoActivity )EpisodeInfoActivity.class.cast( getActivity() );
    preferences = UserSessionPrefs.getInstance();
    connectionState = DeviceStatusMonitor.getInstance();
    dataManager = StitcherDatabase.getInstance();
    // Built on the shared request queue and image cache, and used by both NetworkImageViews.
    imageLoader = new ImageLoader( ImageCache.getRequestQueue(), ImageCache.getImageCache() );
  }

  @Override
  public void onClick( final View view )
  {
    // Same gate as playEpisode: unavailable episodes go to the migration screen when
    // connectionState.isOffline() holds.
    if( connectionState.isOffline() && !episodeAvailable )
    {
      activity.showMigrationFragment();
      return;
    }

    // Only the image frame and play-area ids start playback; other ids are ignored.
    switch( view.getId() )
    {
    case R.id.imageView2:
    case R.id.PlayAreaRelativeLayout:
      playEpisode();
      break;
    }
  }

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    if( ApiConstants.debugLogging )
    {
      StitcherLogger.d( TAG, "onCreate( savedInstanceState = " + savedInstanceState + " )" );
    }
    // Fields are restored before super.onCreate; on first creation the bundle is null.
    SaveInstanceState.InstanceStateHelper.restoreFields( EpisodeInfoFragment.class, this, savedInstanceState );
    super.onCreate( savedInstanceState );
  }

  @Override
  public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState )
  {
    // attachToRoot is false because the fragment manager adds the returned view to the container.
    final View view = inflater.inflate( 2130903138, container, false );
    episodeTitleView = ( TextView )view.findViewById( R.id.textView1 );
    episodeImage = ( NetworkImageView )view.findViewById( 2131821385 );

    playArea = view.findViewById( R.id.PlayAreaRelativeLayout );
    playArea.setOnClickListener( new View.OnClickListener()
    {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onClick( View view )
      {
        playEpisode();
      }
    } );

    downloadIcon = ( ImageView )view.findViewById( R.id.icon );

    descriptionView = ( TextView )view.findViewById( R.id.Description );
    // Six lines on a large screen, otherwise the count from preferences.
    descriptionView.setMaxLines( connectionState.isLargeOrXLargeScreen() ? 6 : preferences.getMaxLinesEpisodeTitle() );

    dateView = ( TextView )view.findViewById( R.id.DateTextView );

    subtitleView = ( TextView )TextView.class.cast( view.findViewById( R.id.subtitle1 ) );

    subtitleContainer = view.findViewById( R.id.subtitle2 );
    // The subtitle container opens the explanatory dialog built by subtitleClickListener.
    subtitleContainer.setOnClickListener( subtitleClickListener );

    dividerView = view.findViewById( R.id.subtitleDivider );
    detailsView = ( TextView )view.findViewById( R.id.StatusTextView );

    imageFrame = ( ImageView )view.findViewById( R.id.imageView2 );

    feedTitleView = ( TextView )view.findViewById( R.id.feedTitle );
    // Title and image share one listener, so both follow the same availability and favorite
    // checks.
    feedTitleView.setOnClickListener( infoClickListener );

    feedImage = ( NetworkImageView )view.findViewById( R.id.feedImage );
    feedImage.setOnClickListener( infoClickListener );

    subscribeButton = ( ImageButton )view.findViewById( R.id.subscriptionStatus );
    moreButton = ( ImageButton )view.findViewById( R.id.moreActionsButton );
    playStateIcon = ( ImageView )view.findViewById( R.id.playButton );
    listenLaterButton = ( ImageButton )view.findViewById( R.id.listenLaterButton );
    listenLaterIcon = ( ImageView )view.findViewById( R.id.listenLaterIcon );
    listenLaterContainer = ( FrameLayout )view.findViewById( R.id.listenLaterIconFrameLayout );

    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The page is rebuilt on every resume, which picks up playlist or playback changes made
    // elsewhere.
    refreshInfoPage2( extras == null ? getArguments() : extras );
  }


  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    // Annotated fields are written to the bundle before the superclass saves its own state.
    SaveInstanceState.InstanceStateHelper.saveFields( EpisodeInfoFragment.class, this, outState );
    super.onSaveInstanceState( outState );
  }
}
