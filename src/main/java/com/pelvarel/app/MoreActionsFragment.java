/*
 * Builds a list dialog from the episode's state at the moment it opens. onCreateDialog collects
 * string resource ids in a fixed order (listen later, download, share) and shows their text as the
 * items. The click handler maps the tapped index back to the same id, and run turns that id into
 * an EpisodeActions call or a share chooser. newInstance sets the episode field; when the fragment
 * is recreated without it, the episode is reloaded from the playlist by the id kept in the
 * arguments.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.utils.EpisodeActions;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode page's "more" choices: listen later, download (on Wi-Fi only when the user set so)
 * and share, each offered in the direction that applies to the episode now.
 */
public class MoreActionsFragment extends DialogFragment {

    /**
     * Null after the system recreates the fragment, because only the arguments bundle is restored;
     * onCreateDialog then looks the episode up again.
     */
    private Episode episode;

    public static MoreActionsFragment newInstance(Episode episode, boolean wifiOnly) {
        MoreActionsFragment fragment = new MoreActionsFragment();
        Bundle arguments = new Bundle();
        // A null episode is stored as id 0.
        arguments.putLong("episodeId", episode == null ? 0L : episode.getId());
        arguments.putBoolean("wifiOnly", wifiOnly);
        fragment.setArguments(arguments);
        fragment.episode = episode;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (episode == null)
            episode = StitcherDatabase.getInstance().getPlaylistItem(getArguments().getLong("episodeId"));
        // Each entry is a string resource id that serves both as the item's label and as the key
        // run dispatches on. With no episode the list stays empty, so the dialog has no items and
        // no title.
        final List<Integer> actions = new ArrayList<Integer>();
        if (episode != null) {
            actions.add(EpisodeActions.isInListenLater(episode) ? R.string.more_remove_listen_later : R.string.more_listen_later);
            // Example: an episode in listen later, not queued, with wifiOnly set and sharing
            // allowed gives remove listen later, download on Wi-Fi, share.
            actions.add(EpisodeActions.isDownloadQueued(episode) ? R.string.more_cancel_download
                    : getArguments().getBoolean("wifiOnly") ? R.string.more_download_wifi : R.string.more_download);
            if (!episode.isShareBlocked())
                actions.add(R.string.more_share);
        }
        CharSequence[] labels = new CharSequence[actions.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = getString(actions.get(i));
        return new AlertDialog.Builder(getActivity()).setTitle(episode == null ? null : episode.getTitle())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the labels were built from, so a label and
                        // its action always match.
                        run(actions.get(which));
                    }
                }).create();
    }

    /**
     * Both download labels, the plain one and the Wi-Fi one, fall to the final branch and queue
     * the download alike; the Wi-Fi choice changes only the text shown.
     */
    private void run(int action) {
        if (action == R.string.more_listen_later)
            EpisodeActions.addToListenLater(episode);
        else if (action == R.string.more_remove_listen_later)
            EpisodeActions.removeFromListenLater(episode);
        else if (action == R.string.more_cancel_download)
            EpisodeActions.cancelDownload(episode);
        else if (action == R.string.more_share)
            startActivity(Intent.createChooser(UserSessionPrefs.getInstance().createEpisodeShareIntent(episode.getId(), episode.getTitle()),
                    getString(R.string.more_share)));
        else
            EpisodeActions.queueDownload(episode);
    }
}
