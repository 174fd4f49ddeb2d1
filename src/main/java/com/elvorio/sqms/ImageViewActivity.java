/*
 * A full-screen image viewer with two modes set by the "call_type" extra. Normal mode pages
 * through a list of images and shows a dot navigator for the current position. Portrait mode shows
 * a single image URL and closes on a tap anywhere. onCreate reads the extras, sets up the
 * navigator and builds the list before updateBanner attaches the adapter and selection listeners.
 * When the screen configuration changes, the adapter re-measures the window and redraws.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.selrivo.GalleryNavigator;
import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;

public class ImageViewActivity extends  MyBaseActivity implements View.OnClickListener {

    /**
     * The two call_type modes. IMAGE_NORMAL is also the default when the extra is missing.
     */
    public static final int	 IMAGE_NORMAL		= 1;
    public static final int	 IMAGE_PORTRAIT_LARGE		= 2;
	public static final String TAG = "ImageViewActivity";
    //views
	ScalableGallery gallery = null;
    /**
     * The number of images the gallery shows: the list size in normal mode, or 1 in portrait mode.
     */
    int totalCount = 0;      
    /**
     * The selected index. It comes from the "current" extra in normal mode, stays 0 in portrait
     * mode, and is updated as the user swipes.
     */
    int current;
    public int call_type;
    
	ArrayList<String> arrayImage = new ArrayList<String>();
	
	TextView textIndex;
    
    LinearLayout topLayout;
    
    String image_url = "";
	GalleryNavigator	navi;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_view);
        
        Intent it = getIntent();
        call_type = it.getIntExtra("call_type", IMAGE_NORMAL);
        if (call_type == IMAGE_NORMAL) {
            ArrayList<String> array = it.getStringArrayListExtra("image_list");
            // Normal mode expects an "image_list" extra. addAll on a null list would throw.
            arrayImage.addAll(array);
            current = it.getIntExtra("current", 0);
        } else {
            image_url = it.getStringExtra("image_url");
        }
		   
        textIndex = (TextView)findViewById(R.id.textIndex);
                
        topLayout = (LinearLayout)findViewById(R.id.topLayout);
        topLayout.setVisibility(View.GONE);
        
        gallery = (ScalableGallery)findViewById(R.id.gallery);
        // Gives the gallery a reference back to this activity.
        gallery.parentActivity = this;
        
        navi = (GalleryNavigator) findViewById(R.id.navi);
		// The navigator is hidden in portrait mode and for a single image, so dots appear only for
		// two or more images. For example, three images give three dots spaced 7 dp apart with a 3
		// dp radius.
		if (call_type == IMAGE_PORTRAIT_LARGE) {
			navi.setVisibility(View.GONE);
			findViewById(R.id.secBody).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if (arrayImage.size() == 1){
			navi.setVisibility(View.GONE);
		}
		else {
			navi.setVisibility(View.VISIBLE);
			navi.setSize(arrayImage.size());
			navi.setSPACING(MyUtil.convertDipToPixels(mContext, 7.0f));
			navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 3.0f));
		}
        
        // build the image list
        if (call_type == IMAGE_NORMAL) {
            // With an empty list the activity closes and returns at once, so no adapter is ever
            // attached.
            if (arrayImage.size() == 0) {
                finish();
                return;
            }
            totalCount = arrayImage.size();

        } else {
            // The single portrait URL is wrapped in the same list, so the adapter handles both
            // modes alike.
            arrayImage.add(image_url);
            totalCount = 1;
        }
        
        if( totalCount == 0  ) {
            finish();
        } else {
            // The adapter must be set before setSelection, because selecting an index needs items
            // to select from.
            updateBanner();
            gallery.setSelection(current);
        }
        
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	
    private ScalableGalleryItemAdapter	mAdapter;
    private void updateBanner() {
        // parentActivity is static on the adapter class, so it always points at the most recently
        // opened viewer.
        ScalableGalleryItemAdapter.parentActivity = this;
		if (call_type == IMAGE_NORMAL) {
			// The mode string chosen here tells the adapter how to display the images. It is the
			// only difference between the two branches.
			mAdapter = new ScalableGalleryItemAdapter(this, "normal", arrayImage);
		} else {
			mAdapter = new ScalableGalleryItemAdapter(this, "portrait", arrayImage);
		}
		gallery.setAdapter(mAdapter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            
            }
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                    long id) {
                // Keeps the stored index and the navigator dots in step with the page the user
                // swipes to. invalidate() forces the dots to redraw.
                current = pos;

				navi.setPosition(current);
				navi.invalidate();

            }
        });
        
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any image closes the viewer.
                finish();
            }
        });
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mAdapter is null if onCreate finished early. Otherwise the adapter re-reads the window
        // size and redraws so images fit the new orientation.
        if (mAdapter != null) {
            mAdapter.getWindowSize(this);
            mAdapter.notifyDataSetChanged();
        }
    }
    
}
