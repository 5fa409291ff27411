/*
 * Holds one argument for a task, which can be a string, a Uri, an Intent or a boolean. Each kind
 * has a getter, a setter and a static factory that builds a new instance with only that field set.
 * Fields left unset keep their defaults: the object fields stay null and the boolean stays false,
 * so a reader must know which kind the caller supplied.
 */
package com.obrotro.data.concurrency;

import android.content.Intent;
import android.net.Uri;

public class TaskParams {
	
	private String stringParam;
	private Uri _uriParam;
	private Intent _intent;
	private boolean _boolParam;
	
	public String getStringParam() {
		return this.stringParam;
	}
	
	public void setStringParam(String s){
		this.stringParam = s;
	}
	
	public static TaskParams withString(String s){
		TaskParams result = new TaskParams();
		result.setStringParam(s);
		return result;
	}
	
	public Uri getUriParam(){
		return _uriParam;
	}
	
	public void setUriParam(Uri u){
		_uriParam = u;
	}
	
	public static TaskParams withUri(Uri u){
		TaskParams result = new TaskParams();
		result.setUriParam(u);
		return result;
	}
	
	public Intent getIntentParam(){
		return this._intent;
	}
	
	public void setIntentParam(Intent intent){
		this._intent = intent;
	}
		
	public static TaskParams withIntent(Intent intent){
		TaskParams result = new TaskParams();
		result.setIntentParam(intent);
		return result;
	}
	
	public boolean getBooleanParam(){
		return this._boolParam;
	}
	
	public void setBooleanParam(boolean b){
		this._boolParam = b;
	}
	
	public static TaskParams withBoolean(boolean b){
		TaskParams result = new TaskParams();
		result.setBooleanParam(b);
		return result;
	}
}
