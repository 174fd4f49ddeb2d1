// Stand-in for SwipeMenuListView's cn.swu.swipemenulistview.SwipeMenuCreator: fills the menu of each new row.
package cn.swu.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
