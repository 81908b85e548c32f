package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.v_2;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.my.esheeq.R;

import i1.y_2;

import java.util.ArrayList;

public class NewsFragment extends v_2 {
    public TabLayout tabLayout;
    public ViewPager2 viewPager;

    @Override // androidx.fragment.app.v_2
    public final void G() {
        NewsPagerAdapter newsPagerAdapter = new NewsPagerAdapter(this);
        this.viewPager.setAdapter(newsPagerAdapter);
        // Keeps one page alive on each side, so with only two pages both stay built.
        this.viewPager.setOffscreenPageLimit(1);
        TabLayout layout = this.tabLayout;
        ViewPager2 pager = this.viewPager;
        androidx.room.k_2 mediator = new androidx.room.k_2(layout, pager, new m4.i_2(11));
        // The mediator may be attached only once, and only after the pager has an adapter. That is
        // why setAdapter must run above. Otherwise one of the two messages below goes to m4.i_2.l.
        if (!mediator.a) {
            mediator.d = pager.getAdapter();
            if (mediator.d != null) {
                mediator.a = true;
                c4.j_2 pageCallback = new c4.j_2(layout);
                ((ArrayList) pager.f.b).add(pageCallback);
                c4.k_2 tabListener = new c4.k_2(pager);
                ArrayList listeners = layout.N;
                // The contains check stops a repeated attach from adding an equal tab listener
                // twice.
                if (!listeners.contains(tabListener)) {
                    listeners.add(tabListener);
                }
                androidx.viewpager2.adapter.c_2 observer = new androidx.viewpager2.adapter.c_2(1, mediator);
                ((y_2) mediator.d).a.registerObserver(observer);
                mediator.b();
                layout.h(pager.getCurrentItem(), 0.0f, true, true, true);
                return;
            }
            m4.i_2.l("TabLayoutMediator attached before ViewPager2 has an adapter");
            return;
        }
        m4.i_2.l("TabLayoutMediator is already attached");
    }

    @Override
    public final View w(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.fragment_news, viewGroup, false);
        this.tabLayout = (TabLayout) inflate.findViewById(R.id.tabLayout);
        this.viewPager = (ViewPager2) inflate.findViewById(R.id.viewPager);
        return inflate;
    }
}
