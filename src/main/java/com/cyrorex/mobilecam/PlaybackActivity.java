/*
 * Plays back a recorded file by showing a square, zoomable image view and streaming audio, with
 * Director doing the playback and this activity only presenting it. The play button toggles
 * Director playback for the path taken from the "filepath" intent extra. Frames arrive through
 * playVideoWrite as raw RGB_565 bytes and are posted to the UI thread, while PCM audio arrives
 * through playAudioWrite into an AudioTrack made on resume and released on stop. The static self
 * is cleared in onPause.
 */
package com.cyrorex.mobilecam;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PlaybackActivity extends Activity
{
	static PlaybackActivity self;
	public static PlaybackActivity getInstance() { return self; }

	String mFilepath;
	
	ImageButton mBackButton;
	ImageButton mPlayButton;	
	ImageViewTouch mImageViewCam;

	ArrayList<Bitmap> mBitmaps;
	/**
	 * Latest decoded frame; playVideoWrite replaces it on every call and updateCamRunnable reads
	 * it on the UI thread.
	 */
	Bitmap mNextBitmap;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_playback);
        
        mBitmaps = new ArrayList<Bitmap>();
        
		mBackButton=(ImageButton)findViewById(R.id.ImageButton_Back);
		mPlayButton=(ImageButton)findViewById(R.id.ImageButton_Play);		
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{ finish(); }
		});
		
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{ play(); }
		});

		// configure imageview
        mImageViewCam = (ImageViewTouch) findViewById(R.id.imageView1);
        // Height is set to the screen width to make the view square; for example, a 720 px wide
        // display gives a 720x720 view.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width=displaymetrics.widthPixels;
        int height=width;
        mImageViewCam.getLayoutParams().height=height;

		if(imageMatrix==null)
		{
			imageMatrix = new Matrix();
			// Starts at a scale of 1.001, just inside the 0.999 to 2.0 zoom range passed below.
			imageMatrix.setScale(1.001f, 1.001f);
		}
		
		// A plain white image is shown until the first frame arrives.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white);
    	mImageViewCam.setImageBitmap( bitmap, imageMatrix, 0.999f, 2.0f );
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	self = this;

    	Bundle extras=getIntent().getExtras();
    	// The path is read again on every resume, before play() can hand it to Director.
    	mFilepath=extras.getString("filepath");
    	
		// A track is only created when none exists, so repeated resumes don't stack tracks.
		playAudioStart();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        self = null;
    }
    
    @Override 
    protected void onStop()
    {
        super.onStop();
        // Playback has to be restarted with the play button after a stop, although onResume
        // recreates the audio track.
        Director.getInstance().closePlayback();
        playAudioStop();
    }
    
    /**
     * The button's selected state mirrors playback: it is cleared when closing here, or by
     * playbackFinish when playback ends by itself.
     */
    private void play()
    {
    	if(Director.getInstance().isPlaybackPlaying())
    	{
    		Director.getInstance().closePlayback();
    		mPlayButton.setSelected(false);
    	}
    	else
    	{
    		mPlayButton.setSelected(true);

			Director.getInstance().setPlaybackFilepath(mFilepath);
	    	Director.getInstance().startPlayback();
    	}
    }
    
	Runnable updateCamRunnable=new Runnable()
	{
		public void run()
		{ 
	     	if(!mNextBitmap.isRecycled())
			{
				// Reusing the current display matrix keeps the user's zoom and pan across frames.
				Matrix matrix = mImageViewCam.getDisplayMatrix();
				mImageViewCam.setImageBitmap(mNextBitmap, matrix, 0.999f, 2.0f);
			}
		}		
	};
    
	/**
	 * Can be called from any thread; the image update always runs on the UI thread.
	 */
	public void updateCamImage()
	{
		runOnUiThread(updateCamRunnable);
	}
	
	/**
	 * data must hold two bytes per pixel (RGB_565); for example, 640x480 needs 614400 bytes. If
	 * the buffer is too short, copyPixelsFromBuffer throws, the exception is caught below and the
	 * frame is dropped.
	 */
	public void playVideoWrite(byte[] data, int iwidth, int iheight)
	{
		try
		{
			mNextBitmap=Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.RGB_565);
			ByteBuffer buffer=ByteBuffer.wrap(data);
			mNextBitmap.copyPixelsFromBuffer(buffer);

			updateCamImage();
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	Log.i("111111111111111111111111111111111111111111111", "");
	    }
	}
	
	Runnable playbackFinishRunnable=new Runnable()
	{
		public void run()
		{ 
			mPlayButton.setSelected(false); 
		}
	};
	
	/**
	 * Lets a non-UI caller reset the play button when playback ends.
	 */
	public void playbackFinish()
	{ 
		runOnUiThread(playbackFinishRunnable); 
	}
	
	private AudioTrack at=null;
	
	public void playAudioStart()
	{
		if(at==null)
		{
			// Four times the minimum buffer for 8 kHz mono 16-bit PCM, which gives headroom when
			// writes arrive in bursts.
			int bufferSize=AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)*4;
			at=new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			// Playing at once in streaming mode means PCM written later is heard as it arrives.
			at.play();
		}
	}

	/**
	 * len is in bytes. Audio written while no track exists, such as between onStop and the next
	 * onResume, is dropped.
	 */
	public void playAudioWrite(byte[] data, int len)
	{
		if(at!=null)
			at.write(data, 0, len);
	}
	
	public void playAudioStop()
	{
		if(at!=null)
		{
			at.stop();
			at.release();
			// Clearing the reference lets playAudioStart build a new track later.
			at=null;
		}
	}
	
	private void setFullScreen()
	{
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	private void quitFullScreen()
	{
	    WindowManager.LayoutParams attrs=getWindow().getAttributes();
	    attrs.flags&=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(attrs);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	/**
	 * In landscape the window goes fullscreen and both layouts are hidden, leaving the image.
	 * Portrait makes them visible again and leaves fullscreen.
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		RelativeLayout mRelativeLayout=(RelativeLayout)findViewById(R.id.RelativeLayout1);
		LinearLayout mLinearLayout=(LinearLayout)findViewById(R.id.LinearLayout1);
        if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
        	setFullScreen();
        	mRelativeLayout.setVisibility(View.GONE);
        	mLinearLayout.setVisibility(View.GONE);
		}
        else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
        {		
        	mRelativeLayout.setVisibility(View.VISIBLE);
        	mLinearLayout.setVisibility(View.VISIBLE);
			quitFullScreen();
    	}
	}
	
    /**
     * Initial display matrix, built once in onCreate.
     */
    Matrix imageMatrix;
}
