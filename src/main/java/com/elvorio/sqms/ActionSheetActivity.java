/*
 * Builds one centered row per ActionItem at run time inside the llActionSheetItems container. Each
 * row is tagged with its own item, so the single onClick handler can tell an item tap apart from a
 * tap on the root or on Cancel, which carry no tag. The rows are added in list order, so the
 * caller's list order is the order on screen.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.sqms.items.ActionItem;

import java.util.ArrayList;

/**
 * Bottom sheet listing the ActionItems of extra "actionList"; a tap returns RESULT_OK with the
 * item id as "selected", Cancel or a tap outside returns RESULT_CANCELED. Type 2 (a lone item) is drawn red.
 */
public class ActionSheetActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_action_sheet);

		findViewById(R.id.llActionSheetRoot).setOnClickListener(this);
		findViewById(R.id.tvActionSheetCancel).setOnClickListener(this);

		LinearLayout llItems = (LinearLayout) findViewById(R.id.llActionSheetItems);
		// With no extra the sheet shows only Cancel, and every tap ends with RESULT_CANCELED.
		ArrayList<ActionItem> actionList = getIntent().getParcelableArrayListExtra("actionList");
		if (actionList == null)
			return;
		int height = getResources().getDimensionPixelSize(R.dimen.row_height);
		for (int i = 0; i < actionList.size(); i++)
		{
			ActionItem item = actionList.get(i);
			TextView tv = new TextView(this);
			tv.setText(item.title);
			tv.setTextSize(17);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(item.type == 2 ? 0xFFE53935 : getResources().getColor(R.color.black3));
			tv.setBackgroundResource(R.drawable.row_bg);
			tv.setTag(item);
			tv.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			// Rows after the first get a 1-pixel top gap; with three items the margins are 0, 1,
			// 1.
			lp.topMargin = i > 0 ? 1 : 0;
			llItems.addView(tv, lp);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the generated rows have an ActionItem tag, so the root and Cancel always take the
		// canceled branch.
		if (v.getTag() instanceof ActionItem)
		{
			Intent it = new Intent();
			it.putExtra("selected", ((ActionItem) v.getTag()).id);
			setResult(RESULT_OK, it);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
