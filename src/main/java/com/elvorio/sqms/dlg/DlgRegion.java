/*
 * Shows a three-wheel picker for a province, a city and a district, each level read from a local
 * table through DBUtil.readChengShiList as the list of entries whose parent is a given code. The
 * shared areaCode field carries that parent code down the chain. updateProvinceDatas loads the top
 * level and calls updateCities, which in turn calls updateAreas. Each of them leaves areaCode at
 * its first entry's areaIdx for the next level, and scrolling a wheel restarts the chain from the
 * entry picked. On OK the picked names and ids are copied into public fields and isOK is set, so
 * the caller reads them after dismissal.
 */
package com.elvorio.sqms.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.elvorio.sqms.R;
import com.elvorio.sqms.items.ChengshiInfo;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class DlgRegion extends Dialog implements
View.OnClickListener, OnWheelChangedListener {
	
	/**
	 * Province entries in wheel order; index i here is item i of mViewProvince, which the OK
	 * handler and the scroll listener rely on.
	 */
	private ArrayList<ChengshiInfo> mProvinceDatas;
	
	private ArrayList<ChengshiInfo> mCitisDatas;
	
	private ArrayList<ChengshiInfo> mDistrictDatas;
	
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private Context context;
	
	/**
	 * Parent code for the next list to load; each update method and scroll listener sets it before
	 * the following level is read, so loads must run province, then city, then district.
	 */
	private String areaCode = "";
	
	/**
	 * Read by the caller after dismissal; only the OK button sets it true.
	 */
	public boolean isOK = false;
	
	/**
	 * These keep their previous values when a wheel's list is null or its index is out of range,
	 * so an empty level stays "" on first use.
	 */
	public String mProvinceId = "";
	public String mProvinceName = "";
	public String mCityId = "";
	public String mCityName = "";
	public String mDistrictId = "";
	public String mDistrictName = "";

	
	public DlgRegion(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		setContentView(R.layout.dlg_region);
		
		initViews();
		
		updateProvinceDatas();
	}
	
	/**
	 * Must run before updateProvinceDatas, which sets adapters on the wheels looked up here.
	 */
	private void initViews() {
		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
		// Stretches the frame to the screen width held on the application object, which must be a
		// MyGlobal or the cast fails.
		param.width = ((MyGlobal) context.getApplicationContext()).SCR_WIDTH;
		liFrame.setLayoutParams(param);

		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewProvince.setCyclic(false);
		mViewProvince.setVisibleItems(5);
		mViewProvince.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}

			// Reloads the lower wheels only once scrolling stops, not on every step; e.g. stopping
			// on index 2 sets areaCode to that province's areaIdx, updateCities loads its cities
			// and moves areaCode to the first city, and updateAreas then loads that city's
			// districts.
			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (wheel.getCurrentItem() < 0){
					return;
				}

				if (mProvinceDatas != null && mProvinceDatas.size() > wheel.getCurrentItem())
				{
					areaCode = mProvinceDatas.get(wheel.getCurrentItem()).areaIdx;
					updateCities();
				}
				
			}

		});
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewCity.setCyclic(false);
		mViewCity.setVisibleItems(5);
		mViewCity.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				
				if (wheel.getCurrentItem() < 0){
					return;
				}
				
				if (mCitisDatas != null && mCitisDatas.size() > wheel.getCurrentItem())
				{
					areaCode = mCitisDatas.get(wheel.getCurrentItem()).areaIdx;
					updateAreas();
				}
				
			}
		});

		mViewDistrict = (WheelView) findViewById(R.id.id_district);
		mViewDistrict.setCyclic(false);
		mViewDistrict.setVisibleItems(5);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each wheel is bounds-checked on its own, so a blank city or district wheel
				// leaves just that name and id pair unchanged.
				int id = mViewProvince.getCurrentItem();
				if (mProvinceDatas != null && mProvinceDatas.size() > id && id >= 0)
				{
					mProvinceName = mProvinceDatas.get(id).areaName;
					mProvinceId = mProvinceDatas.get(id).areaIdx;
				}
				id = mViewCity.getCurrentItem();
				if (mCitisDatas != null && mCitisDatas.size() > id && id >= 0)
				{
					mCityName = mCitisDatas.get(id).areaName;
					mCityId = mCitisDatas.get(id).areaIdx;
				}
				
				id = mViewDistrict.getCurrentItem();
				if (mDistrictDatas != null && mDistrictDatas.size() > id && id >= 0)
				{
					mDistrictName = mDistrictDatas.get(id).areaName;
					mDistrictId = mDistrictDatas.get(id).areaIdx;
				}
				
				isOK = true;
				dismiss();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOK = false;
				dismiss();
			}
		});
	}
	
	private void updateProvinceDatas() {
		try {

			// "0" is the parent code of the top-level entries.
			areaCode = "0";
			if (mProvinceDatas == null)
				mProvinceDatas = new ArrayList<ChengshiInfo>();
			else
				mProvinceDatas.clear();
			
			mProvinceDatas = DBUtil.readChengShiList(context, areaCode);
			
			if (mProvinceDatas != null && mProvinceDatas.size() > 0) {

				String[] mProvinceDataNames = new String[mProvinceDatas.size()];
				for (int i = 0; i < mProvinceDatas.size(); i++) {
					// Seeds the city load with the first province, which is the wheel's initial
					// item.
					if (i == 0)
						areaCode = mProvinceDatas.get(i).areaIdx;
					mProvinceDataNames[i] = mProvinceDatas.get(i).areaName;
				}
				
				mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(context, mProvinceDataNames));

			} else {
				areaCode = "0";
				mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(context, new String[1]));
			}
			

		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Runs even after an exception, so the lower wheels are always rebuilt from whatever
		// areaCode holds.
		updateCities();
	}
	
	private void updateCities() {

		try {
			if (mCitisDatas == null)
				mCitisDatas = new ArrayList<ChengshiInfo>();
			else
				mCitisDatas.clear();
			
			mCitisDatas = DBUtil.readChengShiList(context, areaCode);
			
			// The check reads areaCode before the loop changes it, so a parent code that parses to
			// zero or less shows no cities even when rows come back.
			if (mCitisDatas != null && mCitisDatas.size() > 0 && MyUtil.getIntFromString(areaCode) > 0) {
				
				String[] mCitisDataNames = new String[mCitisDatas.size()];
				for (int i = 0; i < mCitisDatas.size(); i++) {
					if (i == 0)
						areaCode = mCitisDatas.get(i).areaIdx;
					mCitisDataNames[i] = mCitisDatas.get(i).areaName;
				}

				mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(context, mCitisDataNames));
				mViewCity.setCurrentItem(0);
				
			} else {
				// Resetting to "0" also sends updateAreas into its blank branch, clearing the
				// district wheel.
				areaCode = "0";
				
				String[] ss = new String[1];
				ss[0] = "";
				
				mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(context, ss));
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		updateAreas();
	}
	
	private void updateAreas() {

		try {

			if (mDistrictDatas == null)
				mDistrictDatas = new ArrayList<ChengshiInfo>();
			else
				mDistrictDatas.clear();
			
			mDistrictDatas = DBUtil.readChengShiList(context, areaCode);
			
			if (mDistrictDatas != null && mDistrictDatas.size() > 0 && MyUtil.getIntFromString(areaCode) > 0) {
				
				String[] mDistrictDataNames = new String[mDistrictDatas.size()];
				for (int i = 0; i < mDistrictDatas.size(); i++) {
					if (i == 0)
						areaCode = mDistrictDatas.get(i).areaIdx;
					mDistrictDataNames[i] = mDistrictDatas.get(i).areaName;
				}
				
				mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(context, mDistrictDataNames));
			} else {
				areaCode = "0";
				
				String[] ss = new String[1];
				ss[0] = "";
				
				// An empty list makes the OK handler skip the district, keeping mDistrictId and
				// mDistrictName as they were.
				mDistrictDatas = new ArrayList<ChengshiInfo>();
				mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(context, ss));
			}
			

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes without touching isOK, so a back-key exit reads as whatever isOK held before.
		dismiss();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		
	}

	@Override
	public void onClick(View view) {
	}

}
