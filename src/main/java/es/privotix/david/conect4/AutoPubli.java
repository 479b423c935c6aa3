/*
 * Shows a self-closing advertisement screen. onCreate inflates the ad layout, inserts a custom
 * drawn view as its first child, picks one of eight ads, makes the link text in every ad's text
 * view tappable, and schedules finish after milesecsToClose. The custom view draws a close image
 * near the top-right corner and finishes the activity when a touch lands on it. selectRandomPubli
 * looks views up by id, so it must run after setContentView.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

public class AutoPubli extends Activity {
	// This Activity shows a random advertisement screen
	// that closes itself after a few seconds
	
	public static final int NUMBER_OF_ADS = 8;
	/**
	 * Custom view that draws the close image and closes the activity when that image is touched.
	 */
	protected ScreenField screenField;
	private Display display;
	/**
	 * Screen height and width in one object, handed to ScreenField to size and place the close
	 * image.
	 */
	private Dip dip;
	TextView txtPubli1 = null;
	TextView txtPubli2 = null;
	TextView txtPubli3 = null;
	TextView txtPubli4 = null;
	TextView txtPubli5 = null;
	TextView txtPubli6 = null;
	TextView txtPubli7 = null;
	TextView txtPubli8 = null;
	
	FrameLayout layoutPubli = null;
	
	/**
	 * Read only once, when onCreate schedules the auto-close, so changing it later has no effect
	 * on the current screen.
	 */
	int milesecsToClose = 5000;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); 
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Get width and height of device       
        display = getWindowManager().getDefaultDisplay();
        // Dip takes the height first and the width second.
        dip =
        		new Dip(display.getHeight(), display.getWidth());
        
        // Set View
        LayoutInflater inflater =
	        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dlgView =
        		(ViewGroup) inflater.inflate(R.layout.autopubli, null);
        screenField =
        		new ScreenField(this, dip);
        // Index 0 makes the custom view the first child of the inflated layout, so it is drawn
        // before the layout's own views.
        dlgView.addView(screenField, 0);
        // Comes after requestWindowFeature, which must precede it, and before every findViewById
        // call, which needs the content view in place.
        setContentView(dlgView); 	
        
        // Get a random advertisement
        selectRandomPubli();
        
        // Text view object
        txtPubli1 = (TextView) findViewById(R.id.txtPubli1);
        txtPubli2 = (TextView) findViewById(R.id.txtPubli2);
        txtPubli3 = (TextView) findViewById(R.id.txtPubli3);
        txtPubli4 = (TextView) findViewById(R.id.txtPubli4);
        txtPubli5 = (TextView) findViewById(R.id.txtPubli5);
        txtPubli6 = (TextView) findViewById(R.id.txtPubli6);
        txtPubli7 = (TextView) findViewById(R.id.txtPubli7);
        txtPubli8 = (TextView) findViewById(R.id.txtPubli8);
        
        // For clickable links
        txtPubli1.setMovementMethod(LinkMovementMethod.getInstance());
        // Every ad's text gets link handling, including the seven that stay hidden.
        txtPubli2.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli3.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli4.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli5.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli6.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli7.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli8.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Time to auto-close this activity
        new Handler().postDelayed(new Runnable() {
 
            @Override
            public void run() {
                finish();
            }
        }, milesecsToClose); // Delay of five seconds
        
        
    }

    /**
     * Shows a random ad
     */
    private void selectRandomPubli() {
	    layoutPubli = (FrameLayout)findViewById(R.id.layoutPubli);
	    // Math.random gives a value in [0,1); times 8 and truncated it is 0..7, plus 1 gives 1..8.
	    // Example: 0.5 gives 4 + 1 = 5.
	    int rndNumber = (int)(Math.random() * NUMBER_OF_ADS) + 1;
	    Calendar cal = Calendar.getInstance();
	    // Calendar.MONTH is zero-based, which matches the Calendar.AUGUST constant it is compared
	    // with.
	    int month = cal.get(Calendar.MONTH);
	    int year = cal.get(Calendar.YEAR);
	    int day = cal.get(Calendar.DAY_OF_MONTH);
	    
	    // Until August 2014, and every third day, shows only the last ad
	    if((month <= Calendar.AUGUST && year <= 2014) || day % 3 == 0){
	    	// A day of month divisible by 3 (3, 6, ..., 30) forces the last ad. So does any month
	    	// up to August in a year up to 2014.
	    	rndNumber = NUMBER_OF_ADS;
	    }
	    // Each case shows one ad's text and sets its background image. Cases 3 and 6 share the
	    // same background. rndNumber is always 1..8, so no default case is needed.
	    switch(rndNumber){
		    case 1:
		    	// The field is looked up again here because onCreate assigns the text view fields
		    	// only after this method returns.
		    	txtPubli1 = (TextView) findViewById(R.id.txtPubli1);
		        txtPubli1.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publioceanbattle);
			    break;
		    case 2:
		    	txtPubli2 = (TextView) findViewById(R.id.txtPubli2);
		        txtPubli2.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publiyourowninvaders);
			    break;
		    case 3:
		    	txtPubli3 = (TextView) findViewById(R.id.txtPubli3);
		        txtPubli3.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publicardescoba);
			    break;
		    case 4:
		    	txtPubli4 = (TextView) findViewById(R.id.txtPubli4);
		        txtPubli4.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publicardbrisca);
			    break;
		    case 5:
		    	txtPubli5 = (TextView) findViewById(R.id.txtPubli5);
		        txtPubli5.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publielescondite);
			    break;
		    case 6:
		    	txtPubli6 = (TextView) findViewById(R.id.txtPubli6);
		        txtPubli6.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publicardescoba);
			    break;
		    case 7:
		    	txtPubli7 = (TextView) findViewById(R.id.txtPubli7);
		        txtPubli7.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publicardtute);
			    break;
		    case 8:
		    	txtPubli8 = (TextView) findViewById(R.id.txtPubli8);
		        txtPubli8.setVisibility(View.VISIBLE);
		        layoutPubli.setBackgroundResource(R.drawable.publifallinchiptour);
			    break;
	    }
    }
    
    /**
     * To close when user touched the close X
     */
    private void finishPubli(){
	    finish();
    }
    
    /**
     * 
     * Custom View Class that draws the close X
     * 
     */
    private class ScreenField extends View{
		private ControlObject closeX=null;
    	
    	public ScreenField(Context context, Dip dip) {
	        super(context);
	        
	        setFocusable(true);
	        closeX =new ControlObject(context, dip, R.drawable.aspa, (float) 0.14);
	        // Right-aligns the close image with a 10 dip margin: x = screen width − image width −
	        // 10 dip, and y is 10 dip from the top.
	        closeX.setX(dip.getScreenWidth()- closeX.getControlWidth() - dip.getDipWidth(10));
	        closeX.setY(dip.getDipHeight(10));
    	}
    	@Override
    	public boolean onTouchEvent(MotionEvent event) {
    		int eventaction = event.getAction();
		    float touchX = event.getX();
		    float touchY = event.getY();
		    switch (eventaction) {
			    case MotionEvent.ACTION_DOWN:
			    	// Only the press itself is checked, so touching the close image ends the
			    	// activity without waiting for the finger to lift.
			    	if(closeX.isTouched(touchX, touchY)){
			    		finishPubli();
			    	}
			    	break;
			    default:
			    	break;   	
		    }
          	// Returning true for every action consumes the events, so this view keeps receiving
          	// the rest of each gesture.
          	return true;
    	}
    	
    	@Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The save and restore pair keeps any canvas state changes made while drawing from
            // reaching later drawing.
            canvas.save();

            // Draws controls
            canvas.drawBitmap(closeX.getBitmap(), closeX.getX(), closeX.getY(), null);
           
            canvas.restore();
       }
    }
}
