/*
 * Lists the cameras held by the Director singleton and lets the user open one in MainActivity,
 * close this screen, or open the playback list. Searching runs only while the screen is in the
 * foreground: onResume starts Director's searcher and onPause stops it. The static self reference
 * is set and cleared alongside, so other code reaches the visible screen through getInstance.
 * updateList posts a refresh to the UI thread. The adapter keeps no copy of the list; it reads the
 * count and each Camera from Director on every redraw.
 */
package com.cyrorex.mobilecam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class SearcherActivity extends Activity {
	
	ListView listView = null;
	MyListAdapter mAdapter = null;
	
	ImageButton mLogoutButton;
	ImageButton mFileListButton;
	
	static SearcherActivity self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.activity_searcher);
		listView = (ListView) findViewById(R.id.listView);
		mAdapter = new MyListAdapter(this);
		listView.setAdapter(mAdapter);
		
		OnItemClickListener item_listener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id) {
				// The index is stored in Director before the enabled check, so it stays set even
				// when the toast is shown. The intent carries no extras, so the selection reaches
				// MainActivity only through Director.
				Director.getInstance().setCameraIndex(position);
				boolean result = Director.getInstance().isCameraEnable(position);
				if(result){
					Intent intent = new Intent();
					intent.setClass(SearcherActivity.this, MainActivity.class);
					startActivity(intent);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "Fail!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		};
		listView.setOnItemClickListener(item_listener);
		
		mLogoutButton = (ImageButton) findViewById(R.id.ImageButton_Logout);
		mFileListButton = (ImageButton) findViewById(R.id.ImageButton_FileList);
		
		mLogoutButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				// Closing this screen triggers onPause, which stops the searcher.
				finish();
			}
		});
		
		mFileListButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SearcherActivity.this, PlaybackListActivity.class);
				startActivity(intent);
			}
		});
	}
	
	protected void onResume(){
		super.onResume();
		self = this;
		Director.getInstance().startSearcher();	
	}
	
	protected void onPause(){
		super.onPause();
		// While the screen is hidden getInstance returns null, so callers must check for null
		// before calling updateList.
		self = null;
		Director.getInstance().stopSearcher();
	}
	
	static public SearcherActivity getInstance(){
		return self;
	}
	
	public void updateList(){
		// runOnUiThread lets updateList be called from a worker thread, since notifyDataSetChanged
		// must run on the UI thread.
		runOnUiThread(updateRunnable);
	}
	
	Runnable updateRunnable = new Runnable() {
		public void run(){
			// Guards against an update that arrives before onCreate has built the adapter.
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	};
	
	class MyListAdapter extends BaseAdapter{
		LayoutInflater myInflater;
		Bitmap bm;
		
		public MyListAdapter(Context c){
			myInflater = LayoutInflater.from(c);
		}
		
		public int getCount() {
			// Read from Director on every call, so the row count follows whatever the searcher has
			// found by the last refresh.
			return Director.getInstance().getCameraCount();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// When a recycled row is reused, this new container is discarded and the one stored in
			// its tag is used instead.
			ViewContainer vc = new ViewContainer();
			if(convertView == null){
				convertView = myInflater.inflate(R.layout.row_searcher, null);
				
				vc.layout = (LinearLayout) convertView.findViewById(R.id.layoutRowSearcher);
				vc.txtName = (TextView) convertView.findViewById(R.id.textViewCamName);
				vc.txtHost = (TextView) convertView.findViewById(R.id.textViewCamHost);
				vc.imageActive = (ImageView) convertView.findViewById(R.id.imageViewCamActive);
				
				// Stores the looked-up child views so recycled rows skip findViewById.
				convertView.setTag(vc);
			}else{
				vc = (ViewContainer) convertView.getTag();
			}
			
			if(position == 0){
				vc.layout.setBackgroundResource(R.drawable.searcher_pane_mid);
			}else if(position == getCount() - 1){
				vc.layout.setBackgroundResource(R.drawable.searcher_pane_mid);
			}else{
				vc.layout.setBackgroundResource(R.drawable.searcher_pane_mid);
			}
			
			// Position must be below getCameraCount. Name and host are trimmed, so neither may be
			// null.
			Camera cam = Director.getInstance().getCameraAt(position);
			vc.txtName.setText(cam.getName().trim());
			vc.txtHost.setText(cam.getHost().trim());
			if(cam.isActive() == true){
				vc.imageActive.setImageResource(R.drawable.cam_active);
			}else{
				vc.imageActive.setImageResource(R.drawable.cam_inactive);
			}
				
			return convertView;
		}
		
		class ViewContainer{
			LinearLayout layout;
			TextView txtName;
			TextView txtHost;
			ImageView imageActive;
		}
	}
}
