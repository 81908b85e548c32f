package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.my.esheeq.R;

public class NewsFragment extends Fragment {
    public TabLayout tabLayout;
    public ViewPager2 viewPager;

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle bundle) {
        NewsPagerAdapter newsPagerAdapter = new NewsPagerAdapter(this);
        this.viewPager.setAdapter(newsPagerAdapter);
        // Keeps one page alive on each side, so with only two pages both stay built.
        this.viewPager.setOffscreenPageLimit(1);
        TabLayout layout = this.tabLayout;
        ViewPager2 pager = this.viewPager;
        // The mediator may be attached only once, and only after the pager has an adapter. That is
        // why setAdapter must run above. Otherwise attach() throws an IllegalStateException.
        // Tab 0 is titled as the channel page and tab 1 as the group page.
        new TabLayoutMediator(layout, pager, (tab, position) ->
                tab.setText(position == 0 ? R.string.news_tab_channel : R.string.news_tab_group)).attach();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_news, viewGroup, false);
        this.tabLayout = root.findViewById(R.id.tabLayout);
        this.viewPager = root.findViewById(R.id.viewPager);
        return root;
    }
}
