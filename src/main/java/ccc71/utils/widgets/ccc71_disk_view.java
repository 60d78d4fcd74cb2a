/*
 * Sizes an image view as a square whose side is the smaller of the width and height offered by the
 * parent's measure specs, logging the chosen size on each measure pass.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ccc71_disk_view extends AppCompatImageView {
    public ccc71_disk_view(Context context) {
        super(context);
    }
    
    public ccc71_disk_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are used whatever the spec mode, so EXACTLY, AT_MOST and UNSPECIFIED specs all act
        // as limits.
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
          switch(MeasureSpec.getMode(widthMeasureSpec)){
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:{
              specWidth = MeasureSpec.getSize(widthMeasureSpec);
              break;
            }
          }//end of switch
          switch(MeasureSpec.getMode(heightMeasureSpec)){
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:{
              specHeight = MeasureSpec.getSize(heightMeasureSpec);
              break;
            }
          }//end of switch
        // Taking the smaller side keeps the square within both bounds; with 300 wide and 200 high,
        // the side is 200.
        int idealHeight = specWidth;
        if (specWidth>specHeight) {
            idealHeight = specHeight;
        }
          // getWidth and getHeight still hold the size from the previous layout pass.
          Log.d("android_tuner", "onMeasure Resolved Adjusted w="
              + idealHeight
              + ", h="
              + idealHeight
              + " actual " + getWidth() + ", h=" + getHeight());
          setMeasuredDimension(idealHeight, idealHeight);
    }
}
