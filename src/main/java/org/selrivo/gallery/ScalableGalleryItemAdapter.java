/*
 * Shows a gallery of remote images, one full-screen zoomable view per string URL in the list,
 * loaded through the hosting UIBaseActivity's image loader. For kind "normal", getView checks the
 * disc cache for the large version of the URL. On a hit it shows that image directly. On a miss it
 * shows the small URL first, then fetches the large one in the background when the network policy
 * allows. Other kinds stretch the image to fill until it loads. In every path a completion
 * listener gives the ScalableImageView the bitmap's real size and calls initView, so zooming works
 * from true dimensions.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elvorio.sqms.R;
import com.elvorio.sqms.UIBaseActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;

public class ScalableGalleryItemAdapter extends BaseAdapter {

    private Context 			    mContext;
    private ArrayList<?> 			arrListItem = null;
    /**
     * Must be assigned before either constructor runs, because both pass it to getWindowSize,
     * which dereferences it; it is shared by every adapter instance.
     */
    public static Activity          parentActivity  = null;
    /**
     * Display size in pixels, read once at construction and copied into each bound view as both
     * its container size and its provisional image size.
     */
    public int                      parentWidth, parentHeight;
    /**
     * "normal" selects the cached large/small path in getView; any other value selects the
     * stretch-to-fill path.
     */
    String kind = "";
    /**
     * Overwritten on every getView call, so it only holds the URL of the most recently bound
     * position.
     */
    String url = "";

    LayoutInflater vi;

    /**
     * Caches child lookups per inflated row through setTag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        RelativeLayout secMain;
        ScalableImageView scalableIv;
        ProgressBar progressBar;
        ImageView ivSmallView;
    }



    /**
     * The context must be a UIBaseActivity, since getView casts it to reach imageLoader,
     * optionsNone and showImageByLoader.
     */
    public ScalableGalleryItemAdapter(Context c, String kind, ArrayList<?> arrItem) {
        mContext     = c;
        arrListItem = arrItem;
        this.kind = kind;
        vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        getWindowSize(parentActivity);
    }

    /**
     * Same as the three-argument constructor with kind fixed to "normal".
     */
    public ScalableGalleryItemAdapter(Context c, ArrayList<?> arrItem) {
        mContext     = c;
        arrListItem = arrItem;
        kind = "normal";
        vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        getWindowSize(parentActivity);
    }

    public int getCount() {
        return arrListItem.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * The position doubles as the id, so ids are only unique within the current list.
     */
    public long getItemId(int position) {
        return (long)position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        // A fresh row is inflated, its children are looked up once, and the holder is stored on
        // the row for reuse.
        if(v == null) {
            v = vi.inflate(R.layout.lyt_gallery_iv, null);

            viewHolder = new ViewHolder();

            viewHolder.scalableIv = (ScalableImageView)v.findViewById(R.id.ivScallable);

            viewHolder.progressBar = (ProgressBar)v.findViewById(R.id.progLoading);
            viewHolder.ivSmallView = (ImageView)v.findViewById(R.id.ivSmallView);

            v.setTag(viewHolder);
        }else {
            v= (ScalableImageView) convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        Gallery.LayoutParams params2 = new Gallery.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);


        v.setLayoutParams(params2);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);

        // Until a bitmap arrives, the view assumes the image is exactly screen-sized; the load
        // listeners replace imageWidth and imageHeight later.
        viewHolder.scalableIv.parentWidth = parentWidth;
        viewHolder.scalableIv.parentHeight = parentHeight;
        viewHolder.scalableIv.imageWidth = parentWidth;
        viewHolder.scalableIv.imageHeight = parentHeight;

        if (position < arrListItem.size()) {
            // List elements must be Strings, or this cast throws ClassCastException.
            url = (String)arrListItem.get(position);

            if (kind.equals("normal")) {
                String large_url = MyHttpConnection.getRawImagePath(url);

                // Asks the disc cache for the file it would use for the large URL; exists() then
                // shows whether that image was downloaded before.
                File file = (((UIBaseActivity)mContext).imageLoader.getDiscCache().get(large_url));

                if (file.exists()) {
                    ((UIBaseActivity)mContext).showImageByLoader(large_url, viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The listener's view is the one passed to showImageByLoader, so the
                            // cast to ScalableImageView holds.
                            ScalableImageView scaleView = (ScalableImageView)view;

                            // Real bitmap size replaces the screen-size placeholder, e.g. a
                            // 1200×800 bitmap sets imageWidth 1200 and imageHeight 800 before
                            // initView sets up the matrix.
                            scaleView.setImageWidth(loadedImage.getWidth());
                            scaleView.setImageHeight(loadedImage.getHeight());
                            scaleView.setScaleType(ImageView.ScaleType.MATRIX);
                            scaleView.initView();
                        }
                    });
                }
                else {
                    ((UIBaseActivity)mContext).showImageByLoader(url, viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1);

                    // The large image is fetched on Wi-Fi, or on any network when pictures are not
                    // limited to Wi-Fi; on mobile data with the Wi-Fi-only setting on, both terms
                    // are false and only the small image stays.
                    if (MyGlobal.wifiConnected() || !MyGlobal.picOnlyOnWifi()) {
                        // A final copy lets the anonymous listener reach the view, since
                        // viewHolder is assigned in two branches.
                        final ScalableImageView ivLarge = viewHolder.scalableIv;

                        ((UIBaseActivity)mContext).imageLoader.loadImage(large_url, ((UIBaseActivity)mContext).optionsNone, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);

                                // The view is sized from the large bitmap first, then displayImage
                                // puts the large image into it, so the matrix matches what is
                                // drawn.
                                ivLarge.setImageWidth(loadedImage.getWidth());
                                ivLarge.setImageHeight(loadedImage.getHeight());
                                ivLarge.setScaleType(ImageView.ScaleType.MATRIX);
                                ivLarge.initView();

                                ((UIBaseActivity)mContext).imageLoader.displayImage(large_url, ivLarge, ((UIBaseActivity)mContext).optionsNone);
                            }
                        });
                    }
                }
            }
            else {
                // Non-normal items stretch to fill until loaded; the listener then switches the
                // view to MATRIX with real dimensions.
                viewHolder.scalableIv.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.scalableIv.setLayoutParams(params);

                ((UIBaseActivity)mContext).showImageByLoader(url, viewHolder.scalableIv, ((UIBaseActivity)mContext).optionsNone, 1, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ScalableImageView scaleView = (ScalableImageView)view;

                        scaleView.setImageWidth(loadedImage.getWidth());
                        scaleView.setImageHeight(loadedImage.getHeight());
                        scaleView.setScaleType(ImageView.ScaleType.MATRIX);
                        scaleView.initView();
                    }
                });
            }
        }

        return v;
    }

    protected void displayMemoryUsage(String message) {
        int usedMemInMB = (int) (Debug.getNativeHeapAllocatedSize() / 1024L);
    }

	/**
	 * Reads the default display's full width and height into the fields that getView copies into
	 * each view.
	 */
	public void getWindowSize(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();

        parentWidth = display.getWidth();
        parentHeight = display.getHeight();
    }
}
