/*
 * Shows one camera's live picture, sound, status and location, and gives controls for SD
 * recording, local recording, talkback, screenshots and a map. Other threads reach the running
 * activity through getInstance and push data in through playVideoWrite, playAudioWrite, eventReady
 * and statusUpdate. Those methods store the data in fields and post Runnables, so views change
 * only on the UI thread. onResume connects through Director and opens the event channel and audio,
 * and onStop closes the camera, audio, talkback and local recording again. Resolution and
 * frame-rate choices are kept as spinner indexes, and the camera is asked for the frame rate that
 * matches each resolution.
 */
package com.cyrorex.mobilecam;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends FragmentActivity {
	
	protected static final String DEBUG_TAG = "MOBILE_CAM_DEBUG";
	TextView mTextViewStatus;
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it refers to this activity only
	 * while it is in the foreground.
	 */
	private static MainActivity self; // global instance
	ImageViewTouch mImageViewCam;
	/**
	 * Stays null until the first "JWD:" event is parsed, and the map button refuses to open the
	 * map until then.
	 */
	private LatLng mLocation;
	private GoogleMap mMap;
	private Marker mMarker;	
	private RelativeLayout mCamLayout;
	private RelativeLayout mMapLayout;
	private ImageButton mSDRecButton;
	private ImageButton mMapButton;
	private ImageButton mCamListButton;
	private ImageButton mTalkbackButton;
	private ImageButton mRecordButton;
	private ImageButton mScreenshotButton;
	private ImageButton mQuitMapButton;
	private ImageView mGpsImage;
	private ImageView mSignalImage;
	private ImageView mNetTypeImage;
	private Spinner mResolutionSpinner;
    private ArrayAdapter<String> Resadapter;
    private List<String> Reslist= new ArrayList<String>();;
    /**
     * Index into Reslist, starting at 1 ("640x480"), that is passed to Director.setResolution and
     * put into the frame-rate query.
     */
    private int iResPostion = 1;
    private Spinner mFrameRateSpinner;
    private ArrayAdapter<String> FRadapter;	
    private List<String> FRlist= new ArrayList<String>();;
    /**
     * Index into FRlist, starting at 0 ("1 fps"). It changes only on spinner selection and is not
     * sent anywhere from this class.
     */
    private int iFRPostion = 0;
    /**
     * Kept across onPause, so onResume can restart talkback that was on before the pause.
     */
    private boolean mTalkbackONOFF = false;
    /**
     * Each of the three levels stays -1 until its event arrives, and -1 falls through to the
     * fallback icon in its update Runnable.
     */
    private int mNetTypeLevel = -1;
    private int mSignalLevel = -1;
    private int mGpsLevel = -1;
    /**
     * Null means no playback: playAudioStart creates the track, playAudioStop releases it and sets
     * it back to null, and writes in between are dropped.
     */
    private AudioTrack at = null;
    /**
     * mLocalRecording keeps the blink loop running, and mLocalRecordThreadExit is true whenever no
     * blink loop is active, so at most one loop runs at a time.
     */
    boolean mLocalRecording = false;
    boolean mLocalRecordThreadExit = true;
    private int cameraIndex;
	Talkback mTalkback;
	/**
	 * Replaced by a new bitmap for every frame in playVideoWrite, and it stays null until the
	 * first frame arrives. The screen drawing and the screenshot both read it.
	 */
	Bitmap mNextBitmap;
	
	/**
	 * Return global instance
	 * 
	 * @return MainActivity instance
	 */
	public static MainActivity getInstance() {
		// Returns null before onCreate and between onPause and onResume, so callers on other
		// threads must check the result.
		return self;
	}
	
    /**
     * The map is fetched only once. The marker is created only if a map was obtained, so mMarker
     * can remain null when getMap returns null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }	
	
    private void setUpMap() {
        // The marker starts at a fixed position and is moved by updateMapRunnable once location
        // events arrive.
        mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(24.2, 120.8)).title("Cam"));
    }	
	
    /**
     * The image follows Director's SD flag, not the command result, and is called from both the
     * click handler and updateSDRecRunnable.
     */
    protected void updateSDRecImage() {
		if(Director.getInstance().isSDRecOn()){
			mSDRecButton.setBackgroundResource(R.drawable.btn_sdrec_on);
		}
		else{
			mSDRecButton.setBackgroundResource(R.drawable.btn_sdrec_off);
		}
	}

	/**
	 * Asks the camera for the frame rate of the current resolution index and turns the fps number
	 * into a frame-rate spinner index. It returns -1 on a failed command or an unlisted fps value,
	 * and shows "Fail!" only in the failed case.
	 */
	protected int getFrameRate() {
		int iframerate = -1;
		byte[] response = new byte[2048];
		// The command ends with CRLF and then a NUL character, for example "video show framerate
		// 1\r\n\0" for 640x480.
		String str = "video show framerate " + iResPostion + "\r\n" + '\0';
		byte[] cli = str.getBytes();
		Director dobj = Director.getInstance();
		// A positive return means reply bytes were received into response. Zero or less takes the
		// error branch.
		int rcode = dobj.executeCliChannel(cli, response, response.length);
		if (rcode > 0) {
			try {
				str = new String(response, "UTF-8");
			} catch (Exception e) {
			}
			// Only the text before the first CRLF is parsed, so the zero bytes left in the rest of
			// the 2048-byte buffer are ignored.
			String s = str.substring(0, str.indexOf("\r\n"));
			// The cases follow the FRlist order built in onCreate. For example, a reply of
			// "15\r\n" gives index 5, which is "15 fps", and a value such as 12 leaves -1.
			switch (Integer.parseInt(s)) {
			case 1:
				iframerate = 0;
				break;
			case 3:
				iframerate = 1;
				break;
			case 5:
				iframerate = 2;
				break;
			case 8:
				iframerate = 3;
				break;
			case 10:
				iframerate = 4;
				break;
			case 15:
				iframerate = 5;
				break;
			case 20:
				iframerate = 6;
				break;
			case 25:
				iframerate = 7;
				break;
			case 30:
				iframerate = 8;
				break;
			}
		} else { // Error
			Toast toast = Toast.makeText(this.getApplicationContext(), "Fail!",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return iframerate;
	}	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpMapIfNeeded(); 
		self = this; // Assign global instance	
		mTextViewStatus = (TextView)findViewById(R.id.textView_Status);
		mImageViewCam = (ImageViewTouch)findViewById(R.id.imageView1);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Makes the picture area square. On a display 1080 pixels wide, the image view becomes
        // 1080 pixels high.
        int height = width;
        mImageViewCam.getLayoutParams().height = height;
		// Created once per activity instance and released only in onDestroy. onPause and onStop
		// just stop it.
		mTalkback = new Talkback();	
        mCamLayout = (RelativeLayout)findViewById(R.id.layout_Cam);
        mMapLayout = (RelativeLayout)findViewById(R.id.layout_Map);
        mSDRecButton = (ImageButton)findViewById(R.id.ImageButton_SDRec);
        mSDRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        // SD recording can be toggled only while connected, storing data or live. State and image
		        // change before the command is sent and are put back if it returns no bytes.
		        int status = Director.getInstance().getCameraStatus();		
				if(status == Director.CAMERA_STATUS_LIVEVIEW || status == Director.CAMERA_STATUS_STOREDATA || status == Director.CAMERA_STATUS_CONNECTED){
					if(Director.getInstance().isSDRecOn() == false){
						Director.getInstance().setSDRecOn(true);
						// The on branch sends recordtype 1 and the off branch sends recordtype 0.
						// Each uses a 1024-byte reply buffer whose content is not read, only its
						// length.
						String str = "module set recordtype 1" + "\r\n" + '\0';
						byte[] cli = str.getBytes();
						byte[] response = new byte[1024];
						updateSDRecImage();
						if(Director.getInstance().executeCliChannel(cli,response,response.length)<=0){
							Director.getInstance().setSDRecOn(false);
							updateSDRecImage();
						}
					}
					else{
						Director.getInstance().setSDRecOn(false);
						String str = "module set recordtype 0" + "\r\n" + '\0';
						byte[] cli = str.getBytes();
						byte[] response = new byte[1024];
						updateSDRecImage();
						if(Director.getInstance().executeCliChannel(cli,response,response.length)<=0){
							Director.getInstance().setSDRecOn(true);
							updateSDRecImage();
						}
					}			
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "Fail!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}});
		mMapButton = (ImageButton)findViewById(R.id.ImageButton_Map); 
		mMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				// The map can open only after eventReady has parsed at least one location. Until
				// then the user just gets a toast.
				if(mLocation != null)
				{
					mCamLayout.setVisibility(View.GONE);
					mMapLayout.setVisibility(View.VISIBLE);				
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "NO GPS DATA!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();				
				}				
			}});
		
        
		mCamListButton = (ImageButton)findViewById(R.id.ImageButton_CamList); 
		mCamListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				// Closing the activity leads to onStop, which closes the camera connection and
				// audio.
				finish();
			}});			
		
		
		mTalkbackButton = (ImageButton)findViewById(R.id.ImageButton_Talkback); 
		mTalkbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				TalbackONOFF();
			}});
		
		
		mRecordButton = (ImageButton)findViewById(R.id.ImageButton_Record); 
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				recordFile();
			}});
    
		
		mScreenshotButton = (ImageButton)findViewById(R.id.ImageButton_Screenshot); 
		mScreenshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				saveScreenshot();
			}});
		
		mQuitMapButton = (ImageButton)findViewById(R.id.ImageButton_QuitMap); 
		mQuitMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				mCamLayout.setVisibility(View.VISIBLE);
	        	mMapLayout.setVisibility(View.GONE);
			}});		
		
		
		mGpsImage = (ImageView)findViewById(R.id.ImageView_GPS);
		mSignalImage = (ImageView)findViewById(R.id.ImageView_Signal);
		mNetTypeImage = (ImageView)findViewById(R.id.ImageView_NetType);
		
		mFrameRateSpinner = (Spinner)findViewById(R.id.spinner_framerate);
		// This order must match the switch in getFrameRate, where list position n is the spinner
		// index that method returns.
		for(String fps : new String[]{"1", "3", "5", "8", "10", "15", "20", "25", "30"}){
			FRlist.add(fps + " fps");
		}
		FRadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, FRlist);
		mFrameRateSpinner.setAdapter(FRadapter);
		mFrameRateSpinner.setSelection(iFRPostion);
		mFrameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the index is stored here. Nothing is sent to the camera when the frame rate
				// changes.
				iFRPostion = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		
		mResolutionSpinner = (Spinner)findViewById(R.id.spinner_resolution);
		// The position in this list is the resolution index used by Director.setResolution and by
		// the frame-rate query: 0 is 320x240, 1 is 640x480 and 2 is 1280x720.
		Reslist.add("320x240");
		Reslist.add("640x480");
		Reslist.add("1280x720");
		Resadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Reslist);
		mResolutionSpinner.setAdapter(Resadapter);
		mResolutionSpinner.setSelection(iResPostion);
		mResolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The new resolution is applied first, so getFrameRate queries the frame rate of
				// that resolution. A -1 result leaves the frame-rate spinner where it was.
				iResPostion = position;
				Director.getInstance().setResolution(iResPostion);
				int framerate = getFrameRate();
				if(framerate != -1){
					mFrameRateSpinner.setSelection(framerate);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}

	///////////////////////////
	// activity life cycle ////
	///////////////////////////
	@Override
	protected void onResume() {
		super.onResume();		
		// Restored here because onPause cleared it, and the connection callbacks started below
		// find the activity through getInstance.
		self = this; 
		if(mTalkbackONOFF){
			mTalkback.start();
		}
		// The camera index is read before connecting and is then used to open the event channel
		// for the same camera.
		int index = Director.getInstance().getCameraIndex();
		Director.getInstance().setResolution(iResPostion);
		// The resolution is set before connecting, so the connection starts with the spinner's
		// current choice.
		Director.getInstance().connectSelectedServer();
		// onStop closed the talkback channel with the camera; it opens again once connected.
		if(mTalkbackONOFF){
			Director.getInstance().startTalkBack();
		}
		Director.getInstance().startEventChannel(index);
		// Does nothing if a track already exists, so repeated resumes without onStop keep one
		// track.
		playAudioStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so that callbacks which use getInstance stop reaching an activity that is not in
		// the foreground.
		self = null;
		if(mTalkbackONOFF){
			// Only local talkback capture stops on pause. The camera connection and audio remain
			// until onStop.
			mTalkback.stop();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tears down everything onResume set up. Clearing mLocalRecording makes the blink thread
		// finish its current cycle and reset the button.
		Director.getInstance().closeCam();
		playAudioStop();
		Director.getInstance().stopTalkBack();
        mTalkback.stop();		
        mLocalRecording = false;
        Director.getInstance().setIsRecording(false);
	}	
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();	  
	    // Runs after onStop has already stopped talkback, so release is the last call made on this
	    // Talkback.
	    mTalkback.release();
	}
	
	@Override
	public void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	private void TalbackONOFF() {
		// Turning on changes the button image, starts Director's talkback channel and then local
		// capture, and sets the flag last. Turning off reverses each step.
		if(!mTalkbackONOFF)
		{
			mTalkbackButton.setBackgroundResource(R.drawable.btn_rec);
			Director.getInstance().startTalkBack();
			mTalkback.start();
			mTalkbackONOFF = true;
		}
		else{
			mTalkbackButton.setBackgroundResource(R.drawable.btn_rec_off);
			Director.getInstance().stopTalkBack();
			mTalkback.stop();
			mTalkbackONOFF = false;
		}
	}	
	
	private void recordFile() {
		// Local recording can start or stop only in live view. Any other status only shows
		// "Fail!".
		if(Director.getInstance().getCameraStatus() == Director.CAMERA_STATUS_LIVEVIEW){
			Toast toast = Toast.makeText(this.getApplicationContext(), "OK!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Stopping only clears the flags and the image. The blink thread notices
			// mLocalRecording is false within about two seconds and then exits.
			if(Director.getInstance().isRecording()){
				Director.getInstance().setIsRecording(false);
				mRecordButton.setBackgroundResource(R.drawable.btn_rec_off);
		        mLocalRecording = false;
			}
			else{//Start
				mRecordButton.setBackgroundResource(R.drawable.btn_rec);
				
				// The file is placed in a MobileCam folder on external storage and named by the
				// pattern yyyyMMdd_HHmmss with an .avi extension.
				String root = Environment.getExternalStorageDirectory().toString();
				File dir = new File (root + "/MobileCam");
			    dir.mkdirs();
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			    Date date = new Date();
			    String filename = sdf.format(date) + ".avi";
			    File file = new File(dir, filename);
			    // A second start within the same second reuses the name, so the earlier file is
			    // deleted first.
			    if (file.exists ()) file.delete (); 
			    String full_path = file.getAbsolutePath();
			    // Recording flags are set and the blink thread is started only when Director
			    // accepts the path.
			    if(!Director.getInstance().setRecordFile(full_path))
			    {
			    	Director.getInstance().setIsRecording(false);
			    }
			    else{
			    	Director.getInstance().setIsRecording(true);
			    	mLocalRecording = true;
			    	// A new thread is started for every successful start. If an earlier blink loop
			    	// is still running, the new one returns at once because of the
			    	// mLocalRecordThreadExit check.
			    	Thread thread1 = new Thread(updateLocalRecordStatusRunnable);
			    	thread1.start();	
			    }
			}
		}
		else{
			Toast toast = Toast.makeText(this.getApplicationContext(), "Fail!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}	
	}	
	
	/**
	 * Writes the most recent frame as a JPEG at quality 90 to the same MobileCam folder, with a
	 * timestamp name like the recordings. Any exception, including one with no frame yet, ends in
	 * the "Fail!" toast.
	 */
	private void saveScreenshot(){
	    String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File (root + "/MobileCam");
	    dir.mkdirs();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    Date date = new Date();
		String filename = sdf.format(date) + ".jpg";
	    File file = new File(dir, filename);
	    if (file.exists ()) file.delete (); 
	    FileOutputStream out = null;
	    try {
	           out = new FileOutputStream(file);
	           mNextBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	           out.flush();
	           out.close();
				Toast toast = Toast.makeText(this.getApplicationContext(), filename + " Saved!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	       } catch (Exception e) {
	           e.printStackTrace();
	           // The stream is closed quietly on the error path so the file handle is not kept
	           // open.
	           if (out != null) {
	               try { out.close(); } catch (Exception closeFailure) { }
	           }
				Toast toast = Toast.makeText(this.getApplicationContext(), "Fail!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	    }
	}
	
	
  
    public void statusUpdate(){
    	// Can be called from any thread. The label is read and changed only inside the posted
    	// Runnable.
    	runOnUiThread(updateStatusRunnable);
    }
    
    /**
     * Scans one event text for each tag on its own, so one buffer can update several indicators.
     * Each tag is followed by a single digit, for example "SIGNAL3" gives substring(i+6, i+7) =
     * "3", so mSignalLevel becomes 3. Parsing runs on the caller's thread, and the view changes
     * are posted to the UI thread.
     */
    public void eventReady(String buffer){
    	int i = buffer.indexOf("REGSTAT");
    	if(i >= 0)
    	{
    		// "REGSTAT" is 7 characters long, so the digit is at i+7.
    		String level = buffer.substring(i+7,i+8);
    		mNetTypeLevel = Integer.parseInt(level);
    		runOnUiThread(updateNetTypeImageRunnable);
    		Log.i("MainActivity", "NetType Level = " + level );
    	}
    	
    	
    	i = buffer.indexOf("SIGNAL");
    	if(i >= 0)
    	{
    		String level = buffer.substring(i+6,i+7);
    		mSignalLevel = Integer.parseInt(level);
    		runOnUiThread(updateSignalImageRunnable);
    		Log.i("MainActivity", "Signal Level = " + level );
    	}

    	i = buffer.indexOf("GPS");
    	if(i >= 0)
    	{
    		// "GPS" is 3 characters long, so the digit is at i+3.
    		String level = buffer.substring(i+3,i+4);
    		mGpsLevel = Integer.parseInt(level);
    		runOnUiThread(updateGpsImageRunnable);
    		Log.i("MainActivity", "GPS Level = " + level );
    	}
    	
    	// The coordinates are read from after "JWD:" up to the next newline. For example,
    	// "JWD:1.5,2.5\n" gives latitude 1.5 and longitude 2.5. Without a following newline the
    	// tag is ignored.
    	i = buffer.indexOf("JWD:");
    	if(i >= 0)
    	{
    		int j = buffer.indexOf("\n", i+4);
    		if(j > i)
    		{
    			String lat_lon = buffer.substring(i+4,j);
    			Log.i("MainActivity", "Lat Lon = " + lat_lon );
    			String[] coors =  lat_lon.split(",");
    			double lat = Double.parseDouble(coors[0]);
    			double lng = Double.parseDouble(coors[1]);
    			mLocation = new LatLng(lat, lng);
    			runOnUiThread(updateMapRunnable);
    		}
    	}
    	i = buffer.indexOf("SD");
    	if(i >= 0)
    	{
    		// The digit after "SD" sets the SD flag: 1 turns it on and any other digit turns it
    		// off.
    		String s = buffer.substring(i+2,i+3);
    		if(Integer.parseInt(s) == 1){
    			Director.getInstance().setSDRecOn(true);
    		}
    		else{
    			Director.getInstance().setSDRecOn(false);
    		}
    		runOnUiThread(updateSDRecRunnable);
    		Log.i("MainActivity", "SD ON = " + s );
    	}
    }
    
    public void playAudioStart(){   
    	if(at == null){
	    	// 8 kHz mono 16-bit PCM at the platform's minimum buffer size, in streaming mode, so
	    	// playAudioWrite can feed it chunks as they arrive.
	    	int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    	at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
	    	at.play();
    	}
    }
    
    public void playAudioWrite(byte[] data, int len){
    	if(at != null){
    		// Only the first len bytes of data are played.
    		at.write(data, 0, len);
    	}
    }
    
    public void playAudioStop(){
    	if(at != null){
    		at.stop();
    		at.release();
    		// Set to null so the next playAudioStart builds a new track instead of using the
    		// released one.
    		at = null;
    	}
    }
    
    public void playVideoWrite(byte[] data, int iwidth, int iheight){
    	// A new bitmap is made for each frame instead of filling the old one, so the screenshot
    	// and the UI Runnable always see a complete frame. RGB_565 needs two bytes per pixel, so a
    	// 640x480 frame needs 614400 bytes of data.
    	mNextBitmap = Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.RGB_565);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        mNextBitmap.copyPixelsFromBuffer(buffer);
    	updateCamImage();
    }
    
    public void updateCamImage(){
        runOnUiThread(updateCamRunnable);    	
    }
    
    public int getTalkBackdData(byte[] data, int len){
    	// Returns 0 when there is no Talkback. Otherwise it returns whatever count
    	// Talkback.getData reports for the data buffer.
    	int datalen = 0;
    	if(mTalkback != null)
    	{
    		datalen = mTalkback.getData(data, len);
    	}
    	return datalen;
    }
    
    /**
     * Status labels: INIT initializing, CONNECT and INTERRUPT connecting, CONNECTED connected,
     * STOREDATA storing, FAILURE failure. LIVEVIEW hides the label. Other values leave it unchanged.
     */
    Runnable updateStatusRunnable = new Runnable() {
        @Override
        public void run() {
        	int status = Director.getInstance().getCameraStatus();
			if (status == Director.CAMERA_STATUS_INIT) {
				mTextViewStatus.setText("INITILIZING...");
				mTextViewStatus.setVisibility(View.VISIBLE);
			} else if (status == Director.CAMERA_STATUS_CONNECT) {
				mTextViewStatus.setText("CONNECTING...");
				mTextViewStatus.setVisibility(View.VISIBLE);
			} else if (status == Director.CAMERA_STATUS_CONNECTED) {	
				mTextViewStatus.setText("CONNECTED...");
				mTextViewStatus.setVisibility(View.VISIBLE);
			} else if (status == Director.CAMERA_STATUS_STOREDATA) {
				mTextViewStatus.setText("STORING DATA...");
				mTextViewStatus.setVisibility(View.VISIBLE);
		    } else if (status == Director.CAMERA_STATUS_LIVEVIEW) {
		    	mTextViewStatus.setVisibility(View.GONE);
		    } else if (status == Director.CAMERA_STATUS_INTERRUPT) {
				mTextViewStatus.setText("CONNECTING...");
				mTextViewStatus.setVisibility(View.VISIBLE);
		    } else if (status == Director.CAMERA_STATUS_FAILURE) {	
				mTextViewStatus.setText("FAILURE");
				mTextViewStatus.setVisibility(View.VISIBLE);
			}            		
        }
    };
  
    /**
     * Runs on a background thread and blinks the record button through the handler, since views
     * can only change on the UI thread.
     */
    Runnable updateLocalRecordStatusRunnable = new Runnable() {
        boolean on = false;
		@Override
        public void run() {
			// Claims the single loop slot, and the flag is set back to true only after the loop
			// ends.
			if(mLocalRecordThreadExit){
				mLocalRecordThreadExit = false;
				// Blink the record button while local recording is on
				while(mLocalRecording){
						// Message 1 shows the on image and message 2 the off image, each held for
						// one second, so one blink takes about two seconds.
						Message message = new Message();        
						message.what = 1;
						handler.sendMessage(message);
	                    try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	                    Message message2 = new Message();        
						message2.what = 2;    					
						handler.sendMessage(message2);
	    					try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}        					
				}
				mLocalRecordThreadExit = true;
				// A final off message makes sure the button is not left showing the on image after
				// recording stops.
				Message message2 = new Message();        
                message2.what = 2;    					
				handler.sendMessage(message2);
			}
        }
	};
	
    /**
     * Built during activity construction, so it uses that thread's looper and handleMessage can
     * change the button. Any other message code is ignored.
     */
    final Handler handler = new Handler() {

	    public void handleMessage(Message msg) {
            super.handleMessage(msg);
                switch (msg.what) {
	                case 1:
	                	mRecordButton.setBackgroundResource(R.drawable.btn_rec);
	                    break;
	                case 2:	
	                	mRecordButton.setBackgroundResource(R.drawable.btn_rec_off);
	                    break;
	                }            	
        }
    };
	
    Runnable updateGpsImageRunnable = new Runnable() {
        @Override
        public void run() {
        	// GPS levels 1 to 3 each have an icon. Any other value, including the initial -1,
        	// shows the empty image.
        	if(mGpsLevel == 1){
        		mGpsImage.setImageResource(R.drawable.icon_gps_b);
        	}
        	else if(mGpsLevel == 2){
        		mGpsImage.setImageResource(R.drawable.icon_gps_o);
        	}
        	else if(mGpsLevel == 3){
        		mGpsImage.setImageResource(R.drawable.icon_gps_w);
        	}
        	else
        		mGpsImage.setImageResource(R.drawable.empty);
        }
    };
    
    Runnable updateSignalImageRunnable = new Runnable() {
        @Override
        public void run() {
        	// Signal levels 1 to 4 each have a bar icon. Any other value, including -1, shows
        	// icon_signal_0.
        	if(mSignalLevel == 1){
        		mSignalImage.setImageResource(R.drawable.icon_signal_1);
        	}
        	else if(mSignalLevel == 2){
        		mSignalImage.setImageResource(R.drawable.icon_signal_2);
        	}
        	else if(mSignalLevel == 3){
        		mSignalImage.setImageResource(R.drawable.icon_signal_3);
        	}
        	else if(mSignalLevel == 4){
        		mSignalImage.setImageResource(R.drawable.icon_signal_4);
        	}
        	else
        		mSignalImage.setImageResource(R.drawable.icon_signal_0);
        }
    };        
        
    Runnable updateNetTypeImageRunnable = new Runnable() {
        @Override
        public void run() {
        	// Network types 1 to 4 each have an icon. Any other value, including -1, shows the
        	// unknown icon.
        	if(mNetTypeLevel == 1){
        		mNetTypeImage.setImageResource(R.drawable.icon_net_g);
        	}
        	else if(mNetTypeLevel == 2){
        		mNetTypeImage.setImageResource(R.drawable.icon_net_e);
        	}
        	else if(mNetTypeLevel == 3){
        		mNetTypeImage.setImageResource(R.drawable.icon_net_3g);
        	}
        	else if(mNetTypeLevel == 4){
        		mNetTypeImage.setImageResource(R.drawable.icon_net_h);
        	}
        	else
        		mNetTypeImage.setImageResource(R.drawable.icon_net_unknown);
        }
    };
            
    Runnable updateSDRecRunnable = new Runnable() {
        @Override
        public void run() {
        	updateSDRecImage();
        }
    };    
    
    Runnable updateMapRunnable = new Runnable() {
        @Override
        public void run() {
			try {
				// Moves the marker and centres the map on the new location at zoom 15. Failures
				// are only printed.
				mMarker.setPosition(mLocation);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 15));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	    Runnable updateCamRunnable = new Runnable() {
	    	boolean flag = false;
	    	long lastUpdateRecord = 0;
			@Override
	        public void run() {
				// Draws only when the camera layout is visible and the bitmap has not been
				// recycled, so frames that arrive while the map is open are skipped.
				if(!mNextBitmap.isRecycled() && mCamLayout.getVisibility() == View.VISIBLE){
					if(Director.getInstance().isRecording()){
						long current = System.currentTimeMillis(); 
						// While recording, the button's selected state flips at most once every
						// 800 ms, so quick frames do not make it flicker faster.
						if(current - lastUpdateRecord > 800){
							mRecordButton.setSelected(!mRecordButton.isSelected());
							lastUpdateRecord = current;
						}
					}
					else
					{
						mRecordButton.setSelected(false);
					}							
							// Passing the current display matrix keeps the user's pinch-zoom and
							// pan from frame to frame. 0.999f and 2 are the minimum and maximum
							// zoom.
							Matrix matrix = mImageViewCam.getDisplayMatrix();
							mImageViewCam.setImageBitmap(mNextBitmap, matrix, 0.999f, 2);							
				}
	        }
	    };	    
	    
		private void setFullScreen() {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		private void quitFullScreen() {
			// Clears the fullscreen bit from the window attributes and also clears
			// FLAG_LAYOUT_NO_LIMITS, bringing back the status bar.
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TableLayout mTableRow = (TableLayout) findViewById(R.id.TableLayout);
		LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.layout_CamHeader);
		// Checks the orientation of the screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setFullScreen();
			mTableRow.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTableRow.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.VISIBLE);
			quitFullScreen();
		}
	}
    
}
