/*
 * The receiver keeps each broadcast's category and feed cards in order and shows the first one as
 * soon as any arrive. showCard switches the screen between a genre check list and a feed list.
 * next collects the checked genre ids into categoryIds, then either moves to the next card or asks
 * LoaderService to create favorites and finishes. Each feed list receives the ids as a long[] copy
 * taken when it is made, so genres checked later do not reach it.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.GenreAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.api.classes.WizardCardItem;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites wizard, which the launcher opens for a user that the startup checks mark
 * (favorites_wizard). It shows the wizard's cards (LoaderService LOAD_WIZARD_ACTION, WIZARD_LOADED) one
 * after the other: a category card is a check list of its genres (GenreAdapter) with Next, a feed card lists its
 * shows to follow, with a search for others (WizardFeedlistFragment, whose Done makes the picks of
 * the card and the searches favorites with the genres checked before and ends the wizard).
 */
public class FavoritesWizardActivity extends BaseActivity {

    /**
     * Cards are kept in broadcast order; a later broadcast appends, so cards can still arrive
     * after the wizard has started.
     */
    private final List<WizardCard> cards = new ArrayList<WizardCard>();
    /**
     * -1 means no card is shown yet. The receiver shows card 0 only while it is -1, so later
     * broadcasts don't reset the user's progress.
     */
    private int shown = -1;
    /**
     * Grows across all category cards. A genre checked on two cards is added twice.
     */
    private final List<Long> categoryIds = new ArrayList<Long>();
    private ListView categories;
    /** The show lists shown, the card's and the searches': a list's Done sends the picks of them all. */
    final List<WizardFeedlistFragment> feedLists = new ArrayList<WizardFeedlistFragment>();

    private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("WizardReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // Only category and feed cards carry something to pick.
            for (WizardCard card : (WizardCard[]) intent.getSerializableExtra("cards")) {
                if ("category".equals(card.getType()) || "feed".equals(card.getType())) {
                    cards.add(card);
                }
            }
            if (shown < 0 && !cards.isEmpty()) {
                showCard(0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_wizard);
        setTitle(R.string.wizard_title);
        categories = (ListView) findViewById(R.id.wizard_categories);
        // The ListView keeps each position's checked state, and next reads it back.
        categories.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // GenreAdapter draws a row's check from the list's checked positions
                ((GenreAdapter) categories.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.wizard_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        findViewById(R.id.wizard_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phrase is trimmed, and a blank search is ignored.
                String phrase = ((EditText) findViewById(R.id.wizard_search_text)).getText().toString().trim();
                if (phrase.length() > 0) {
                    // Search results get id 0L and the genre ids gathered so far, and they go on
                    // the back stack over the card's list.
                    showFeeds(WizardFeedlistFragment.newInstance(phrase, 0L, categoryIds()), true);
                }
            }
        });
        // Registered in onCreate rather than onResume, so cards that arrive while the screen is
        // paused are still kept; it is unregistered in onDestroy.
        receiver.registerLocalReceiver();
        StitcherApp.startServiceSafely(new Intent(this, LoaderService.class).setAction("LOAD_WIZARD_ACTION"));
    }

    @Override
    protected void onDestroy() {
        receiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    private void showCard(int index) {
        shown = index;
        WizardCard card = cards.get(index);
        // Any card that is not "feed" is treated as a category card; the receiver keeps only these
        // two types.
        boolean feeds = "feed".equals(card.getType());
        ((TextView) findViewById(R.id.wizard_card_title)).setText(card.getTitle());
        ((TextView) findViewById(R.id.wizard_card_subtitle)).setText(card.getSubtitle());
        categories.setVisibility(feeds ? View.GONE : View.VISIBLE);
        findViewById(R.id.wizard_next_button).setVisibility(feeds ? View.GONE : View.VISIBLE);
        findViewById(R.id.wizard_search_bar).setVisibility(feeds ? View.VISIBLE : View.GONE);
        findViewById(R.id.wizard_feeds).setVisibility(feeds ? View.VISIBLE : View.GONE);
        if (feeds) {
            ArrayList<Feed> shows = new ArrayList<Feed>();
            for (WizardCardItem item : card.getItems()) {
                Feed feed = new Feed();
                feed.setId(item.getId());
                feed.setName(item.getTitle());
                feed.setThumbnailUrl(item.getImageUrl());
                shows.add(feed);
            }
            // A card's own list replaces the previous one without a back stack entry.
            showFeeds(WizardFeedlistFragment.newInstance(shows, categoryIds()), false);
        } else {
            List<Genre> genres = new ArrayList<Genre>();
            for (WizardCardItem item : card.getItems()) {
                genres.add(new Genre(item.getId(), item.getTitle(), null));
            }
            // Clears the previous card's checks so they don't carry over to the same positions in
            // the new list.
            categories.clearChoices();
            categories.setAdapter(new GenreAdapter(this, genres));
        }
    }

    /** Keeps the genres checked on this card and shows the next card; after the last, they become favorites. */
    private void next() {
        // The checks must be read before showCard, which clears them.
        SparseBooleanArray checked = categories.getCheckedItemPositions();
        for (int i = 0; i < categories.getCount(); i++) {
            // Positions never touched read as false.
            if (checked.get(i)) {
                categoryIds.add(((Genre) categories.getItemAtPosition(i)).getId());
            }
        }
        // With 3 cards, shown 1 gives 2 < 3, so card 2 is shown; at shown 2, 3 < 3 fails, so
        // favorites are sent and the wizard ends. This runs only from category cards, because Next
        // is hidden on feed cards.
        if (shown + 1 < cards.size()) {
            showCard(shown + 1);
        } else {
            StitcherApp.startServiceSafely(new Intent(this, LoaderService.class).setAction("CREATE_FAVORITES_FROM_WIZARD_SELECTIONS")
                    .putExtra("categoryIds", categoryIds()));
            finish();
        }
    }

    private long[] categoryIds() {
        return WizardFeedlistFragment.ids(categoryIds);
    }

    /** A search's shows go over the card's, which come back with Back. */
    private void showFeeds(WizardFeedlistFragment fragment, boolean overCard) {
        // Every list shown stays here, including searches that were later popped off the back
        // stack.
        feedLists.add(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.wizard_feeds, fragment);
        if (overCard) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
