/*
 * Shows a one-field text entry screen whose layout depends on a page type passed in the launching
 * Intent, and hands the trimmed text back to the caller as an activity result. onCreate reads the
 * page type and three string extras, then initView fits the views to the page type and prefills
 * the field. Tapping loOption runs checkValue and, if it passes, returnResult, while btnBack
 * closes the screen with no result set. Which edit field holds the text depends only on whether
 * the page type is PAGE_TYPE_LABEL_CONTENT, and initView, checkValue and returnResult must all
 * make that same choice.
 */
package com.elvorio.sqms.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;

import org.selrivo.MyUtil;

public class InputTextActivity extends MyBaseActivity2
{
	
	/********************************************************************************************/
	public static final int PAGE_TYPE_TEXT = 0;
	/**
	 * With PAGE_TYPE_TEXT above, these are the values read from the IT_KEY_PAGE_TYPE extra;
	 * PAGE_TYPE_LABEL_CONTENT alone routes the text through etCont1, and the other three use
	 * etCont.
	 */
	public static final int PAGE_TYPE_LABEL_TEXT = 1;
	public static final int PAGE_TYPE_CONTENT = 2;
	public static final int PAGE_TYPE_LABEL_CONTENT = 3;
	/********************************************************************************************/
	private int m_nPageType = PAGE_TYPE_TEXT;
	/**
	 * Title, label and prefill text come from IT_KEY_1, IT_KEY_2 and IT_KEY_3; getStringExtra
	 * replaces these empty defaults with null when an extra is absent.
	 */
	private String m_strTitle = "";
	private String m_strLabel = "";
	private String m_strContent = "";
	/********************************************************************************************/
	private TextView tvLabel;
	/**
	 * etCont serves every page type except PAGE_TYPE_LABEL_CONTENT, which hides it and uses
	 * etCont1 instead.
	 */
	private EditText etCont;
	private EditText etCont1;
	/********************************************************************************************/
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_input_text); 
		m_nPageType = getIntent().getIntExtra("IT_KEY_PAGE_TYPE", PAGE_TYPE_TEXT);
		m_strTitle = getIntent().getStringExtra("IT_KEY_1");
		m_strLabel = getIntent().getStringExtra("IT_KEY_2");
		m_strContent = getIntent().getStringExtra("IT_KEY_3");
		// A missing title ends the activity before initView runs, so no view is bound and the
		// caller gets the default canceled result.
		if (m_strTitle == null)
		{
			finish();
		}
		else
		{
			initView();
		}
	}
	/********************************************************************************************/
	void initView()
	{
		((TextView)findViewById(R.id.tvTitle)).setText(m_strTitle);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		tvLabel = (TextView)findViewById(R.id.tvLabel);
		etCont = (EditText)findViewById(R.id.etCont);
		// Both fields get the same hint, the label_qingshuru string followed by the title, which
		// is also the toast text in checkValue.
		etCont.setHint(getString(R.string.label_qingshuru) + m_strTitle);
		etCont1 = (EditText)findViewById(R.id.etCont1);
		etCont1.setHint(getString(R.string.label_qingshuru) + m_strTitle);
		// An unknown page type matches no branch, leaving the label and fields as the layout
		// defines them.
		if (m_nPageType == PAGE_TYPE_TEXT)
		{
			tvLabel.setVisibility(View.GONE);
			etCont.setGravity(Gravity.LEFT);
		}
		else if (m_nPageType == PAGE_TYPE_LABEL_TEXT)
		{
			tvLabel.setText(m_strLabel);
			etCont.setGravity(Gravity.RIGHT);
		}
		else if (m_nPageType == PAGE_TYPE_CONTENT)
		{
			tvLabel.setVisibility(View.GONE);
			// The cast requires etCont's parent to be a LinearLayout; the height becomes 150 dp
			// converted to pixels for this screen's density, with 10 dp of top and bottom padding.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)etCont.getLayoutParams();
			param.height = MyUtil.convertDipToPixels(this, 150);
			etCont.setLayoutParams(param);
			etCont.setGravity(Gravity.LEFT);
			etCont.setPadding(0, MyUtil.convertDipToPixels(this, 10), 0, MyUtil.convertDipToPixels(this, 10));
		}
		else if (m_nPageType == PAGE_TYPE_LABEL_CONTENT)
		{
			tvLabel.setText(m_strLabel);
			etCont.setVisibility(View.GONE);
			// etCont is hidden and liContent1 shown; from here on the text is read from etCont1.
			findViewById(R.id.liContent1).setVisibility(View.VISIBLE);
		}
		// A null IT_KEY_3 extra leaves the field empty, so only the hint shows.
		if (m_strContent != null)
		{
			if (m_nPageType != PAGE_TYPE_LABEL_CONTENT)
			{
				etCont.setText(m_strContent);
			}
			else
			{
				etCont1.setText(m_strContent);
			}
		}
	}
	/********************************************************************************************/
	private boolean checkValue()
	{
		boolean ret = true;
		String strContent;
		if (m_nPageType != PAGE_TYPE_LABEL_CONTENT)
		{
			strContent = etCont.getText().toString().trim();
		}
		else
		{
			strContent = etCont1.getText().toString().trim();
		}
		// Trimming first means input of only spaces, for example "   ", has length 0 and is
		// rejected with a toast.
		if (strContent.length() < 1)
		{
			shortToast(mContext, getString(R.string.label_qingshuru) + m_strTitle);
			ret = false;
		}
		return ret;
	}
	/********************************************************************************************/
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Back finishes without setResult, so the caller sees a canceled result and no text.
			case R.id.btnBack:
				finish();
				break;
			// returnResult runs only after checkValue accepts the text, so the returned value is
			// never empty after trimming.
			case R.id.loOption:
				if (checkValue())
				{
					returnResult();
				}
				break;
		}
	}
	/********************************************************************************************/
	private void returnResult()
	{
		Intent it = new Intent();
		String strContent;
		if (m_nPageType != PAGE_TYPE_LABEL_CONTENT)
		{
			strContent = etCont.getText().toString().trim();
		}
		else
		{
			strContent = etCont1.getText().toString().trim();
		}
		// The text is trimmed again the same way checkValue tested it and goes back under IT_KEY_1
		// with RESULT_OK.
		it.putExtra("IT_KEY_1", strContent);
		setResult(Activity.RESULT_OK, it);
		finish();
	}
}
