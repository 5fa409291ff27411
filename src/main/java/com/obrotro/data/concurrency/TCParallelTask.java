/*
 * Runs a subclass's task off the UI thread, unless the static count of running instances has
 * already reached five. before runs first; onPostExecute dismisses pd when it is showing, then
 * passes the shared result to after or onError according to its success flag.
 */
package com.obrotro.data.concurrency;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class TCParallelTask extends AsyncTask<Object, Integer, TaskResult> {

	protected TaskResult result = new TaskResult();
	
	protected ProgressDialog pd;
	
    public static int numberOfTasks = 0;
    private static int tasksLimit = 5;
    private boolean counted = false;
	
	protected abstract void before();
	
	protected abstract void after(TaskResult in);
	
	protected abstract void onError(TaskResult in);
	
	protected abstract void task(TaskParams params) throws Exception;
		
	@Override
	protected TaskResult doInBackground(Object... in) {
		// skip the work when too many tasks are already running
		if(numberOfTasks >= tasksLimit){
			result.setSuccess(false);
			result.setErrorMessage("too many tasks");
			return result;
		}
		counted = true;
		numberOfTasks++;
		try{
			// Arguments given to execute are ignored, so task always receives null.
			task(null);
		}
		catch(Exception e){
			e.printStackTrace();
			this.result.setSuccess(false);
			this.result.setErrorMessage("error: " + e.getMessage());
		}
		return this.result;
	}
 
	@Override
	protected void onPreExecute() {
		before();
	}

	@Override
	protected void onPostExecute(TaskResult in) {
		// Only a task that passed the limit check incremented the counter, so only such a task
		// decrements it here.
		if (counted) numberOfTasks--;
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
}
