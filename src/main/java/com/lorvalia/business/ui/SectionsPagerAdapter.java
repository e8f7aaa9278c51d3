/*
 * Supplies a single tab page: a MainFragment created once in the constructor and titled with the
 * computers string. getItem and getPageTitle read the same entry list, and getCount always reports
 * one page, so only position 0 is requested.
 */
package com.lorvalia.business.ui;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    private List<TabEntry> tabEntries = new ArrayList<>();
    /**
     * Held weakly so the adapter does not keep the context alive.
     */
    private WeakReference<Context> contextRef;

    SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        tabEntries.add(new TabEntry(context.getString(R.string.main_tab_computers), new MainFragment()));

        contextRef = new WeakReference<>(context);
    }

    @Override
    public int getCount() {
        if(contextRef != null) {
            Preferences.isEnableCloudServiceMfa(contextRef.get());
        }

        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        return tabEntries.get(position).fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return tabEntries.get(position).tag;
    }
}
