// Stand-in for android-wheel's kankan.wheel.widget.adapters.WheelViewAdapter: the items a WheelView shows.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
