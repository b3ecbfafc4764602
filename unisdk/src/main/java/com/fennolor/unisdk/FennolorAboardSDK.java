/*
 * Connects FennoLorSDK to the SDKBase lifecycle for initialization, login, logout, payment, user
 * info reports, activity results and string-keyed custom actions. initImpl reads the init config
 * and starts FennoLorSDK with a listener that turns result codes into initSucceed, login success
 * or login failure. If the first attempt reports -9999, it starts a second attempt with a nested
 * listener. A successful login goes through onLoginSuccess, which writes the suffixed token and
 * user id into the account and caches them in static fields; code 13 refreshes that cache and the
 * getAccountInfo action reads it. Payments take the notify URL from the order ext before calling
 * FennoLorSDK.pay, and unknown custom actions go to UnisdkInterfacePlugin and then to the base
 * class.
 */
package com.fennolor.unisdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.fennolor.sdk.core.config.ConfigReader;
import com.fennolor.sdk.core.open.SDKBase;
import com.fennolor.sdk.core.open.SDKInterface;
import com.fennolor.sdk.core.open.UserInfo;
import com.fennolor.sdk.core.param.OrderParams;
import com.fennolor.sdk.core.param.Param;
import com.fennolor.sdk.core.util.LogUtil;
import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.plugin.ThirdSDKUtils;
import com.fennolor.sdk.plugin.FennoLorSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FennolorAboardSDK extends SDKBase {

	private static final String TAG = FennolorAboardSDK.class.getName();
	private static final int CHANNEL_ID = 7;
	private static final String CHANNEL_NAME = "Fennolor";
	private static final String VERSION = "0.0.1";
	/**
	 * Set only by onLoginSuccess, from the uni_userid field of the login response.
	 */
	private static String USER_NAME= "";
	/**
	 * These three static caches are shared by every instance. onLoginSuccess and code 13 write
	 * them, and getAccountInfo returns them, so they hold empty strings until one of those runs.
	 */
	private static String save_curToken = "";
	private static String save_curOpenId = "";
	private static String save_curUserId = "";
	/**
	 * Assigned only in initImpl. If onLoginSuccess runs before that, reading appId throws inside
	 * its try and login is reported as failed.
	 */
	Map<String,Param> initParams = null;
	
	@Override
	public int getChannelId() {
		return CHANNEL_ID;
	}

	@Override
	public String getChannelName() {
		return CHANNEL_NAME;
	}

	@Override
	protected String getVersion() {
		return VERSION;
	}

	public String getChannelAppid() {
		// Reads appId from the init config on every call rather than from a cached value.
		return getInitConfig().get("appId").getStringValue();
	}

	@Override
	protected ConfigReader getConfigReader() {
		return new FennolorConfigReader(getActivity());
	}

	@Override
	protected void initImpl() {
		LogUtil.i(TAG, "sdk init");
		
		 // Kept in a field so onLoginSuccess can append the appId to the token later.
		 initParams = getInitConfig();
		String APP_ID = initParams.get("appId").getStringValue();
		String APP_KEY =initParams.get("appKey").getStringValue();
		String sdkserver_address =initParams.get("server_oauth_url").getStringValue();//你门的sdk服务器ip地址xxx.xxx.xxx.xxx
		String sdkserver_back_address =initParams.get("server_back_url").getStringValue();//你门的sdk服务器ip地址xxx.xxx.xxx.xxx
		String strHostUrl = initParams.get("server_host_url").getStringValue ();
		String strHostBackUrl = initParams.get("server_host_back_url").getStringValue ();
		// Both lists hold the primary address first and the backup address second, in the order
		// they are read from the config.
		ArrayList<String> urlArr = new ArrayList<String>();
	    urlArr.add(sdkserver_address);
	    urlArr.add(sdkserver_back_address);
	    
	    ArrayList<String> hostArr = new ArrayList<String>();
	    hostArr.add( strHostUrl );
	    hostArr.add( strHostBackUrl );
	    
	    // Handles results from the first init call; login results also come through here.
	    ZLCallbackListener listener = new ZLCallbackListener(){
			@SuppressWarnings("unused")
			@Override
			public void onResponse (int code, String response) { 
				switch (code) {
                case 0://登录回调
                	// Code 0 carries the login response JSON, which onLoginSuccess parses.
                	onLoginSuccess(code, response);
                    break;
                case -2: //登录回调
                case 3: //登录回调
                	// Codes -2 and 3 are passed to login_listener, which reports loginFailed for
                	// both.
                	login_listener.onResponse(code, response);
                	break;
                case -9999: //一次失败重新初始化
                	// The retry listener handles the same codes as the outer one except -9999,
                	// which falls to default. A second -9999 therefore starts no further attempt.
                	ZLCallbackListener listener = new ZLCallbackListener(){
						@Override
						public void onResponse(int code, String response) {
							switch (code) {
			                case 0://登录回调
			                	onLoginSuccess(code, response);
			                    break;
			                case -2: //登录回调
			                case 3: //登录回调
			                	login_listener.onResponse(code, response);
			                	break;
			                case 10000://切换回来二次初始化回调
			                	LogUtil.d("fennolor", "init success from twice");
			        			// The isInit guard means initSucceed fires only once, even if both
			        			// attempts report 10000.
			        			if(!isInit())
			        				initSucceed("sdk init success info");
			                    break;
			                case 13:
			                	// Each key is read in order, and a missing key throws
			                	// JSONException. For example, a response that has token but no
			                	// openid updates save_curToken, then stops and keeps the old
			                	// openid and userid.
			                	if(response != null && !TextUtils.isEmpty(response)){
			                		try {
										JSONObject obj = new JSONObject(response);
										save_curToken = obj.getString("token");
										save_curOpenId = obj.getString("openid");
										save_curUserId = obj.getString("userid");
										
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("REFRESH_ACCOUNTINFO", "REFRESH_ACCOUNTINFO data error!");
											}
			                		}
			                	break;
			                default: break;
			                }
						}
					};
                    // The retry reuses the same app id, key and address lists captured from the
                    // outer method.
                    FennoLorSDK.init(getActivity(), listener, APP_ID, APP_KEY, urlArr, hostArr);  //一次失败重新初始化                    
                    break;
                case 10000://初始化成功回调
                	LogUtil.d("fennolor", "init success from once");
        			if(!isInit())
        				initSucceed("sdk init success info");
                    break;
                case 13:
                	if(response != null && !TextUtils.isEmpty(response)){
                		try {
							JSONObject obj = new JSONObject(response);
							save_curToken = obj.getString("token");
							save_curOpenId = obj.getString("openid");
							save_curUserId = obj.getString("userid");
							
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("REFRESH_ACCOUNTINFO", "REFRESH_ACCOUNTINFO data error!");
							}
                		}
                	break;
                default:
                	break;
            	}
	    	}
	    };
	    
        // Starts the first init attempt. Its result codes arrive in the listener above.
        FennoLorSDK.init(getActivity(), listener, APP_ID, APP_KEY, urlArr, hostArr);        
        String strAgreementurl = initParams.get("agreementurl").getStringValue ();
        // The agreement URL is passed on only when it is non-null and non-empty; otherwise only an
        // error is logged.
        if (null != strAgreementurl && !strAgreementurl.equals("")) {
        	FennoLorSDK.setAgreementUrl( strAgreementurl );
        } else {
        	Log.e("fennolor", "strAgreementurl param config error");
        }
	}

	    /**
	     * A field initializer, so it already exists before any init callback forwards codes -2 or
	     * 3 to it. Codes other than 0, -2 and 3 are ignored.
	     */
	    ZLCallbackListener login_listener = new ZLCallbackListener(){
		@SuppressWarnings("unused")
		@Override
		public void onResponse( int code, String paramString ) 
		{
			switch (code) {
            case 0://登录回调
            	onLoginSuccess(code, paramString);
                break;
            case -2: //登录回调
            	loginFailed("Login failed!");
            	break;
            case 3: //登录回调
            	loginFailed("Login failed!");
            	break;
            }
		}
	};

    @Override
    protected void doLoginImpl() {
		LogUtil.i("fennolor", "user login");
			// No listener is passed here. Login outcomes return through codes 0, -2 and 3 of the
			// listener registered in initImpl.
			FennoLorSDK.start(getActivity());
        LogUtil.i("fennolor", "user login after start");
    }

    @Override
    protected void doLogoutImpl() {
        LogUtil.i(TAG, "user logout");
		// Reports logout success at once, without calling into FennoLorSDK.
		logoutSucceed();
    }

	@Override
	public String getPayInfo ( String payInfo) {
		// Returns an empty string whatever payInfo contains.
		return "";
	}

	ZLPayCallbackListener pay_listener = new ZLPayCallbackListener()
	{
		@Override
		public void onResponse( int paramInt, String paramBillId, String orderid ) 
		{
			// Code 8 reports success, 9 failure and 10 cancellation; any other code is ignored and
			// reports nothing.
			switch (paramInt) {
            case 8: 
            	paySucceed( "pay success!" );
                break;
            case 9: 
            	payFailed( "pay failed!" );
            	break;
            case 10: 
            	payCancelled( "pay cancelled!");
            	LogUtil.d("fennolor", "pay cancel orderid = " + orderid);
            	break;
            default:
            	break;
        	}
		}
	};

    @Override
    protected void doPayImpl(OrderParams orderParams) {
        LogUtil.i(TAG, "doPayImpl begin");
        
        String ext = orderParams.getExt();
        String NoticeUrl = "";
        // The order ext must be JSON with a "NotifyUrl" key. Without it, the user sees a toast,
        // payFailed is reported and FennoLorSDK.pay is never called.
        try {
			// If ext is not valid JSON or lacks NotifyUrl, the catch below runs. That includes an
			// empty string, and a null ext also fails here.
			JSONObject jsonobj = new JSONObject(ext);
			 NoticeUrl = jsonobj.getString ("NotifyUrl");
			} catch (JSONException e) {
				 e.printStackTrace();			
				 Toast.makeText( getActivity(), "网络繁忙，请重新支付", Toast.LENGTH_LONG ).show();
				 payFailed( "pay failed info");
				 return;
			}
        Log.e("fennolor", "getRoleId："+orderParams.getRoleId());
		// Price and server id are sent as decimal strings; for example, a price of 600 becomes
		// "600". The fixed "1" and empty string arguments are passed as they are.
		FennoLorSDK.pay(getActivity()
				, orderParams.getProductId()
				, orderParams.getOrderNum()
				, Integer.toString(orderParams.getPrice())
				, "1"
				, Integer.toString(orderParams.getServerId())
				, NoticeUrl
				, orderParams.getRoleId()
				, ""
				, pay_listener);

		LogUtil.i("fennolor", "doPayImpl end");
    }

	@Override
	public void submitUserInfo( UserInfoType type, UserInfo userinfo, SDKInterface.CompleteCallBack callBack) {   
		// On LOGIN, the role id goes to FennoLorSDK only when it is non-empty; otherwise only an
		// error is logged.
		if(UserInfoType.LOGIN == type){
			String aRoleId = userinfo.getRoleId();
			if( aRoleId != null && !aRoleId.equals("")){
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("RoleId",aRoleId);
				FennoLorSDK.submitExtendInfo(params);
			}
			else{
				Log.e("fennolor", "submitExtendInfo RoleId can not found");
			}
		}
		if( UserInfoType.ROLE_LEVEL_CHANGE == type){
			// A level change is both traced as a LevelAchieved event and logged with a "level"
			// parameter holding the same value.
			if (null != userinfo && null != userinfo.getLv()) {
				FennoLorSDK.traceEvent( "LevelAchieved", userinfo.getLv());
				Map<String,String> logparam = new HashMap<String,String>();
				logparam.put("level", userinfo.getLv());
				FennoLorSDK.addLoggerWihtFaceBook("LevelAchieved", logparam);
			}
		}
		// The base class receives every type after the handling above, including types this method
		// does not treat.
		super.submitUserInfo(type, userinfo, callBack);
	}

	@Override
	public boolean onKeyDown(int actionCode, KeyEvent action, SDKInterface.CompleteCallBack callBack) 
	{
		if( actionCode == KeyEvent.KEYCODE_BACK){
			// The back key returns false without reaching the base class, so the base class never
			// handles it.
			return false;
		}	
		return super.onKeyDown(actionCode, action, callBack);
	}
	
	@Override
	public void onActivityResult( int _requestCode, int _resultCode, Intent _data, SDKInterface.CompleteCallBack _callback )
	{
		// The base class handles the result before FennoLorSDK does.
		super.onActivityResult( _requestCode, _resultCode, _data, _callback );
		FennoLorSDK.handleActivityResult(_requestCode, _resultCode, _data);
	}

	@Override
	public String customAction( String _action, HashMap<String, String> _request, SDKInterface.CustomActionCallBack _cb) 
	{
		// Stays empty for every matched action that does not return early, so those actions return
		// "".
		String handleRes = "";
		if( _action.equals( "showUserCenter" ) ){
			FennoLorSDK.startUserCenter();
		}else if( _action.equals( "share2Facebook" ) ){
			 shareApp( _request );
		 }else if( _action.equals( "sendAdjustEvent" ) ){
			 String eventName = _request.get ("eventToken");//事件token
			 String eventValue = _request.get ("eventValue");
			 // An event is tracked only when eventToken is non-empty.
			 if( null != eventName && !TextUtils.isEmpty(eventName)){
				AdjustEvent adjustEvent = new AdjustEvent(eventName);			
				if( eventValue != null && !TextUtils.isEmpty(eventValue)){	
					try {
							// adjustType, extKey and extValue are all required, even for pay. If
							// any is missing, the JSONException is logged and the event is still
							// tracked with no revenue or parameters.
							JSONObject jsonobj = new JSONObject( eventValue );
							
							String adjustType = jsonobj.getString("adjustType");
							String keyStr = jsonobj.getString ("extKey");
							String valueStr = jsonobj.getString ("extValue");
							 // Example:
							 // {"adjustType":"pay","extKey":"k","extValue":"v","price":"4.99","currency":"USD"}
							 // sets revenue 4.99 in USD and adds no callback or partner parameter.
							 // The orderId is set only when present and non-empty.
							 if( adjustType.equals ("pay") ){
								 String price = jsonobj.getString ("price");
								 String currency = jsonobj.getString ("currency");
								 if( jsonobj.has("orderId")){
									 String orderId = jsonobj.getString ("orderId");//订单号
									 if( null != orderId && !TextUtils.isEmpty(orderId)){
										  adjustEvent.setOrderId( orderId );
									 }
								 }
								 adjustEvent.setRevenue(Double.parseDouble(price), currency);//订单金额和货币类型
					        } else if (adjustType.equals("callback")){
					          		// Callback and partner types each add the single pair extKey →
					          		// extValue.
					          		adjustEvent.addCallbackParameter(keyStr, valueStr);
						   } else if (adjustType.equals("partner")){
							   	adjustEvent.addPartnerParameter (keyStr, valueStr);
							}				 
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d( TAG, "send adjust event error! get params error!" );
					}
			 	}
				Adjust.trackEvent(adjustEvent);
			} else{
				Log.e( TAG, "sendAdjustEvent error! params error!" );
			}
		 }else if( _action.equals( "setAdjustOffLine" ) ){
		 	String offLineModle = _request.get ("offLineModle");//"true"/"false"
		 	// Only the exact strings "true" and "false" change offline mode; any other value
		 	// leaves it as it is.
		 	if( offLineModle.equals ("true")){
		 		Adjust.setOfflineMode(true);
		 	} else if( offLineModle.equals ("false")){
		 		Adjust.setOfflineMode(false);
		 	}
		 }else if( _action.equals( "setAdjustEnable" ) ){
		 	String adjustEnable = _request.get ("adjustEnable");//"true"/"false"
		 	// As with offline mode, only the exact strings "true" and "false" change the enabled
		 	// state.
		 	if( adjustEnable.equals ("true")){
 		       Adjust.setEnabled(true);
		 	} else if( adjustEnable.equals ("false")){
		       Adjust.setEnabled(false);
		 	}
		 }else if( _action.equals( "setAdjustGdprForgetMe" ) ){			  
			 Adjust.gdprForgetMe( getActivity() );
		  }else if( _action.equals( "getAdjustId" ) ){			  
			  // The Adjust id is both sent to the callback, when one is given, and returned as the
			  // action result.
			  if (_cb != null) {
	               HashMap<String, String> callbackActionParams = new HashMap<String, String>();
	               callbackActionParams.put( "adjustId", Adjust.getAdid());
	               _cb.onAction("onGetAdjustId", callbackActionParams);
	           }
			  return Adjust.getAdid();
		}else if( _action.equals( "getBindInfo" ) ){
			String openid = _request.get ("openid");
			String token = _request.get ("token");
			FennoLorSDK.getBindInfo(openid, token);
		}else if( _action.equals( "showBindInfo" ) ){
			FennoLorSDK.showCurBindInfo();
		}else if( _action.equals( "getAccountInfo" ) ){
			// Returns the cached values, not a fresh query. Before login or a code-13 refresh, all
			// three are empty strings. The action's return value is "".
			if (_cb != null) {
	              HashMap<String, String> callbackActionParams = new HashMap<String, String>();
	              callbackActionParams.put( "token", save_curToken);
	              callbackActionParams.put( "openid", save_curOpenId);
	              callbackActionParams.put( "userid", save_curUserId);
	              _cb.onAction("onGetAccountInfo", callbackActionParams);
	          }
		}else if(_action.equals( "kochavaInit" )){
			
		}else if( _action.equals("printGameEventLog")){
			String aKey = _request.get("key");
			String aValue = _request.get("value");
			// Forwards the caller's key and value to traceEvent unchanged, with no checks.
			FennoLorSDK.traceEvent( aKey, aValue);
		}else if( _action.equals("printGameEventLogFB")){
	
		}else if( _action.equals("submitAdsInfo")){
			submitAdsInfo( _request );
		} else if( _action.equals("SharePicture")){
			sharePicture( _request );
		}else if( _action.equals( "getChannelType" ) ){
			// These three actions return their value directly instead of using handleRes.
			return  getInitConfig().get("channelType").getStringValue();
		}else if( _action.equals( "getAppId" ) ){
			return  getInitConfig().get("appId").getStringValue();
		}else if( _action.equals( "getChannelID" ) ){
			return  String.valueOf( getChannelId() );
		}
		else{ 
			// A null result from the plugin means it did not handle the action, so the base class
			// gets it.
			handleRes = UnisdkInterfacePlugin.onCustomAction(this, getInitConfig(), getLoginConfig(), getPayConfig(), _action, _request, _cb);		
			if(handleRes == null){
				return super.customAction (_action, _request, _cb);
			}
		}
		return handleRes;
	}
	
	/**
	 * All four fields must be non-null and non-empty; otherwise the share is skipped with only a
	 * log line. The share always targets PLATFORM_FB.
	 */
	private void shareApp( Map<String, String> params ){
		String imageUrl = params.get("imageUrl");//要显示图片的地址
		String title = params.get("title");//分享的主题
		String description = params.get("description");//要分享的内容
		String targetUrl = params.get("targetUrl");//分享需要打开的地址
		Log.i( "fennolor", "share app" );
		
		if( null == imageUrl || imageUrl.equals( "" )
			|| null == title || title.equals( "" )
				|| null == description || description.equals( "" )
			|| null == targetUrl || targetUrl.equals( "" ) )
		{
			Log.e( "fennolor", "share params error" );
			return;
		}
		
		HashMap<String, String> shareParams = new HashMap<String,String>();
		shareParams.put("imageUrl",imageUrl);
		shareParams.put("title",title);
		shareParams.put("description",description);
		shareParams.put("targetUrl",targetUrl);
		
		FennoLorSDK.shareGameAppWithType( shareParams, ThirdSDKUtils.PLATFORM_FB, 3000  );
	}
	
	private void sharePicture( Map<String, String> params ){
		String platform = params.get("platform");
		String imageUrl = params.get("picture_path");//要显示图片的地址
		String title = params.get("title");//分享的主题
		// Only a missing title falls back to the app label. An empty title, or a null label, still
		// fails the check below.
		if( title == null ){
			title = getApplicationName();
		}
		String description = params.get("describe");//要分享的内容
		String targetUrl = params.get("linkUrl");//分享需要打开的地址
		Log.i( "fennolor", "share app" );
		
		// Unlike shareApp, the platform comes from the caller and must also be non-empty.
		if( null == platform || platform.equals("")
		|| null == imageUrl || imageUrl.equals( "" )
			|| null == title || title.equals( "" )
			|| null == description || description.equals( "" )
		|| null == targetUrl || targetUrl.equals( "" ) )
		{
		Log.e( "fennolor", "share params error" );
		return;
		}
		
		HashMap<String, String> shareParams = new HashMap<String,String>();
		shareParams.put("imageUrl",imageUrl);
		shareParams.put("title",title);
		shareParams.put("description",description);
		shareParams.put("targetUrl",targetUrl);
		
		FennoLorSDK.shareGameAppWithType( shareParams, platform, 3002	);
	}
	
	/**
	 * Returns the app label from the package manager, or null if the package lookup fails.
	 */
	private String getApplicationName() {
	    
	    PackageManager packageManager = null;
	    ApplicationInfo applicationInfo = null;
	    try {
	          packageManager = getActivity().getApplicationContext().getPackageManager();
	          applicationInfo= packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {  
	              e.printStackTrace();
	              applicationInfo = null;
	    }
	          
	          if( null != applicationInfo){
	        	  return (String) packageManager.getApplicationLabel(applicationInfo);
	          }
	          
	        return null;
	}
	 /**
	  * Nothing is sent without a non-empty type. Without a price, the event is traced and logged
	  * with no parameters; with one, the price is sent as the trace value and as a "price"
	  * parameter.
	  */
	 private void submitAdsInfo( Map<String, String> params){
		   String type = params.get("type");
		   String price = params.get("price");
		   if( null != type && !type.equals("")){
			   if( price == null || price.equals("")){
				   FennoLorSDK.traceEvent( type );
				   FennoLorSDK.addLoggerWihtFaceBook(type, null);
			   }
			   else
			   {
				   FennoLorSDK.traceEvent( type,price);
				   Map<String,String> logparam = new HashMap<String,String>();
				   logparam.put("price", price);
				   FennoLorSDK.addLoggerWihtFaceBook(type, logparam);
			   }
		   }
	   }

	/**
	 * Expects a JSON object whose accountinfo field holds token, uni_userid and userid. Any
	 * missing field, or a parse error, ends in loginFailed.
	 */
	private void onLoginSuccess( int code, String paramString) {
		  try
		  {
			JSONObject jsonObj = new JSONObject( paramString );
			JSONObject accountInfoObj = new JSONObject( jsonObj.getString("accountinfo") );
			String token = accountInfoObj.getString("token");
			USER_NAME = accountInfoObj.getString("uni_userid");
			// Suffixes are appended before handing the values to the account. For token "abc",
			// appId "100" and uni_userid "u1", the token becomes "abc$sdk$1.0$100" and the user id
			// "u1$fennolor".
			getAccount().setToken(token+"$sdk$1.0$" + initParams.get("appId").getStringValue());
			getAccount().setUserId(USER_NAME+"$fennolor");
			
			// These are read back from the account after being set, so the cached values carry the
			// suffixes, while the openid is the raw userid that loginSucceed receives.
			save_curUserId = getAccount().getUserId();
			save_curToken = getAccount().getToken();
			save_curOpenId = accountInfoObj.getString("userid");
			loginSucceed( save_curOpenId );

		  }
		  catch (Exception e){
			  loginFailed("Login failed!");
			  e.printStackTrace();
		  }
	}
}
