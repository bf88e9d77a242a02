/*
 * Serves a fixed set of pre-built views as pages. instantiateItem adds the view at a position to
 * the container and returns that view as the page's key. Because the key is the view itself,
 * isViewFromObject is an identity check and destroyItem only detaches the view. count must not
 * exceed the length of views or titles, or instantiateItem and getPageTitle go out of bounds.
 */
package renvania.musicplayer.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages made of ready views, with the titles that a TabLayout shows for them.
 */
public class ViewPagerAdapter extends PagerAdapter {

    int count;
    String[] titles;
    View[] views;

    public ViewPagerAdapter(int count, String[] titles, View[] views) {
        this.count = count;
        this.titles = titles;
        this.views = views;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views[position]);
        return views[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
