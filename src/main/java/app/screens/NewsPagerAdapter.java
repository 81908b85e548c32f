package app.screens;

public final class NewsPagerAdapter extends androidx.viewpager2.adapter.e {
    @Override
    public final int a() {
        // Always 2, whatever the fragment holds.
        return 2;
    }

    public NewsPagerAdapter(NewsFragment newsFragment) {
        super(newsFragment);
    }
}
