package prilatec.postal.germany.Postal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that also passes touches to a GestureDetector. setGestureDetector must be called
 * before the first touch event arrives.
 */
public class AlmannacScrollView extends ScrollView{
	 private GestureDetector mGestureDetector;
	 
	   public AlmannacScrollView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public AlmannacScrollView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	 
	    @Override
	    public boolean onTouchEvent(MotionEvent ev) {

	        // The scrolling is done by super; dispatchTouchEvent has already passed the event to
	        // the detector.
	    	return super.onTouchEvent(ev);
	    }
	    
	    
	    // Every event goes to the gesture detector as well, and is always reported as consumed.
	    @Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
	    	mGestureDetector.onTouchEvent(ev);
	        super.dispatchTouchEvent(ev);
	         return true;
		}
	    
	    public final void setGestureDetector(GestureDetector g) {
	        mGestureDetector = g;
	    }
	   
}
