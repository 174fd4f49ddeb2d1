// Stand-in for android-wheel's kankan.wheel.widget.adapters.ArrayWheelAdapter: wheel items from an array (a null item shows as empty).
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		Object item = index >= 0 && index < getItemsCount() ? mItems[index] : null;
		return item == null ? "" : item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
