/*
 * Shows a conversation's publish ID with a button that copies it to the clipboard and explains
 * itself in a tooltip on long press. Callers build the fragment through newInstance with a Bundle
 * keyed by the constants below, and onViewCreated reads the publish ID from it to fill the text
 * and wire the button. onStart and onStop register and unregister the fragment as visible, and
 * onStart also pushes a funnel event.
 */
package com.helpshift.support.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.HSFunnel;
import com.helpshift.support.util.Styles;
import com.helpshift.util.TextUtils;
import com.helpshift.views.HSTooltip;

public class ConversationInfoFragment extends MainFragment {
    public static final String BUNDLE_ARG_ISSUE_ID = "issue_id";
    public static final String BUNDLE_ARG_ISSUE_PUBLISH_ID = "issue_publish_id";

    /**
     * Arguments must be attached here, before the fragment is added, because onViewCreated reads
     * them through getArguments().
     */
    public static ConversationInfoFragment newInstance(Bundle args) {
        ConversationInfoFragment conversationInfoFragment = new ConversationInfoFragment();
        conversationInfoFragment.setArguments(args);
        return conversationInfoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__conversation_info, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is reapplied each time the fragment comes back to the
        // foreground.
        setToolbarTitle(getString(R.string.hs__conversation_info_header));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.addVisibleFragment();
        // A restart caused by a configuration change, such as a rotation, logs no event, so one
        // visit logs one event.
        if (!isChangingConfigurations())
            HSFunnel.pushEvent("ii");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the addVisibleFragment call made in onStart.
        removeVisibleFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getArguments().getString(BUNDLE_ARG_ISSUE_ID);
        final String issuePublishId = getArguments().getString(BUNDLE_ARG_ISSUE_PUBLISH_ID);
        TextView publishIdView = (TextView) view.findViewById(R.id.issue_publish_id);
        final ImageButton copyButton = (ImageButton) view.findViewById(R.id.issue_id_copy_btn);
        Styles.setAccentColor(getContext(), copyButton.getDrawable());
        // A null or empty ID leaves the text view with its layout's default text.
        if (!TextUtils.isEmpty(issuePublishId)) {
            publishIdView.setText(getString(R.string.hs__conversation_info_id_format, issuePublishId));
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(issuePublishId);
            }
        });

        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new HSTooltip(copyButton, getString(R.string.hs__copy_to_clipboard_tooltip)).show();
                // Returning true consumes the long press, so the click listener does not also fire
                // and copy.
                return true;
            }
        });
    }
}
