/*
 * Settings screen for a clock live wallpaper. onCreate loads six string settings from this
 * activity's private preferences into static fields and shows them in two checkboxes, three
 * spinners and a picture preview. Listeners on those controls rewrite the fields, and onStop and
 * onDestroy write them back; the picture path is the exception, as onActivityResult saves it at
 * once. The gallery button opens an image pick once READ_EXTERNAL_STORAGE is granted, and the
 * chosen file is shown at a quarter of the screen size. Another button opens the system live
 * wallpaper chooser, and a banner ad is requested on start.
 */
package de.braterix.uhrzeitlivewallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

@SuppressWarnings("deprecation")
public class UhrzeitLiveWallpaper extends Activity {
    /**
     * Initialised from getSurfaceHolder, which returns null, so this field is null in every
     * instance.
     */
    final SurfaceHolder holder = getSurfaceHolder();
    Canvas c = null;
    
    /**
     * Holds the content URI from the last successful gallery pick and is set in onActivityResult
     * just before it is resolved to a file path.
     */
    public Uri uri;
    
    /**
     * The request codes differ, so a result from the wallpaper chooser is not handled by the
     * RQ_GALLERY_PICK branch in onActivityResult.
     */
    private static final int RQ_GALLERY_PICK = 1;
    private static final int RQ_PICKER = 2;
    
    // Berechtigungs ID ermitteln.
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 4;
    
    /**
     * Set to this activity in onCreate and used only to look up the app version.
     */
    Context context;
    /**
     * Text of the top label: its layout text, a space, then the versionName.
     */
    String version = "";
    
    //Sharedpreferences
    static String strPfad = "";
    /**
     * The colour settings hold the words the spinner listeners write, or "-1" for an index outside
     * 0 to 3. The same "-1" is onCreate's default when nothing is stored.
     */
    static String strHintergrundFarbe = "";
    static String strSchriftFarbe = "";
    /**
     * The checkbox settings strSchriftBalken and strMitBild hold "true" or "false". Any other
     * stored value, such as the "-1" default, reads as unchecked.
     */
    static String strSchriftBalken = "";
    static String strBalkenFarbe = "";
    static String strMitBild= "";
 
    //Admob
    private AdView mAdView;
    
    @Override
    public void onPause() { 
    	super.onPause();
    }
    
    @Override
    public void onResume() { 
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	 super.onDestroy();
    	  
    	 // Writes the same six keys that onCreate reads; commit writes synchronously, so the
    	 // values are on disk when this returns.
    	 SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	 SharedPreferences.Editor editor = prefs.edit();
    	 editor.putString("Pfad", strPfad.toString());
    	 editor.putString("HintergrundFarbe", strHintergrundFarbe.toString());
    	 editor.putString("SchriftFarbe", strSchriftFarbe.toString());
    	 editor.putString("SchriftBalken", strSchriftBalken.toString());
    	 editor.putString("BalkenFarbe", strBalkenFarbe.toString());
    	 editor.putString("MitBild", strMitBild.toString());
    	 editor.commit();
    }
   
    @Override
    public void onStop() {
    	 super.onStop();
    	 
    	 // Saved here as well as in onDestroy, because onDestroy is not guaranteed to run before
    	 // the process is killed in the background.
    	 SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	 SharedPreferences.Editor editor = prefs.edit();
    	 editor.putString("Pfad", strPfad.toString());
    	 editor.putString("HintergrundFarbe", strHintergrundFarbe.toString());
    	 editor.putString("SchriftFarbe", strSchriftFarbe.toString());
    	 editor.putString("SchriftBalken", strSchriftBalken.toString());
    	 editor.putString("BalkenFarbe", strBalkenFarbe.toString());
    	 editor.putString("MitBild", strMitBild.toString());
    	 editor.commit();
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int w;
        int h;
        
       	// The layout must be set before any findViewById below, or every lookup returns null.
       	setContentView(R.layout.main);
       	//AdMob
       	
       	mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
        	@Override
        	  public void onAdLoaded() {
        	    // Code to be executed when an ad finishes loading.
        		   Log.e("UhrzeitLiveWallpaper ", "AdListener  onAdLoaded");
        		   
        		   //transparent
        		   Bitmap ad_bm = BitmapFactory.decodeResource(getResources(),R.drawable.transparent);
        		   // Once an ad has loaded, imageView2 gets the transparent drawable and a top
        		   // margin. The cast needs the parent to supply margin layout params, and
        		   // setMargins takes pixels, so the offset is 100 px at any density.
        		   ImageView ad = findViewById(R.id.imageView2);
        		   ad.setImageBitmap(ad_bm);  
        		   ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)ad.getLayoutParams();
        		   mlp.setMargins(0, 100, 0, 0);
        		   ad.setLayoutParams(mlp);
        	  }
        	
        	  @Override
        	  public void onAdFailedToLoad(int errorCode) {
        		  // The failure is only logged; the layout stays as it was when no ad arrives.
        		  Log.e("UhrzeitLiveWallpaper ", "AdListener  onAdFailedToLoad errorCode: " + errorCode);
        	    // Code to be executed when an ad request fails.
        	  }
        	  
        	  @Override
        	  public void onAdClicked() {
        	  }
        	  
        	  @Override
        	  public void onAdOpened() {
        	    // Code to be executed when an ad opens an overlay that
        	    // covers the screen.
        	  }

        	  @Override
        	  public void onAdLeftApplication() {
        	    // Code to be executed when the user has left the app.
        	  }

        	  @Override
        	  public void onAdClosed() {
        	    // Code to be executed when the user is about to return
        	    // to the app after tapping on an ad.
        	  }
        	});

     	//Bildschirm
     	Display display = getWindowManager().getDefaultDisplay();  
     	// Display size in pixels, which is quartered below for the picture preview.
     	@SuppressWarnings("deprecation")
		int width = display.getWidth();  // deprecated
		@SuppressWarnings("deprecation")
		int height = display.getHeight();  // deprecated
     	w = width;
     	h = height;
       	
       	// getPreferences uses a file private to this activity, so only this class's onStop,
       	// onDestroy and onActivityResult share these keys.
       	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
       	// With no stored path the default is "-1". That is not empty, so the picture block further
       	// down runs and checks a file named "-1" like any other path.
       	strPfad = prefs.getString("Pfad","-1");
       	strHintergrundFarbe = prefs.getString("HintergrundFarbe","-1");
       	strSchriftFarbe = prefs.getString("SchriftFarbe","-1");
       	strSchriftBalken = prefs.getString("SchriftBalken","-1");
       	strBalkenFarbe = prefs.getString("BalkenFarbe","-1");
       	strMitBild = prefs.getString("MitBild","false");
       	
       	
       	TextView tview = findViewById(R.id.TextView);
		
		context = this; 
		// getAppVersion throws a RuntimeException if the package lookup fails, which would abort
		// onCreate here.
		version = tview.getText() + " " + getAppVersion(context);
		tview.setText(version);
       	
       	
       	//button
       	Button btn = findViewById(R.id.button);
       	// The layout's caption gets "..." appended at runtime.
       	String text = btn.getText()+"...";
       	btn.setText(text);
       	 btn.setOnClickListener(new View.OnClickListener() {
	           	  public void onClick(View v) {
	             		 Intent target = new Intent();	
	             		 
	             	    target.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	             	   

	             	    // Launches the system live wallpaper chooser with request code RQ_PICKER;
	             	    // choosing the wallpaper happens on that screen.
	             	    startActivityForResult(target, RQ_PICKER);
	             	  
	             	  
	             	  }
	             	});
       	
       	
    	 // Bild anzeigen
    	 CheckBox cb = findViewById (R.id.checkBox1);
    	 // Only the exact string "true" checks the box; "false", "-1" or any other value leaves it
    	 // unchecked.
    	 if (strMitBild.equals("true")){
    		 cb.setChecked(true);
    	 } else {
    		 cb.setChecked(false);
    	 } 	 
    	 cb.setOnClickListener (new View.OnClickListener(){
    		 	public void onClick (View v) {
    		 		// Only the static field changes here; it reaches storage in onStop or
    		 		// onDestroy.
    		 		if (((CheckBox)v).isChecked()){
    		 			strMitBild = "true";
    		 		} else {
    		 			strMitBild = "false";
    		 		}
    		 	}
    		 });
    	 
    	 
    	// Schriftarten Balken
    	 CheckBox cx = findViewById (R.id.checkBox2);
    	 // Same rule as MitBild: the "-1" default leaves the box unchecked, and the first click
    	 // stores "true".
    	 if (strSchriftBalken.equals("true")){
    		 cx.setChecked(true);
    	 } else {
    		 cx.setChecked(false);
    	 } 	 
    	 cx.setOnClickListener (new View.OnClickListener(){
    		 	public void onClick (View v) {
    		 		if (((CheckBox)v).isChecked()){
    		 			strSchriftBalken = "true";
    		 		} else {
    		 			strSchriftBalken = "false";
    		 		}
    		 	}
    		 });
    	 
    	 // Galerie
	      ImageButton gallery = findViewById(R.id.imageButton1);
	         
	         gallery.setOnClickListener(new ImageButton.OnClickListener() {
	          	  public void onClick(View v) {		      
	          		// Without the permission no picker opens; the system permission request is
	          		// shown with MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE instead.
	          		String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
	          		// Android M hat ein neues Berechtigungsmodell. Bei alten Androidversionen liefert die folgende Funktion immer PERMISSION_GRANTED.
	          		if (ContextCompat.checkSelfPermission(UhrzeitLiveWallpaper.this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
	          		{
	          		 // Opens the media picker over external images; the chosen item returns to
	          		 // onActivityResult under RQ_GALLERY_PICK.
	          		 Intent 	intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	          				
	          				startActivityForResult(intent, RQ_GALLERY_PICK);
	          		}
	          		else
	          			ActivityCompat.requestPermissions( UhrzeitLiveWallpaper.this, permissions, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
	            }
	          	});
	           
    
    	 //Hintergrundfarbe
     Spinner spinner = findViewById(R.id.spinner1);
     spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index,
				long id) {
			// The index order is schwarz, grau, weiss, lcd. The restore block after the picture
			// must map the words back to the same indices, or a saved colour reopens on the wrong
			// entry.
			switch(index){
				case 0: strHintergrundFarbe= "schwarz";break;
				case 1: strHintergrundFarbe= "grau"; break;
				case 2: strHintergrundFarbe= "weiss"; break;
				case 3: strHintergrundFarbe= "lcd"; break;
				default: strHintergrundFarbe = "-1"; break;
			}//switch
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
   
     
    	 
	 Spinner spinner2 = findViewById(R.id.spinner2);
	 spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index,
				long id) {
			// The font spinner has its own order (gelb, weiss, grau, schwarz), so the same word
			// sits at a different index than in the two other spinners.
			switch(index){
			case 0: strSchriftFarbe= "gelb";break;
			case 1: strSchriftFarbe= "weiss"; break;
			case 2: strSchriftFarbe= "grau"; break;
			case 3: strSchriftFarbe= "schwarz"; break;
			default: strSchriftFarbe = "-1"; break;
			}//switch
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
	 
		 Spinner spinner3 = findViewById(R.id.spinner3);
		 spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index,
					long id) {
				// Same order as the background spinner: schwarz, grau, weiss, lcd.
				switch(index){
					case 0: strBalkenFarbe= "schwarz"; break;
					case 1: strBalkenFarbe= "grau"; break;
					case 2: strBalkenFarbe= "weiss"; break;
					case 3: strBalkenFarbe= "lcd"; break;
					default: strBalkenFarbe = "-1"; break;		
				}//switch
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	});
		 if(!strPfad.equals("")){
			 Bitmap bm = null;
			 File file = new File(strPfad.toString());
			 
			 // The picture is only decoded from disk when it exists and the read permission is
			 // granted. In every other case, and when the file cannot be decoded, bm gets the
			 // placeholder, so bm is never null before it is scaled.
			 if (file.exists()){
          		// Android M hat ein neues Berechtigungsmodell. Bei alten Androidversionen liefert die folgende Funktion immer PERMISSION_GRANTED.
          		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
          		{
          			bm = BitmapFactory.decodeFile(strPfad);
          			if (bm == null) bm = BitmapFactory.decodeResource(getResources(),R.drawable.click);
          		} else {
        			  Toast.makeText(this, getResources().getText(R.string.no_permission), Toast.LENGTH_SHORT).show();
        			  bm = BitmapFactory.decodeResource(getResources(),R.drawable.click);
        		}
				 
			 } else {
				  Toast.makeText(this, getResources().getText(R.string.picture_not_exists), Toast.LENGTH_SHORT).show();
				  bm = BitmapFactory.decodeResource(getResources(),R.drawable.click);
			 }
			 
				 // The preview is a quarter of the screen, with w made the shorter side. On
				 // 1080x1920, w=270 and h=480; on 1920x1080 the swap gives the same 270 and 480,
				 // so rotation does not change the size.
				 w = w/4;
				 h = h/4;
			 
			 if (w>h){
				 int z = w;
				 w = h;
				 h = z;
			 } 
			 // Portrait bitmaps are scaled to w by h (270x480 in the example); landscape and
			 // square ones to h by w (480x270). The picture's own aspect ratio is not kept, and
			 // filtering is off.
			 if (bm.getHeight()>bm.getWidth()){
				 bm = Bitmap.createScaledBitmap(bm, w,h, false);
			 } else {
				 bm = Bitmap.createScaledBitmap(bm, h,w, false);
			 }
	    	  gallery.setImageBitmap(bm);
			 
		 }
	        
        

		// Each saved word selects the matching spinner entry. "-1" or an unknown word matches no
		// branch, so the spinner keeps its current position.
		if (!strHintergrundFarbe.equals("")){
			
			spinner = findViewById(R.id.spinner1);
			if (strHintergrundFarbe.equals("schwarz")){
			 spinner.setSelection(0);
			} else if (strHintergrundFarbe.equals("grau")) {
					 spinner.setSelection(1);
					} else if (strHintergrundFarbe.equals("weiss")) {
								 spinner.setSelection(2);
				} else  if (strHintergrundFarbe.equals("lcd")) {
					spinner.setSelection(3);
			} 
	    }	
		
		
		// Follows the font spinner's own order, so "weiss" selects index 1 here but index 2 in the
		// other two spinners.
		if (!strSchriftFarbe.equals("")){
			
			spinner2 = findViewById(R.id.spinner2);
			if (strSchriftFarbe.equals("gelb")){
				spinner2.setSelection(0);
			} else if (strSchriftFarbe.equals("weiss")) {
					spinner2.setSelection(1);
			} else if (strSchriftFarbe.equals("grau")) {
								spinner2.setSelection(2);
		} 		 	else if (strSchriftFarbe.equals("schwarz")) {
			spinner2.setSelection(3);
		} 
    }	
		
		
		// Mirrors the background spinner's mapping: schwarz 0, grau 1, weiss 2, lcd 3.
		if (!strBalkenFarbe.equals("")){
		
       spinner3 = findViewById(R.id.spinner3);
		    	 if (strBalkenFarbe.equals("schwarz")){
		    		 spinner3.setSelection(0);
		    	 } else if (strBalkenFarbe.equals("grau")) {
		    		 spinner3.setSelection(1);
		    	 } else if (strBalkenFarbe.equals("weiss")) {
		    		 spinner3.setSelection(2);
		    	 } else if (strBalkenFarbe.equals("lcd")) {
		    		 spinner3.setSelection(3);
		    	 }
 }
       
    } 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		//Bildschirmgröße
		int w;
     	int h;
     	// The screen size is read again here because onCreate keeps w and h as locals.
     	Display display = getWindowManager().getDefaultDisplay();
     	@SuppressWarnings("deprecation")
		int width = display.getWidth();  // deprecated
		@SuppressWarnings("deprecation")
		int height = display.getHeight();  // deprecated
     	w = width;
     	h = height;
		Bitmap bmp = null;
		ImageButton gallery = findViewById(R.id.imageButton1);
		 
		// The log view is cleared on every result and shows the exception text if processing the
		// pick fails.
		TextView view = findViewById(R.id.TextViewLog);
		view.setText("");
		if (requestCode == RQ_GALLERY_PICK)
		{
			if (resultCode == RESULT_OK) 
			{
				if (data == null) return;
				try
				{
					uri = data.getData();
					// A missing or empty path, or a file that cannot be decoded, falls back to the
					// placeholder drawable.
					strPfad = getPath(uri);
					// getPath can return null when the DATA value is empty. That is treated as no
					// path and shows the placeholder, and "" is what gets saved.
					if (strPfad == null) strPfad = "";
					if (strPfad.equals(""))
	                {
	                	bmp = BitmapFactory.decodeResource(getResources(),R.drawable.click);
	                }else {
	                	bmp = BitmapFactory.decodeFile(strPfad);
	                	if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(),R.drawable.click);
	                }
					// Same quarter-screen sizing as onCreate, written differently: w is the
					// shorter quarter and h the longer, so 1920x1080 gives w=270 and h=480.
					w = width/4;
		            h = height/4;
		            
		            if (width>height ){
		             h = width/4;
		             w = height/4;
		            }
		            // Same orientation rule as onCreate: portrait bitmaps get w by h, all others h
		            // by w.
		            if (bmp.getHeight()>bmp.getWidth()){
		        		 bmp = Bitmap.createScaledBitmap(bmp, w,h, false);
		        	 } else {
		        		 bmp = Bitmap.createScaledBitmap(bmp, h,w, false);
		        	 }
		 
		            gallery.setImageBitmap(bmp);
					//Pfad speichern
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			    	 SharedPreferences.Editor editor = prefs.edit();
			    	 editor.putString("Pfad", strPfad);
			    	 
			    	 editor.commit();
				}
				catch(Exception excp)
				{
					// Any exception in the block, such as a failed query or decode, is shown as
					// text in the log view instead of ending the activity.
					view.setText(excp.toString());
				}
				
			}
			else
			{
				try
				{
					// A cancelled pick leaves strPfad and the preview unchanged.
					view.setText("");	
				}
				catch(Exception excp)
				{
					view.setText(excp.toString());
				}					
			}
		}
	}

	/**
	 * Resolves a content URI to a file path by querying the MediaStore DATA column and reading its
	 * first row. The activity manages the cursor through startManagingCursor. onActivityResult
	 * maps a null result to "".
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    startManagingCursor(cursor);
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	
	/**
	 * Reads this package's versionName. Any failure is rethrown as a RuntimeException carrying the
	 * original exception's text.
	 */
	private static String getAppVersion(Context context){
        try {
        	return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
                throw new RuntimeException("Could not get package name: " + e);
        }
	}

	/**
	 * Always returns null.
	 */
	private SurfaceHolder getSurfaceHolder() {
		return null;
	}
}
