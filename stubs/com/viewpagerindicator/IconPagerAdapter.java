// Stand-in for ViewPagerIndicator's com.viewpagerindicator.IconPagerAdapter: a pager adapter offering an icon per page.
package com.viewpagerindicator;

public interface IconPagerAdapter {
	int getIconResId(int index);

	int getCount();
}
