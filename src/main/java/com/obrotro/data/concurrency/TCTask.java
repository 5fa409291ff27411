/*
 * Runs a subclass's task off the UI thread with the first TaskParams given, or null if none are
 * given. Any exception from task marks the shared result failed; onPostExecute dismisses pd when
 * it is showing and calls after or onError according to the success flag.
 */
package com.obrotro.data.concurrency;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class TCTask extends AsyncTask<TaskParams, Integer, TaskResult> {

	protected TaskResult result = new TaskResult();
		
	protected ProgressDialog pd;
	
	protected abstract void before();
	
	protected abstract void after(TaskResult in);
	
	protected abstract void onError(TaskResult in);
	
	protected abstract void task(TaskParams params) throws Exception;
		
	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		TaskParams myParams = null;
		if(null != params){
			if(params.length > 0){
				myParams = params[0];
			}
		}		
		try{
			task(myParams);
		}
		catch(Exception e){
			e.printStackTrace();
			this.result.setSuccess(false);
			this.result.setErrorMessage("error");
		}
		return this.result;
	}
 
	@Override
	protected void onPreExecute() {
		before();
	}

	@Override
	protected void onPostExecute(TaskResult in) {
		// Exceptions thrown by after or onError are caught and dropped here.
		try{
			if(null != pd){
				if(pd.isShowing()){
					pd.dismiss();
				}
			}		
			if(in.getSuccess()){
				after(in);
			}
			else{
				onError(in);
			}
		}
		catch(Exception e){
			e.getMessage();
		}
	}
}
