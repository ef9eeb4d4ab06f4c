/*
 * Fetches a version document over HTTP on a background thread and hands the parsed version code to
 * NewVersionController on the UI thread. doInBackground issues a GET for the first URL argument,
 * stores the status code in a field, and returns the body only for HTTP 200. onPostExecute treats
 * any other status, or a body that is not a JSON object, as failure. It then reports success,
 * status and versionCode.
 */
package com.soldazo.journals.controller.version;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetAppStoreVersionRequest extends AsyncTask<String, Void, String> {

	private static final String TAG = "GetAppStoreVersion";
	
	/**
	 * Written in doInBackground and read in onPostExecute; 0 if the request or the reading of its
	 * body throws, which is then treated as failure.
	 */
	int responseStatus;
	Context context;
	
	public GetAppStoreVersionRequest(Context context) {
		this.context = context;
	}
	
    @Override
    protected String doInBackground(String... uri) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString = null; 
        ByteArrayOutputStream out = null;  
        try {
            HttpGet httpget = new HttpGet(uri[0]);
            // Asks caches between client and server to revalidate rather than serve a stored copy
            // of the version document.
            httpget.addHeader("Cache-Control", "no-cache");
            response = httpclient.execute(httpget);
            responseStatus = response.getStatusLine().getStatusCode();
            if(responseStatus == HttpStatus.SC_OK){
                out= new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                // Decoded with the platform default charset.
                responseString = out.toString();
            }
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        	responseStatus = 0;
        } finally {
        	// Runs on every path, shutting down the client's connections whether the request
        	// succeeded, got a non-200 status or threw.
        	httpclient.getConnectionManager().shutdown();
        	if(out != null) {
        		try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
        	}
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
    	boolean success; int versionCode=0;
    	if(responseStatus != HttpStatus.SC_OK)
    		success = false;
    	else {
    		//try to retrieve version code.
    		try {
    			JSONTokener o = new JSONTokener(result);
    			JSONObject json = (JSONObject)o.nextValue();
    			// optInt yields 0 when versionCode is missing or not numeric, and that still
    			// counts as success. Because 0 never exceeds the local version code of 16, no
    			// update is then reported.
    			versionCode = json.optInt("versionCode");
    			success = true;
    		}catch(JSONException | ClassCastException ex) {
    			// A body that is not a JSON object is no answer either.
    			success = false;
    		}
    	}
    	NewVersionController.getInstance().onGetVersionResponse(success, responseStatus, versionCode);
    }
}
