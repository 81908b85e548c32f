package app.screens;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public final class NewsPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
    @Override
    public final int getItemCount() {
        // Always 2, whatever the fragment holds.
        return 2;
    }

    public NewsPagerAdapter(NewsFragment newsFragment) {
        super(newsFragment);
    }

    // Position 0 is the channel page and 1 the group page; the page type is the position.
    @Override
    public final Fragment createFragment(int position) {
        WebPageFragment webPageFragment = new WebPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("pageType", position);
        webPageFragment.setArguments(arguments);
        return webPageFragment;
    }
}
