/*
 * Runs one backend request off the UI thread and passes the body to a listener on the UI thread.
 * Each Method constant pairs an endpoint path with the API handler that fetches and checks it, and
 * says whether a failed request may close the activity. onPreExecute shows a wait dialog or the
 * title-bar spinner, and doInBackground passes the execute arguments to the handler. onPostExecute
 * hides the indicator, then either calls the listener or, on a null result, offers Retry and
 * Abort.
 */
package com.zennelio.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zennelio.app.dialog.WaitDialog;

public class AsyncAPI extends AsyncTask<String, Void, String> {
	
	public static interface ResultListener{
		void OnResult(String result);
	}
	
	Method method;
    WaitDialog dialog;
    Activity context;
    /**
     * Holds the arguments of the last run so Retry can send them again; it stays empty until
     * doInBackground runs.
     */
    String[] params=new String[0];
    boolean showLoading;
    ResultListener onResult;
    
    /**
     * A constant declared without a handler uses ResultMethod. A constant declared without a flag
     * closes the activity when the user aborts after a failure.
     */
    public enum Method{

        ADDTRANSACTION("transactions/add", new API.VerifyMethod()),
        CONFIRMTRANSACTION("transactions/confirm", new API.VerifyMethod()),
        CONFIRMTRANSACTIONDRD("transactions/confirm/drd", new API.VerifyMethod()),
        UPDATETRANSACTION("transactions/update"),
        GETFAVOURITES("favourites/details/all"),
        ADDFAVOURITES("favourites/add"),
        REPORTERROR("reports/add"),

        GETACCOUNT("myaccount"),
        GETPROFILE("profile"),

        GETTERMS("tos/get",new API.VerifyMethod()),
        UPDATEPROFILE("profile/update"),

        GETTOPUPS("myaccount/topups"),
        GETTRANSACTIONS("myaccount/transactions"),

        GETPAYMENTMETHODS("paymentmethods"),

        LOGIN("authenticate",new API.LoginMethod()),
        REGISTER("vendors/add",new API.RegisterMethod()),

        GETCOUNTRIES("countries"),
        VERIFY("vendors/verify"),

        GETFAQ("faq/all"),

        GETNOTIFICATIONS("notification"),
        READNOTIFICATION("notification/set/read"),
        DELETENOTIFICATION("notification/set/delete"),

        FORGOTPASSWORD("forgotpassword"),

        GETSERVICES("servicecategories"),
        GETPRODUCTS("products"),
        GETPROVIDERS("providers"),
        GETBANKDETAILS("bankdetails"),

        /**
         * Declared with false, so aborting after a failed daily report keeps the activity open;
         * the same applies to SUBSCRIBE and RESENDCODE.
         */
        GETREPORTDAILY("report/daily",false),
        GETREPORTCOMMISSION("report/commission_schedule"),
        GETREPORTWEEKS("report/recent_weeks"),
        GETREPORTWEEKLY("report/weekly"),

        SUBSCRIBE("subscription/monthly",false),

        RESENDCODE("vendors/verify/resend",false);

        public String methodUrl="";
        /**
         * Default handler, replaced only by the constructors that take one.
         */
        public API.MethodHandler handler=new API.ResultMethod();
        public boolean shouldFinish=true;

        Method(String methodUrl){
            this.methodUrl=methodUrl;
        }

        Method(String methodUrl,API.MethodHandler handler){
            this.methodUrl=methodUrl;
            this.handler=handler;
        }

        Method(String methodUrl,boolean shouldFinish){
            this.methodUrl=methodUrl;
            this.shouldFinish=shouldFinish;
        }

        Method(String methodUrl,API.MethodHandler handler,boolean shouldFinish){
            this.methodUrl=methodUrl;
            this.handler=handler;
            this.shouldFinish=shouldFinish;
        }


    }
    
    /**
     * The listener is called only for non-null results, and always on the UI thread from
     * onPostExecute.
     */
    public AsyncAPI(Activity context, Method method, boolean showLoading, ResultListener onResult) {
        this.context = context;
        this.method = method;
        this.showLoading = showLoading;
        this.onResult=onResult;
    }
 
    // automatically done on worker thread (separate from UI thread)
    @Override
    protected String doInBackground(String... params) {
    	// The arguments are stored before the call so that a null result can be retried with the
    	// same arguments.
    	this.params=params;
        return method.handler.call(method,params);
    }
 
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showLoading){
    		dialog=WaitDialog.show(context);
    	} else {
    		context.setProgressBarIndeterminateVisibility(true);
    	}
    }
 
    // can use UI thread here
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (showLoading){
        	// The dialog is checked before it is dismissed, because it may already be closed.
        	if (dialog!=null && dialog.isShowing()) dialog.dismiss();
    	} else {
    		context.setProgressBarIndeterminateVisibility(false);
    	}
        // Every handler returns null on failure and leaves the message in NetworkWorker, where the
        // alert reads it.
        if (result==null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle("Oops!")
    			.setMessage(NetworkWorker.getError())
    			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {			
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// An AsyncTask can run only once, so Retry builds a new task with the same
    					// method, indicator choice, listener and saved arguments.
    					AsyncAPI api=new AsyncAPI(context,method,showLoading,onResult);
    					api.execute(AsyncAPI.this.params);
    				}
    			}).setNegativeButton("Abort", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Only methods with shouldFinish true close the host activity; for the
    					// others, Abort just dismisses the dialog.
    					if (method.shouldFinish) context.finish();
    				}
    			});
    		// The dialog cannot be cancelled, so the user must choose Retry or Abort; the listener
    		// is never called for this attempt.
    		builder.setCancelable(false);
    		AlertDialog alertDialog = builder.create();
    		alertDialog.show();
        } else {
        	onResult.OnResult(result);
        }
    }
}
