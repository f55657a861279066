/*
 * Shows the review dialog over a blank activity, applying the configured language on create and
 * restoring the app locale on destroy. While the activity lives, it keeps the shared custom
 * contact-us flow list itself and clears the holder.
 */
package com.helpshift.support;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.helpshift.support.flows.CustomContactUsFlowListHolder;
import com.helpshift.support.flows.Flow;
import com.helpshift.support.util.LocaleUtil;

import java.util.List;

public final class HSReview extends FragmentActivity {
    private List<Flow> flowList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new View(this);
        setContentView(v);
        LocaleUtil.changeLanguage(HSReview.this);
        flowList = CustomContactUsFlowListHolder.getFlowList();
        // The holder stays cleared until onDestroy writes the saved list back, even when that
        // saved list was null.
        CustomContactUsFlowListHolder.setFlowList(null);
        FragmentManager fm = getSupportFragmentManager();
        HSReviewFragment hsReviewFragment = new HSReviewFragment();
        hsReviewFragment.show(fm, "hs__review_dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomContactUsFlowListHolder.setFlowList(flowList);
        LocaleUtil.restoreApplicationLocale(HSReview.this);
    }

}
