/*
 * Holds one camera's name, host and active flag exactly as passed in; any flag above zero counts
 * as active.
 */
package com.cyrorex.mobilecam;

public class Camera {
	String _name;
	String _host;
	int _active;
	
	public Camera(String name, String host, int active){
		_name = name;
		_host = host;
		_active = active;
	}

	public String getName(){
		return _name;
	}
	
	public String getHost(){
		return _host;
	}
	
	public boolean isActive(){
		return (_active > 0);
	}
}
