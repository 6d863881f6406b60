package com.cyrorex.mobilecam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PlaybackListActivity extends Activity
{
	/**
	 * Set in onCreate and onResume and cleared in onPause, so getInstance returns null after pause
	 * until the next resume.
	 */
	static PlaybackListActivity self;
	public static PlaybackListActivity getInstance() { return self; } 

	/**
	 * Backing list for the adapter; click and context menu positions index straight into it.
	 */
	ArrayList<File> mFileList;	

	ImageButton mQuitButton;
	
    ListView listView=null;   
    MyListAdapter mAdapter=null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;

		setContentView(R.layout.activity_playbacklist);
		
    	mFileList=new ArrayList<File>();
		
        listView=(ListView)findViewById(R.id.listView);
               
        mAdapter=new MyListAdapter(this);
        listView.setAdapter(mAdapter);
        
        AdapterView.OnItemClickListener item_listener=new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
        	  File file=mFileList.get(position);
        	  String path=file.getAbsolutePath();
        	  
        	  Intent intent=new Intent();
        	  intent.setAction(android.content.Intent.ACTION_VIEW);
        	  
        	  // indexOf matches the extension anywhere in the name, not only at its end.
        	  if(file.getName().indexOf(".jpg")>=0)
        		  intent.setDataAndType(Uri.fromFile(file), "image/*");
        	  else if(file.getName().indexOf(".avi")>=0||file.getName().indexOf(".mp4")>=0)
        	  {
            	  // The explicit class decides the target, so PlaybackActivity opens even though
            	  // the action is ACTION_VIEW.
            	  intent.setClass(PlaybackListActivity.this, PlaybackActivity.class);
            	  intent.putExtra("filepath", path);        		  
        	  }
        	  else
        		  return;
        	  startActivity(intent);
          }
        };
        listView.setOnItemClickListener(item_listener);
        
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        mQuitButton=(ImageButton)findViewById(R.id.ImageButton_QuitPlaybackList);
        mQuitButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v)
			{ 
				finish(); 
			}
		});
	}
    
    @Override 
    protected void onResume()
    {
    	super.onResume();
    	
    	self = this;
    	
    	// Rebuilding on each resume picks up files added or removed while the activity was away.
    	updateFiles();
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
    }

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{	
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The only item has id 0, which onContextItemSelected checks for.
		menu.add(0, 0, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int item_id=item.getItemId();
		if(item_id == 0)
		{
			// position is the row that was long-pressed.
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int index=info.position;
			
			File file=mFileList.get(index);
			// The result of delete is ignored; the list is rebuilt from disk either way, so it
			// shows what is actually in the folder.
			file.delete();
			updateFiles();
		}
		// Returns true for every item, consuming the selection.
		return true;
	}
	
	private void updateFiles()
	{
		mFileList.clear();
		
		String root_sd=Environment.getExternalStorageDirectory().toString();
		File dir=new File(root_sd+"/MobileCam");
		// listFiles returns null when the folder is missing or unreadable, and the method then
		// returns with the list already cleared. Files are shown in whatever order listFiles
		// gives, with no sorting.
		File[] list=dir.listFiles();
		if(list==null)
			return;
		
		for(int i=0;i<list.length;i++)
		{
			mFileList.add(list[i]);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds rows from mFileList on demand, so getCount and getView always reflect the list's
	 * current contents.
	 */
	class MyListAdapter extends BaseAdapter
    {
		Bitmap bm;
        LayoutInflater myInflater;
        
        public MyListAdapter(Context c) 
        {
            myInflater=LayoutInflater.from(c);
        }
        
        public int getCount()
        {
    		return mFileList.size();
        }
        /**
         * Returns the position itself, not the File; handlers look files up in mFileList.
         */
        public Object getItem(int position)
        {
        	return position;
        }
        public long getItemId(int position) 
        {
        	return position;
        }
        /**
         * A new row is inflated and its holder is tagged only when no view can be recycled;
         * recycled rows reuse the tagged holder and skip findViewById.
         */
        public View getView(final int pos, View convertView, ViewGroup parent)
        {	
        	ViewContainer vc=new ViewContainer();
            if(convertView==null)
            {
                convertView=myInflater.inflate(R.layout.row_playback, null);
                
                vc.layout=(LinearLayout)convertView.findViewById(R.id.layoutRowPlayback);
                vc.txtName=(TextView)convertView.findViewById(R.id.textViewFilename);
                vc.imageActive=(ImageView)convertView.findViewById(R.id.imageViewFolder);
                
                convertView.setTag(vc);
        	}
            else vc=(ViewContainer)convertView.getTag();
                    	
        	File file=mFileList.get(pos); 
			// Only the file name is set; the holder's other views are left as inflated.
			vc.txtName.setText(file.getName());
        	
            return convertView;
        }	
        class ViewContainer
    	{
    		LinearLayout layout;
    		ImageView imageActive;
    		TextView txtName;
    	}
    };
}
