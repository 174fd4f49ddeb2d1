// Stand-in for android-wheel's kankan.wheel.widget.OnWheelScrollListener: told when a drag/fling of the wheel starts and when it has settled.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
