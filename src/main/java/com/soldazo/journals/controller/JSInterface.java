/*
 * Bridges JavaScript in the app's web view to native Android features. JavaScript passes
 * processCall a JSON string that names a public method of this class, gives its args array and,
 * optionally, success and error callback names. The method is found by reflection and run, and its
 * string result is both returned to the caller and sent to the success callback. Asynchronous
 * features store a callback name from the request in a field and answer later, when another
 * controller calls the matching cb or inform method, which runs window.<name>(json) in the web
 * view. One shared instance comes from getInstance, and init must run before any call that uses
 * the web view or context.
 */
package com.soldazo.journals.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.soldazo.journals.controller.network.ReachabilityController;
import com.soldazo.journals.controller.version.NewVersionController;
import com.soldazo.journals.model.AppProperties;
import com.soldazo.journals.model.UserValues;
import com.soldazo.journals.view.JUWebView;
import com.soldazo.journals.view.popup.ErrorAlertPopup;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

/**
 * Implements IAppLifecycle so the host can pass pause, resume and destroy on to the reachability
 * monitor once JavaScript has started it.
 */
public class JSInterface implements IAppLifecycle
{
	/**
	 * Created lazily by getInstance and shared by the JavaScript bridge and by the controllers
	 * that report results back.
	 */
	private static JSInterface _instance = null;
	
	/**
	 * Fixed global JavaScript function that cbIsNewVersion calls; unlike the other callbacks, its
	 * name does not come from a request.
	 */
	private static final String IS_NEW_VERSION_CALLBACK = "isNewVersionCallback";
	
    /**
     * Set by init; every web view call (splash, debug output, popups, evalJS) goes through this
     * field, so calling those methods before init throws a NullPointerException.
     */
    private JUWebView _juWebView = null;
    
    private Context _appContext = null;

    private ErrorAlertPopup _curErrorPopup = null;
    private ReachabilityController _reachabilityCtrl = null;
    
    /**
     * Each of these fields holds the JavaScript callback name from the latest request of its kind,
     * and the matching cb method uses it later. Only one request of each kind is remembered, so a
     * second request before the first answer replaces the name, and both answers go to the newer
     * callback.
     */
    private String _fbLoginCallback = null;
    private String _cbFriendsWithoutApp = null;
    private String _cbSendRequest = null;
    private String _cbGetFriend = null;
    private String _cbGetAvailableVirtualGoods = null;
    private String _cbBuyVirtualGood = null;

    /**
     * Filled by andStartInternetReachability and read by informReachabilityChange on every
     * connectivity change.
     */
    private String _reachabilityCallbackName = null;
    
    /**
     * Launch time in epoch milliseconds as a decimal string, fixed when init runs and returned
     * unchanged by andGetTimeStart.
     */
    private String _timeStart = null;
    
    //Public methods
    public static JSInterface getInstance()
    {
        // The check and assignment are not synchronized, so the instance is shared correctly only
        // while getInstance is called from one thread.
        if (_instance == null)
        {
            _instance = new JSInterface();
        }
        return _instance;
    }

    private JSInterface()
    {
    }

    /**
     * Must be called once with the hosting web view before any bridge method runs; the application
     * context it keeps is later handed to ReachabilityController.
     */
    public void init(JUWebView juWebView)
    {
        _juWebView = juWebView;
        _appContext = _juWebView.getApplicationContext();
        // For example, init at 1700000000000 ms since the epoch stores the string "1700000000000".
        _timeStart = String.valueOf(new Date().getTime());
    }

    /**
     * Single JavaScript entry point. Expected input:
     * {"functionname":"andGetLanguage","args":["..."],"success":"onOk","error":"onFail"}. Returns
     * the method's string result directly, or null when parsing fails, the method is missing, it
     * throws, or it is void.
     */
    @JavascriptInterface
    public String processCall(String callInfo)
    {
    	JULog.d("processCall", callInfo);

        String result = null;

        try
        {
            JSONObject jsonCallInfo = new JSONObject(callInfo);
            
            // A missing "functionname" or "args" key throws JSONException, which the outer catch
            // logs, and processCall returns null without calling any callback.
            String funcToCall = jsonCallInfo.get("functionname").toString();
            JSONArray jsonArgs = (JSONArray) jsonCallInfo.get("args");
            
            // Callback names are optional; a missing key or a JSON null gives null here, and then
            // no callback is sent.
            String successCB = getJsonValue(jsonCallInfo, "success");
            String errorCB = getJsonValue(jsonCallInfo, "error");
            
            if(successCB != null)
            	JULog.d("processCall", "successCB es ["+successCB+"]");
            if(errorCB != null)
            	JULog.d("processCall", "errorCB es ["+errorCB+"]");
            
            try
            {
                // callAndroidMethod already catches failures of the invoked method and reports
                // them through the error callback; this catch only logs anything that gets past
                // that.
                result = callAndroidMethod(funcToCall, jsonArgs, successCB, errorCB);
            }
            catch (Exception e)
            {
            	handleException("callAndroidMethod", e);
            }
        }
        catch (JSONException e)
        {
            handleException("processCall", e);
        }
        return result;
    }
   
    //private methods
    private String getJsonValue(JSONObject obj, String key)
    {
        String result = null;
        
        // Returns null in three cases: the object itself is null (for example after
        // jsonArrayToObject failed), the key is absent, or the value's text is "null". That last
        // case covers JSON null and also the literal string "null".
        if (obj != null && obj.has(key))
        {
            try
            {
            	String value = obj.get(key).toString();
            	
                if (!value.equals("null"))
                	result = value;
            }
            catch (JSONException e)
            {
            }
        }
        return result;
    }
    
    /**
     * Looks the method up by name among the public methods that take exactly one JSONArray, so
     * cb*, inform* and private helpers cannot be reached from JavaScript. The invoked method's
     * result becomes both the return value and the success payload.
     */
    private String callAndroidMethod(String methodName, JSONArray args, String successCB, String errorCB) throws Exception
    {        
        Class<?>[] paramTypes = {JSONArray.class};
        
        Method method = null;
        
        try
        {
            // getMethod matches on the exact parameter list, so a public method with the right
            // name but another signature also ends up in the not-found branch.
            method = getClass().getMethod(methodName, paramTypes);
        }
        catch (NoSuchMethodException e)
        {
            Log.e("callAndroidMethod", "Method not found: [" + methodName + "]");
            // A missing method logs an error and returns null without calling the error callback,
            // so JavaScript waiting on a callback gets no answer.
            return null;
        }

        String result = null;
        
        try
        {
            // A void method gives null, which answers the success callback with no result.
            result = Objects.toString(method.invoke(this, args), null);
            
			if(successCB != null)
			{
				// Runs inside the same try block, so an exception thrown while delivering the
				// success callback is also reported to the error callback.
				callJSSuccessCallback(successCB, result);
			}
        }	
        catch(Exception e)
        {
			// invoke wraps what the method throws; its cause says what went wrong.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			Log.e("callAndroidMethod", "[" + methodName + "] " + cause);
			if(errorCB != null)
			{
				// The error callback receives {"result":<message>}; when the cause has no message,
				// the put removes the key and the callback gets {}.
				callJSErrorCallback(errorCB, cause.getMessage());
			}
        }
        return result;
    }
    
    /**
     * Wraps the value as {"result":value}; org.json drops a null value, so a void method's success
     * callback receives {}.
     */
    private void callJSSuccessCallback(String cbName, String retValue)
    {
    	JULog.d("callJSSuccessCallback", cbName);
    	
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("result", retValue);
        }
        catch(JSONException e)
        {
            handleException("callJSSuccessCallback", e);
        }
    	
    	// The callback is still called even if building the argument failed, because
    	// handleException only logs.
    	callJSFunctionWithArgs(cbName, jsonArgs.toString());
    }
    

    private void callJSErrorCallback(String cbName, String message)
    {
    	JULog.d("callJSErrorCallback", cbName);
    	
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("result", message);
        }
        catch(JSONException e)
        {
            handleException("callJSErrorCallback", e);
        }
    	
    	callJSFunctionWithArgs(cbName, jsonArgs.toString());
    }

    /**
     * Echoes the first argument into the web view's debug output and returns it. A missing first
     * element throws from getString, which is logged, and null is returned.
     */
    public String ConsoleLog(JSONArray params)
    {
        String sparams = null;
        
    	try
    	{
			sparams = params.getString(0);
    	}
    	catch(Exception e)
    	{
    		handleException("ConsoleLog", e);
    		return null;
    	}
		_juWebView.appendDebug(sparams);
        return sparams;
    }
    
    public void andShowSplashScreenLoader(JSONArray params)
    {
    	_juWebView.showSplash();
    }
    
    public void andHideSplashScreenLoader(JSONArray params)
    {
    	_juWebView.hideSplash();
    }

    /**
     * Expects args[0] to be a JSON string such as {"progress":"0.5"}. A missing progress makes
     * Float.parseFloat(null) throw, and callAndroidMethod then reports the error.
     */
    public void andSetSplashScreenLoaderProgress(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String progress = getJsonValue(jsonParams, "progress");
    	
    	float progressN = Float.parseFloat(progress);
    	
    	// A time of 0 asks the web view to apply the progress without a timed transition.
    	setSplashProgressWithTime(progressN, 0);
    }
    
    /**
     * Like andSetSplashScreenLoaderProgress, but also reads "time". Both values must parse as
     * floats or the call fails before the web view is touched.
     */
    public void andSetSplashProgressWithTime(JSONArray params)
    {
        JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String progress = getJsonValue(jsonParams, "progress");
    	
    	float progressN = Float.parseFloat(progress);
    	
    	String time = getJsonValue(jsonParams, "time");
    	
    	float timeN = Float.parseFloat(time);
    	
    	setSplashProgressWithTime(progressN, timeN);
    }

    private void setSplashProgressWithTime(float progress, float time)
    {
    	_juWebView.setSplashProgressWithTime(progress, time);
    }
 
    /**
     * Returns a persistent app id and creates one on the first call, so later calls return the
     * same value for as long as UserValues keeps it.
     */
    public String andGetAppId(JSONArray params)
    {
        String storedId = UserValues.getInstance().getAppId();
        JULog.d("andGetAppId", "storedId ["+storedId+"]");
        
        // An empty stored id counts as missing, so an empty string is replaced by a new id.
        if(storedId == null || storedId.length() < 1)
        {
            storedId = createAppId();
            UserValues.getInstance().setAppId(storedId);
        }
        return storedId;
    }
    
    private String createAppId()
    {
    	Random rand = new Random();
    	// nextInt(9999) gives 0 to 9998, and %04d pads it to four digits; for example 42 becomes
    	// "0042", giving "and_<androidId>0042".
    	String suffix = String.format("%04d", rand.nextInt(9999));
    	return "and_" + AppProperties.getInstance().getAndroidID() + suffix;
    }
    
    
    public String andGetLanguage(JSONArray params)
    {
    	String lang = Locale.getDefault().getLanguage();
    	
    	JULog.d("andGetLanguage", "lang ["+lang+"]");
    	
    	return lang;
    }
    
    /**
     * Returns the value stored by init, or null if init has not run.
     */
    public String andGetTimeStart(JSONArray params)
    {
    	JULog.d("andGetTimeStart", "_timeStart ["+_timeStart+"]");
    	
    	return _timeStart;
    }
    
    public String andGetAppVersion(JSONArray params)
    {
    	// Uses the numeric version code, so it returns a string like "27" and not a version name.
    	String appVersionCode = String.valueOf(AppProperties.getInstance().getAppVersionCode());
    	
    	JULog.d("andGetAppVersion", "v ["+appVersionCode+"]");
    	
    	return appVersionCode;
    }
    
    public String andGetAppBuild(JSONArray params)
    {
    	// Build and version are the same value here; both give the version code.
    	return andGetAppVersion(params);
    }
    
    
    /**
     * Returns "true" only on the first call ever and stores a non-empty flag so that every later
     * call returns "false". An empty stored flag also counts as a first launch.
     */
    public String andAppFirstLaunch(JSONArray params)
    {
    	String res = null;
        
        String storedFLF = UserValues.getInstance().getFirstLaunchFlag();
        JULog.d("andAppFirstLaunch", "storedFLF ["+storedFLF+"]");
        
        if(storedFLF == null || storedFLF.length() < 1)
        {
            JULog.d("andAppFirstLaunch", "first launch TRUE");
            res = String.valueOf(true);
            UserValues.getInstance().setFirstLaunchFlag("JU");
        }
        else
        {
            JULog.d("andAppFirstLaunch", "first launch FALSE");
        	res = String.valueOf(false);
        }
        return res;
    }
    
    /**
     * Always returns an empty string; nothing here produces a push id.
     */
    public String andGetAPNsId(JSONArray params)
    {
        return "";
    }
    
    // Facebook
    public void andDoFacebookLogin(JSONArray params)
    {
        // args[0] is the name of the JavaScript function that doFBLoginCallback will call once the
        // login flow completes.
        try
    	{
			_fbLoginCallback = params.getString(0);
    	}
    	catch(Exception e)
    	{
    		handleException("andDoFacebookLogin", e);
    		return;
    	}
        
		// Login runs asynchronously; the result arrives later through doFBLoginCallback from the
		// Facebook controller.
		FacebookController.getInstance().doLogin();
    }
    
    /**
     * Sends {"fbLoginResult":"true"} or {"fbLoginResult":"false"}, using the callback saved by the
     * latest andDoFacebookLogin.
     */
    public void doFBLoginCallback(boolean loggedIn)
    {
    	String loginRes = String.valueOf(loggedIn);
    	
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("fbLoginResult", loginRes);
        }
        catch(JSONException e)
        {
            handleException("doFBLoginCallback", e);
        }
        
    	// If no login was requested since launch, _fbLoginCallback is null and the generated call
    	// is window.null(...).
    	callJSFunctionWithArgs(_fbLoginCallback, jsonArgs.toString());
    }
    
    public void andDoFacebookLogout(JSONArray params)
    {
    	JULog.d("andDoFacebookLogout", params.toString());

    	FacebookController.getInstance().doLogout();
    }
    
    public void andDoFacebookLogoutAndRefresh(JSONArray params)
    {
    	JULog.d("andDoFBLogoutAndRefresh", params.toString());
        FacebookController.getInstance().doLogout();
        // Logs out first, then reloads the page, so the reloaded content starts without a Facebook
        // session.
        _juWebView.refreshWebView(false);
    }
    
    public void andGetSessionStatus(JSONArray params)
    {
    	JULog.d("andGetSessionStatus", params.toString());

    	String fbStatusCB;

    	// args[0] is the callback name; it is answered synchronously through informFBStatus, not
    	// through the return value.
    	try
    	{
			fbStatusCB = params.getString(0);
    	}
    	catch(Exception e)
    	{
    		handleException("andGetSessionStatus", e);
    		return;
    	}
    	
        // Three outcomes: no token gives logged=false and tokenLoaded=false; an expired token
        // gives false and true; a valid token gives true and true.
        AccessToken aToken = FacebookController.getInstance().getAccessToken();
        if(aToken != null)
        {
            if(aToken.isExpired())
            {
            	informFBStatus(fbStatusCB, false, true);
            }
            else
            {
            	informFBStatus(fbStatusCB, true, true);
            }
        }
        else
        {
        	informFBStatus(fbStatusCB, false, false);
        }
    }
    
	/**
	 * Both flags are sent as the strings "true" or "false", not as JSON booleans.
	 */
	public void informFBStatus(String fbStatusCB, boolean logged, boolean tokenLoaded)
	{
		JULog.d("informFBStatus", "fbStatusCB ["+fbStatusCB+"] logged ["+String.valueOf(logged)+"] tokenLoaded ["+String.valueOf(tokenLoaded)+"]");

        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("logged", String.valueOf(logged));
        	jsonArgs.put("tokenLoaded", String.valueOf(tokenLoaded));
        }
        catch(JSONException e)
        {
            handleException("informFBStatus", e);
        }
    	
        callJSFunctionWithArgs(fbStatusCB, jsonArgs.toString());
    }
	
    /**
     * This and the other Facebook profile getters each return a one-key JSON object as a string,
     * for example {"gender":"female"}. When the controller returns null, org.json drops the key
     * and the result is {}.
     */
    public String andGetGender(JSONArray params)
    {
        String gender = FacebookController.getInstance().getGender();

        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("gender", gender);
        }
        catch(JSONException e)
        {
            handleException("andGetGender", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetFullName(JSONArray params)
    {
        String fullName = FacebookController.getInstance().getFullName();

        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("fullName", fullName);
        }
        catch(JSONException e)
        {
            handleException("getFullName", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetUserEmail(JSONArray params)
    {
        String mail = FacebookController.getInstance().getUserEmail();
      
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("mail", mail);
        }
        catch(JSONException e)
        {
            handleException("andGetUserEmail", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetUserBirthday(JSONArray params)
    {
        String birthday = FacebookController.getInstance().getUserBirthday();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("birthday", birthday);
        }
        catch(JSONException e)
        {
            handleException("andGetUserBirthday", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetUserLanguage(JSONArray params)
    {
        String language = FacebookController.getInstance().getUserLanguage();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("language", language);
        }
        catch(JSONException e)
        {
            handleException("andGetUserLanguage", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetName(JSONArray params)
    {
        String name = FacebookController.getInstance().getName();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("name", name);
        }
        catch(JSONException e)
        {
            handleException("andGetName", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetMiddleName(JSONArray params)
    {
        String middleName = FacebookController.getInstance().getMiddleName();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("middleName", middleName);
        }
        catch(JSONException e)
        {
            handleException("andGetMiddleName", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetLastName(JSONArray params)
    {
        String lastName = FacebookController.getInstance().getLastName();

        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("lastName", lastName);
        }
        catch(JSONException e)
        {
            handleException("andGetLastName", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetSmallAvatar(JSONArray params)
    {
        String smallAvatar = FacebookController.getInstance().getSmallAvatar();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("smallAvatar", smallAvatar);
        }
        catch(JSONException e)
        {
            handleException("andGetSmallAvatar", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetUserId(JSONArray params)
    {
        String userId = FacebookController.getInstance().getUserID();
        // Unlike the other getters, a null id is replaced with "" so JavaScript always gets a
        // userId key.
        if(userId == null)
        {
            Log.e("andGetUserId", "FB UserID es null.");
            userId = "";
        }
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("userId", userId);
        }
        catch(JSONException e)
        {
            handleException("andGetUserId", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetAccessToken(JSONArray params)
    {
        String strAToken = "";
        
        // With no token, an error is logged and accessToken is sent as "", so JavaScript always
        // gets the key.
        AccessToken aToken = FacebookController.getInstance().getAccessToken();
        if(aToken != null)
        {
            strAToken = String.valueOf(aToken.getToken());
        }
        else
        {
            Log.e("andGetAccessToken", "Access token es null.");
        }
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("accessToken", strAToken);
        }
        catch(JSONException e)
        {
            handleException("andGetAccessToken", e);
        }
        
        return jsonArgs.toString();
    }
    
    public String andGetUserThirdPartyId(JSONArray params)
    {
        String thirdPartyId = FacebookController.getInstance().getUserThirdPartyId();
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("thirdPartyId", thirdPartyId);
        }
        catch(JSONException e)
        {
            handleException("andGetUserThirdPartyId", e);
        }
        
        return jsonArgs.toString();
    }
    
    public void andFriendListWithoutApp(JSONArray params)
    {
    	// Expects args[0] to be a JSON string with a "callback" key; the friend list arrives later
    	// through cbFriendsWithoutApp.
    	JSONObject jsonParams = jsonArrayToObject(params);

    	try
    	{
			_cbFriendsWithoutApp = getJsonValue(jsonParams, "callback");
    	}
    	catch(Exception e)
    	{
    		handleException("getFriendsWithoutApp", e);
    		return;
    	}
    	
    	FacebookController.getInstance().getFriendsListWithoutApp();
    }
    
	/**
	 * Called by the Facebook controller with the friend data. A null result is replaced with an
	 * empty list so JavaScript always gets a data value.
	 */
	public void cbFriendsWithoutApp(JSONObject data)
	{
        JSONObject jsonArgs = new JSONObject();
        String result = "{\"data\":[]}";
        
        if(data != null)
        {
        	result = data.toString();
        }
        
        try
        {
        	// The data is put in as a string, so JavaScript receives it nested, for example
        	// {"data":"{\"data\":[]}"}, and has to parse it a second time.
        	jsonArgs.put("data", result);
        }
        catch(JSONException e)
        {
            handleException("cbFriendsWithoutApp", e);
        }
        
        callJSFunctionWithArgs(_cbFriendsWithoutApp, jsonArgs.toString());
    }
	
    public void andSendRequest(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);

    	// The callback name is saved before the request is sent so that cbSendRequest can find it
    	// when the dialog returns.
    	_cbSendRequest = getJsonValue(jsonParams, "callback");
    	
    	String toIds = getJsonValue(jsonParams, "toIds");
    	String title = getJsonValue(jsonParams, "title");
    	String message = getJsonValue(jsonParams, "message");
    	String data = getJsonValue(jsonParams, "data");
    	
        // Absent keys are passed to sendRequest as null.
        FacebookController.getInstance().sendRequest(toIds, title, message, data);
    }
    
	/**
	 * Reports the request result. The error flag is sent as a string, and null to or request
	 * values are left out of the object by org.json.
	 */
	public void cbSendRequest(String to, String request, boolean error)
	{
    	JULog.d("cbSendRequest", "to ["+to+"], request ["+request+"], error ["+String.valueOf(error)+"]");
    	
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("toIds", to);
        	jsonArgs.put("request", request);
        	jsonArgs.put("error", String.valueOf(error));
        }
        catch(JSONException e)
        {
            handleException("cbSendRequest", e);
        }
    	
        callJSFunctionWithArgs(_cbSendRequest, jsonArgs.toString());
    }
	
    public void andRemoveRequest(JSONArray params)
    {
    	// getCSValues splits args[0] on commas, so a request id that contains a comma is cut, and
    	// only the first piece is used.
    	String paramsArray[] = getCSValues(params);
    	    	
    	String requestId = paramsArray[0];
        
        FacebookController.getInstance().removeRequest(requestId);
    }
    
    public void andGetFriend(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	// Expects args[0] as "callback,userId", for example "onFriend,12345". With fewer than two
    	// parts, the indexing throws and the error callback is used.
    	_cbGetFriend = paramsArray[0];
    	String userId = paramsArray[1];
    	  	
        FacebookController.getInstance().getFriend(userId);
    }
    
    /**
     * The data string is sent as a string value, the same as in cbFriendsWithoutApp.
     */
    public void cbGetFriend(String data)
    {
    	JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("data", data);
        }
        catch(JSONException e)
        {
            handleException("cbGetFriend", e);
        }
    	
        callJSFunctionWithArgs(_cbGetFriend, jsonArgs.toString());
    }
	
    //Permisos
    public void andSetPermission(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	// Only the first comma-separated part is passed on, so a list like "email,user_friends"
    	// arrives as just "email".
    	String permisos = paramsArray[0];
    	      	
        FacebookController.getInstance().setReadPermission(permisos);
    }
    
    public void andSetPublishPermission(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	String permisos = paramsArray[0];
    	      	
        FacebookController.getInstance().setPublishPermission(permisos);
    }

    /**
     * Returns {"permission":"true"} or {"permission":"false"} for the first comma-separated part
     * of args[0].
     */
    public String andGetPermission(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	String permission = paramsArray[0];
    	      	
        boolean hasPermission = FacebookController.getInstance().getPermission(permission);
        
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("permission", String.valueOf(hasPermission));
        }
        catch(JSONException e)
        {
            handleException("andGetPermission", e);
            return null;
        }
        
        return jsonArgs.toString();
    }

    public void andSetNewUserScore(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	String score = paramsArray[0];
        FacebookController.getInstance().setNewUserScore(score);
    }
    
    public void andPublishStory(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);

    	String actionId = getJsonValue(jsonParams, "actionId");
    	String appNamespace = getJsonValue(jsonParams, "appNamespace");
    	String objectId = getJsonValue(jsonParams, "objectId");
    	String url = getJsonValue(jsonParams, "url");
    	String image = getJsonValue(jsonParams, "image");
    	String start_time = getJsonValue(jsonParams, "start_time");
    	String end_time = getJsonValue(jsonParams, "end_time");
    	String expires_in = getJsonValue(jsonParams, "expires_in");
    	String ref = getJsonValue(jsonParams, "ref");
    	String explicitly_shared = getJsonValue(jsonParams, "explicitly_shared");
    	String share_message = getJsonValue(jsonParams, "share_message");
    	
        FacebookController.getInstance().publishStory(  actionId,
                                                        appNamespace,
                                                        objectId,
                                                        url,
                                                        image,
                                                        start_time,
                                                        end_time,
                                                        expires_in,
                                                        ref,
                                                        explicitly_shared,
                                                        share_message);
    }
    
    //GetAvailableVirtualGoods
    public void andGetAvailableVirtualGoods(JSONArray params)
    {
    	// Expects args[0] as "callback,prod1,prod2,…". The first part is the callback name, and
    	// the rest are product ids.
    	String paramsArray[] = getCSValues(params);
    	
    	_cbGetAvailableVirtualGoods = paramsArray[0];
    	
		// For "cb,gold,gems", the split has 3 parts, so prodsLen is 2 and productIds is
		// ["gold","gems"]; a bare "cb" gives an empty product array.
		int prodsLen = paramsArray.length-1;
    	String[] productIds = new String[prodsLen];
    	
    	for(int i=0; i<prodsLen; i++)
    	{
    		productIds[i] = paramsArray[i+1];
    	}
    	
    	InAppBillingController.getInstance().getAvailableVirtualGoods(productIds);
    }
    
    /**
     * Called by the billing controller and answers with {"products":{"valid":[…],"invalid":[…]}};
     * if building the JSON fails, no callback is sent.
     */
    public void cbGetAvailableVirtualGoods(ArrayList<String> available, ArrayList<String> notAvailable)
    {
	    JSONObject result = new JSONObject();
	    
	    try
	    {
		    JSONObject products = new JSONObject();

		    products.put("valid", available);
		    products.put("invalid", notAvailable);
		    
		    result.put("products", products);
	    }
	    catch(JSONException e)
	    {
	        handleException("cbGetAvailableVirtualGoods", e);
	        return;
	    }
	    
	    callJSFunctionWithArgs(_cbGetAvailableVirtualGoods, result.toString());
    }

    //BuyVirtualGoods
    public void andBuyVirtualGood(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String productId = getJsonValue(jsonParams, "productId");
    	// The callback is stored before the purchase starts, because the result comes back
    	// asynchronously through cbBuyVirtualGood.
    	_cbBuyVirtualGood = getJsonValue(jsonParams, "callback");
    	String extraData = getJsonValue(jsonParams, "extraData");
    	
    	InAppBillingController.getInstance().buyVirtualGood(productId, extraData);
    }

    /**
     * Adds status keys to the controller's result object and forwards it. error takes precedence
     * over canceled, and the success flag adds no key. result must not be null, since it is
     * written to before anything else.
     */
    public void cbBuyVirtualGood(boolean error, String errorMessage, boolean canceled, boolean success, JSONObject result)
    {
	    try
	    {
	    	if(error)
	    	{
	    		result.put("error", "true");
	    		result.put("error_message", errorMessage);
	    	}
	    	else if(canceled)
	    	{
	    		result.put("canceled", "true");
	    	}
	    }
	    catch(JSONException e)
	    {
	        handleException("cbGetAvailableVirtualGoods", e);
	        return;
	    }
	
	    callJSFunctionWithArgs(_cbBuyVirtualGood, result.toString());
    }
	
    //Popups
    public void andShowErrorAlertPopup(JSONArray params)
    {
    	// Only one error popup at a time: while one is open, further show requests are ignored
    	// until andCloseErrorAlertPopup clears the field.
    	if(_curErrorPopup == null)
    	{
        	JSONObject jsonParams = jsonArrayToObject(params);
        	
        	String title = getJsonValue(jsonParams, "title");
        	String message = getJsonValue(jsonParams, "message");
        	String buttonTitle = getJsonValue(jsonParams, "refreshButtonTitle");
        	
    		_curErrorPopup = new ErrorAlertPopup(_juWebView, title, message, buttonTitle);
    		_curErrorPopup.show();
    	}
    }
    
    public void andCloseErrorAlertPopup(JSONArray params)
    {
    	if(_curErrorPopup != null)
    	{
    		_curErrorPopup.close();
    		// Clearing the field is what lets the next andShowErrorAlertPopup open a new popup.
    		_curErrorPopup = null;
    	}
    }
    
    public void andShowNewVersionAlertPopup(JSONArray params)
    {
    	NewVersionController.getInstance().showNewVersionPopup(_juWebView);
    }
    
    public void andIVersionCheckNewVersion(JSONArray params)
    {
    	// The answer arrives later through cbIsNewVersion.
    	NewVersionController.getInstance().checkNewVersion(_juWebView);
    }
    
    public void cbIsNewVersion(boolean newVersion)
    {
    	JULog.d("cbIsNewVersion", "newVersion ["+newVersion+"]");
    	
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("isNewVersion", String.valueOf(newVersion));
        }
        catch(JSONException e)
        {
        	handleException("cbIsNewVersion", e);
        }
        
		// Sends {"isNewVersion":"true"} or {"isNewVersion":"false"} to the fixed global callback.
		callJSFunctionWithArgs(IS_NEW_VERSION_CALLBACK, jsonArgs.toString());
    }
    
    public String andGetURLNode(JSONArray params)
    {
    	String urlNode = AppProperties.getInstance().getURLNode();
    	
    	JULog.d("andGetURLNode", "urlNode ["+urlNode+"]");
    	
    	return urlNode;
    }
    
    public void andStartInternetReachability(JSONArray params)
    {
    	try
    	{
			// args[0] names the function that informReachabilityChange calls on each connectivity
			// change; if it is missing, the error is logged and monitoring still starts with a
			// null callback.
			_reachabilityCallbackName = params.getString(0); 
    	}
    	catch(Exception e)
    	{
    		handleException("andStartInternetReac", e);
    	}
    	
    	// Each call builds a new controller and replaces the field; the lifecycle methods only
    	// reach the latest one.
    	_reachabilityCtrl = new ReachabilityController(_appContext);
    	_reachabilityCtrl.start();
    }
    
    /**
     * Called by the reachability monitor with the new state and sends {"reachable":"true"} or
     * {"reachable":"false"}.
     */
    public void informReachabilityChange(boolean connected)
    {
        JSONObject jsonArgs = new JSONObject();
        
        try
        {
        	jsonArgs.put("reachable", String.valueOf(connected));
        }
        catch(JSONException e)
        {
            handleException("onReachabilityChange", e);
        }
    	
        callJSFunctionWithArgs(_reachabilityCallbackName, jsonArgs.toString());
    }
    
    //AndroidAnalyticsPlugin
    public void andGATrackPageView(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	// Only the first comma-separated part of args[0] is used as the page name.
    	String page = paramsArray[0];
    	
        AnalyticsController.getInstance().setPageView(page);
    }
    
    public void andGATrackEvent_NEW(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);

    	String category = getJsonValue(jsonParams, "category");
    	String action = getJsonValue(jsonParams, "action");
    	String label = getJsonValue(jsonParams, "label");
    	
    	// value must be a plain integer string; a missing value or one such as "1.5" makes
    	// Long.parseLong throw, and the event is not sent.
    	long value = Long.parseLong(getJsonValue(jsonParams, "value"));
        
    	AnalyticsController.getInstance().trackEventNEW(category, action, label, value);
    }
    
    public void andGASetCustomDimension(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	    	
    	// Expects args[0] as "index,value", for example "3,premium", where the index must parse as
    	// an int. A value that contains a comma is cut at that comma.
    	int index = Integer.parseInt(paramsArray[0]);
    	String value = paramsArray[1];
        
    	AnalyticsController.getInstance().setCustomDimension(index, value);
    }

    public void andGATrackTime(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String category = getJsonValue(jsonParams, "category");

    	// Locale.US is used so that "." is always read as the decimal point and "," as grouping,
    	// whatever the device locale is.
    	DecimalFormat formatter = getUSFormatter();
    	long intervalNum = 0;
    	
    	String intervalStr = getJsonValue(jsonParams, "interval");
    	try 
        {
    		// parse reads from the start of the string, and longValue drops the fraction. For
    		// example, "1,500.7" gives 1500, and "250ms" gives 250. Text with no leading number is
    		// logged, and the call stops there.
    		intervalNum = formatter.parse(intervalStr).longValue();
		} 
        catch (ParseException e)
		{
    		Log.e("andGATrackTime", "Error parsing interval ["+intervalStr+"]");
			return;
		}
    	String name = getJsonValue(jsonParams, "name");
    	String label = getJsonValue(jsonParams, "label");
        
    	AnalyticsController.getInstance().trackTime(category, intervalNum, name, label);
    }
    
    public void andGATransaction(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String transactionId = getJsonValue(jsonParams, "transactionId");
    	String affiliation = getJsonValue(jsonParams, "affiliation");
    	String currencyCode = getJsonValue(jsonParams, "currencyCode");
    	
    	String productName = getJsonValue(jsonParams, "productName");
    	String productSKU = getJsonValue(jsonParams, "productSKU");
    	String productCategory = getJsonValue(jsonParams, "productCategory");
    	
    	DecimalFormat formatter = getUSFormatter();
    	
    	double priceNum = 0;
    	
    	String priceStr = getJsonValue(jsonParams, "price");
    	try 
        {
    		// Same US parsing as above: "1,299.99" gives 1299.99. An unparseable price stops the
    		// whole transaction.
    		priceNum = formatter.parse(priceStr).doubleValue();
		} 
        catch (ParseException e)
		{
    		Log.e("andGATransaction", "Error parsing price ["+priceStr+"]");
			return;
		}
    	
    	long quantityNum = 0;
    	
    	String quantityStr = getJsonValue(jsonParams, "quantity");
    	try 
        {
    		// quantity is optional; when it is absent, 0 is sent. A quantity that is present but
    		// can't be parsed stops the transaction.
    		if(quantityStr != null)
    		{
    			quantityNum = formatter.parse(quantityStr).longValue();
    		}
		} 
        catch (ParseException e)
		{
    		Log.e("andGATransaction", "Error parsing quantity ["+quantityStr+"]");
			return;
		}

    	AnalyticsController.getInstance().sendTransaction(  transactionId,
                                                            affiliation,
                                                            currencyCode,
                                                            productName,
                                                            productSKU,
                                                            productCategory,
                                                            priceNum,
                                                            quantityNum);
    }
    
    private DecimalFormat getUSFormatter()
    {
    	// NumberFormat.getInstance(Locale.US) returns a DecimalFormat, which makes the cast hold;
    	// a new instance is made on each call.
    	return (DecimalFormat)NumberFormat.getInstance(Locale.US);
    }
    
    // User/persisten values methods
    public String andGetUserBoolValue(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String key = getJsonValue(jsonParams, "key");
    	// The result is returned as the string "true" or "false", which JavaScript has to compare
    	// as text.
    	boolean value = UserValues.getInstance().getBool(key);
    	
    	JULog.d("andGetUserBoolValue", "key ["+key+"] value ["+value+"]");
    	
    	return String.valueOf(value);
    }
    
    public void andSetUserBoolValue(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String key = getJsonValue(jsonParams, "key");
    	String boolStr = getJsonValue(jsonParams, "value");

    	// parseBoolean gives true only for "true" in any letter case, so a missing or any other
    	// value stores false.
    	boolean value = Boolean.parseBoolean(boolStr);
    	UserValues.getInstance().setBool(key, value);
    }
    
    public String andGetUserStringValue(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String key = getJsonValue(jsonParams, "key");
    	// Returns the stored string as it is; JavaScript gets null when getString returns null.
    	String value = UserValues.getInstance().getString(key);
    	
    	JULog.d("andGetUserStringValue", "key ["+key+"] value ["+value+"]");
    	
    	return value;
    }

    public void andSetUserStringValue(JSONArray params)
    {
    	JSONObject jsonParams = jsonArrayToObject(params);
    	
    	String key = getJsonValue(jsonParams, "key");
    	// An absent value key passes null to setString.
    	String value = getJsonValue(jsonParams, "value");
    	
    	UserValues.getInstance().setString(key, value);
    }

    //Audio
    public String andLoadAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	String url = paramsArray[1];
    	// Expects args[0] as "id,url,type", for example "bgm,sounds/a.mp3,1". The type must parse
    	// as an int, so a URL that contains a comma moves the parts out of place.
    	int type = Integer.parseInt(paramsArray[2]);
    	
     	int msDuration = AudioController.getInstance().load(id, url, type);
        
        JSONObject result = new JSONObject();
         
         try
         {
        	 // The duration is given in milliseconds and reported in whole seconds using integer
        	 // division: 2500 ms becomes "2", and anything under 1000 ms becomes "0".
        	 result.put("duration", String.valueOf(msDuration/1000));
         }
         catch(JSONException e)
         {
             handleException("andLoadAudio", e);
         }
         
         return result.toString();
    }
    
    public void andPlayAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	String url = paramsArray[1];
    	
    	// Expects "id,url,loop,type". loop is true only for the text "true"; any other value plays
    	// once.
    	boolean loop = Boolean.parseBoolean(paramsArray[2]);
    	
    	int type = Integer.parseInt(paramsArray[3]);
    	
    	AudioController.getInstance().play(id, url, loop, type);
    }

    public void andStopAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	// Expects "id,type", the same layout as pause and resume.
    	int type = Integer.parseInt(paramsArray[1]);
    	
    	AudioController.getInstance().stop(id, type);
    }
    
    public void andPauseAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	int type = Integer.parseInt(paramsArray[1]);
    	
    	AudioController.getInstance().pause(id, type);
    }
    
    public void andResumeAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	int type = Integer.parseInt(paramsArray[1]);
    	
    	AudioController.getInstance().resume(id, type);
    }
    
    public void andSetVolumeAudio(JSONArray params)
    {
    	String paramsArray[] = getCSValues(params);
    	
    	String id = paramsArray[0];
    	// Expects "id,volume,type", where the volume must parse as a float, for example
    	// "bgm,0.5,1".
    	float volume = Float.parseFloat(paramsArray[1]);
    	int type = Integer.parseInt(paramsArray[2]);
    	
    	AudioController.getInstance().setVolume(id, volume, type);
    }
    
    //Others
    public void andRefreshWebView(JSONArray params)
    {
        // Reloads with false, the same call that andDoFacebookLogoutAndRefresh makes after logout.
        _juWebView.refreshWebView(false);
    }

    public void andRateShowPopup(JSONArray params)
    {   
        // The user's choice comes back through the three rateUser* methods, which call fixed
        // global JavaScript functions.
        RateAppController.getInstance().showRateDialog(_juWebView);
    }
    
    public void rateUserDidAttemptToRateApp()
    {
    	// These rate methods call their function with no arguments, because callJSFunction passes
    	// null args.
    	callJSFunction("rate_UserDidAttemptToRateApp");
    }
    
    public void rateUserDidDeclineToRateApp()
    {
    	callJSFunction("rate_UserDidDeclineToRateApp");
    }
    
    public void rateUserDidRequestReminderToRateApp()
    {
        callJSFunction("rate_UserDidRequestReminderToRateApp");
    }  

    //others helper methods
    @Override
    public void onPause()
    {
    	// Each lifecycle method does nothing until andStartInternetReachability has created a
    	// controller.
    	if(_reachabilityCtrl != null)
    	{
    		_reachabilityCtrl.onPause();
    	}
    }
    
    @Override
    public void onResume()
    {
    	if(_reachabilityCtrl != null)
    	{
    		_reachabilityCtrl.onResume();
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	if(_reachabilityCtrl != null)
    	{
    		_reachabilityCtrl.onDestroy();
    	}
    }
    
    public void callJSFunction(String funcName)
    {
    	// A null args value produces an empty call, for example
    	// window.rate_UserDidDeclineToRateApp().
    	callJSFunctionWithArgs(funcName, null);
    }
    
    public void callJSFunctionWithArgs(String funcName, String args) 
    {
    	JULog.d("callJSFunctionWithArgs", "CALL funcName:["+funcName+"], args ["+args+"]");
    	
        // Builds the call as text. For example, "onLogin" with {"fbLoginResult":"true"} gives
        // window.onLogin({"fbLoginResult":"true"}), so the function must be global on window.
        String jsCall = "window." + funcName;
        
        if (args != null)
        {
            jsCall = jsCall.concat("(" + args + ")");
        }
        else
        {
        	jsCall = jsCall.concat("()");
        }

        // The callback name and args are put into the script as they are, so a name that isn't a
        // valid property name breaks the generated script.
        _juWebView.evalJS(jsCall);
    }
    
	/**
	 * Only logs; callers go on afterwards, so a callback may still be sent with partly built
	 * arguments.
	 */
	private void handleException(String tag, Exception e)
	{
		Log.e(tag, "Error ["+e.getMessage()+"]");
		e.printStackTrace();
	}
	
	private JSONObject jsonArrayToObject(JSONArray ja)
	{	
    	JSONObject object = null;
    	try
    	{
			// Expects the first array element to be a JSON object encoded as a string, for example
			// ["{\"key\":\"k\"}"]. On failure it returns null, and getJsonValue then gives null
			// for every key.
			object = new JSONObject(ja.getString(0));
    	}
    	catch(Exception e)
    	{
    		handleException("jsonArrayToObject", e);
    	}
    	return object;
	}
	
	private String[] getCSValues(JSONArray params)
	{
		String[] paramsArray = null;
		
		try
		{
			String sparams = params.get(0).toString();
			// TextUtils.split gives an empty array for an empty string, so callers indexing [0]
			// throw, and callAndroidMethod reports the error.
			paramsArray = TextUtils.split(sparams, ",");
		}
		catch (JSONException e) 
		{
			handleException("getCSValues", e);
			e.printStackTrace();
		}
		
		// Returns null when args has no first element, and callers' indexing then throws in the
		// same way.
		return paramsArray;
	}
}
