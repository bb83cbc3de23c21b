/*
 * Lists nine background swatches as full-width image rows on a white list with the app icon in the
 * title bar. Tapping a row returns its position to the caller as an activity result in
 * EXTRAS_IMAGE_NUMBER. That number is the swatch's index in mImages, so reordering the array
 * changes what each number means.
 */
package llc.auroraappdesign.wotd;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class BackgroundColorDialog extends ListActivity
{
	/** Called when the activity is first created. */
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	   // A window feature must be requested before the content view is set, and setListAdapter
	   // sets it, so this call has to come first.
	   this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	            this.setListAdapter(new ImageListAdapter(this));
	            
	            this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	            this.getListView().setBackgroundColor(Color.WHITE);
	}
	
	private class ImageListAdapter extends BaseAdapter
	{
	      /**
	       * The order here fixes the returned numbers: the default background is 0, black 1 and
	       * gray 2, for example.
	       */
	      int[] mImages = {
	               R.drawable.widget_background,
	               R.drawable.widget_background_black,
	               R.drawable.widget_background_gray,
	               R.drawable.widget_background_blue,
	               R.drawable.widget_background_green,
	               R.drawable.widget_background_red,
	               R.drawable.widget_background_orange,
	               R.drawable.widget_background_yellow,
	               R.drawable.widget_background_white
	           };
	
	           private Context mContext;
	
	           public ImageListAdapter(Context con)
	           {
	               mContext = con;
	           }
	
	   public int getCount() {
	                   return mImages.length;
	   }
	
	   public Object getItem(int position) {
	                   // Returns the position itself rather than the drawable.
	                   return position;
	   }
	
	   public long getItemId(int position) {
	                   return position;
	   }
	
	   public View getView(int position, View convertView, ViewGroup parent) {
	                   // A new row is built on every call; convertView is not reused.
	                   return new CustomImageView(mContext, mImages[position]);
	
	   }
	
	}
	
	private class CustomImageView extends LinearLayout {
	
	          private ImageView mImage;
	
	                 public CustomImageView(Context context, int resId) {
	                   super(context);
	setOrientation(LinearLayout.VERTICAL);
	mImage = new ImageView(context);
	mImage.setImageDrawable(context.getResources().getDrawable(resId));
	// The row height of 32*3, or 96, is in raw pixels and is not scaled for screen density.
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 32*3);
	addView(mImage, params);
	         }
	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	         // Only the position extra is returned, with RESULT_OK. Leaving with Back keeps the
	         // default canceled result.
	         Intent i = new Intent();
	         i.putExtra("EXTRAS_IMAGE_NUMBER", position);
	
	         setResult(RESULT_OK, i);
	         finish();
	}
}
