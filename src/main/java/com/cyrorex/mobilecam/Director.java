/*
 * Links Java to the native library ndk1 through one lazily created Director that exposes native
 * calls for login, search, connection, recording, playback and talk-back. Its static methods
 * forward audio, video, status, event and talk-back requests to whichever activity instance
 * currently exists. Audio and video go to PlaybackActivity while the native side reports playback
 * playing, and to MainActivity otherwise. Apart from the singleton itself, the selected camera
 * index is the only Java state, and it starts at -1.
 */
package com.cyrorex.mobilecam;

public class Director {
	static{
    	// Loads the native library the first time the class is used, so every native method below
    	// is bound before it can be called.
    	System.loadLibrary("ndk1");
    }
	
    public static final int CAMERA_STATUS_INIT       =0;    
    public static final int CAMERA_STATUS_CONNECT    =1;    
    public static final int CAMERA_STATUS_CONNECTED  =2;     
    public static final int CAMERA_STATUS_STOREDATA  =3;     
    public static final int CAMERA_STATUS_LIVEVIEW   =4;      
    public static final int CAMERA_STATUS_INTERRUPT  =5;     
    public static final int CAMERA_STATUS_FAILURE    =6;     
    public static final int CAMERA_STATUS_CLOSED     =7;
	
	/**
	 * Index of the chosen camera; -1 means none is chosen, and connectSelectedServer ignores any
	 * negative value.
	 */
	private int cameraIndex;
	
	private static Director _director;
	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static Director getInstance(){
		if(_director == null){
			_director = new Director();
		}
		return _director;
	}
	
	private Director(){
		cameraIndex = -1;
	}

	public void setCameraIndex(int index){
		cameraIndex = index;
	}
	
	public int getCameraIndex(){
		return cameraIndex;
	}
	
	/**
	 * Does nothing until an index is set. For example, with cameraIndex -1 no native connect
	 * happens, while with 2 it calls connectServerAt(2).
	 */
	public void connectSelectedServer(){
		if(cameraIndex>=0){
			connectServerAt(cameraIndex);
		}
	}
	
	/**
	 * Refreshes the searcher list only if that activity currently has an instance; otherwise the
	 * update is dropped.
	 */
	public static void cameraUpdate(){
		SearcherActivity searcher = SearcherActivity.getInstance();	
		if(searcher!=null){
			searcher.updateList();
		}
	} 
	
	/**
	 * Sends an audio buffer to the playback screen while playback is playing, and otherwise to the
	 * main screen. If the chosen screen has no instance, the data is discarded rather than sent to
	 * the other screen.
	 */
	public static void dplayAudioWrite(byte [] data, int len){
		if(getInstance().isPlaybackPlaying()){
		    
			PlaybackActivity activity = PlaybackActivity.getInstance();	
			if (activity != null) {
			    
				activity.playAudioWrite(data, len);
			}
		}else{
		    
			MainActivity main_activity = MainActivity.getInstance();	
			if (main_activity != null) {   
				main_activity.playAudioWrite(data, len);
			}
		}
	}
	
	/**
	 * Routes a video frame and its width and height the same way as audio: to playback while it
	 * plays, otherwise to the main screen.
	 */
	public static void dplayVideoWrite(byte[] mData, int iwidth, int iheight){
		if(getInstance().isPlaybackPlaying()){
			PlaybackActivity activity = PlaybackActivity.getInstance();	
			if (activity != null) {    
				activity.playVideoWrite(mData, iwidth, iheight);
			}
		}else{
			MainActivity main_activity = MainActivity.getInstance();	
			if (main_activity != null) {
				main_activity.playVideoWrite(mData, iwidth, iheight);
			}
		}
	}
	
	public static void statusUpdate(){
		MainActivity main_activity = MainActivity.getInstance();	
		if (main_activity != null) {
			main_activity.statusUpdate();
		}
	}
	
	public static void eventReady(String _event){
		MainActivity main_activity = MainActivity.getInstance();	
		if (main_activity != null) {
			main_activity.eventReady(_event);
		}
	}
	
	/**
	 * Returns -1 when no main activity exists; otherwise it passes data and len to MainActivity
	 * and returns its result unchanged.
	 */
	public static int getTalkBackdData(byte[] data, int len){
		MainActivity main_activity = MainActivity.getInstance();
		if (main_activity == null) {
			return -1;
		}
		
		return main_activity.getTalkBackdData(data, len);
	}
	
	/**
	 * Notifies the playback screen, if one exists, that playback ended.
	 */
	public static void playbackFinish(){
		PlaybackActivity activity = PlaybackActivity.getInstance();
		if (activity != null) {
			activity.playbackFinish();
		}
	}
    
	/**
	 * Native methods implemented in ndk1. LoginActivity calls init first, then setUser,
	 * setPassword and setServer before opening the searcher screen.
	 */
	protected native void init();
	protected native void setUser(String user);
	protected native void setPassword(String pwd);
    protected native void startSearcher();
    protected native void stopSearcher();
    protected native void setServer(String host);
    protected native int  getCameraCount();
    protected native Camera getCameraAt(int index);
    protected native String getCameraHost(int index);
    protected native int getCameraPort(int index);
    protected native boolean isCameraEnable(int index);
    protected native void startEventChannel(int count);
    protected native void startCliChannel(int count);
    protected native void connectServerAt(int index);
    protected native void connectOneServer();
	protected native int  getCameraStatus();
    public native void helloLog(String string);
    public native int executeCliChannel(byte[] sHeader, byte[] rBuffer, int len);
    protected native void closeCam();
    protected native void setResolution(int index);
    protected native void setIsRecording(boolean isRecord);
    protected native boolean isRecording();
    protected native boolean setRecordFile(String filenamePath);
    protected native boolean setPlaybackFilepath(String filepath);
    protected native void startPlayback();
    protected native void closePlayback();
    protected native boolean isPlaying();
    protected native void startTalkBack();
    protected native void stopTalkBack();
    protected native boolean isPlaybackPlaying();
    protected native boolean isSDRecOn();
    protected native boolean setSDRecOn(boolean isOn);

}
