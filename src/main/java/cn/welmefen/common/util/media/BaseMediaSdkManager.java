/*
 * Fetches a per-media reporting configuration and keeps it in static state that subclasses consult
 * before forwarding events to their SDKs. initMediaSdkCfg first loads manifest meta-data into
 * static fields through getCommonParams, then picks a config URL, and on a ThreadManager worker
 * hands that URL and the map from getOtherParams to c.a, passing the returned data to
 * parseMediaCfg. parseMediaCfg splits the JSON by media tag into mediaCfg plus the optional detail
 * objects, which containsCfg, enablePollingOrder and getTouTiaoLogCfg read back. Subclasses
 * implement isEnable, initSdkParams and invokeReport, and gate individual reports on containsCfg.
 */
package cn.welmefen.common.util.media;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.welmefen.common.entry.CommonBackLoginInfo;
import cn.welmefen.common.entry.ResultInfo;
import cn.welmefen.common.util.a;
import cn.welmefen.common.util.d;
import cn.welmefen.control.a.c;
import cn.kkk.tools.device.DeviceInfoUtils;
import cn.kkk.tools.location.LocationUtils;
import cn.kkk.tools.thread.ThreadManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMediaSdkManager {

	/**
	 * Each tag is both a top-level key of the config JSON, whose value must be an array of report
	 * names, and the key under which that list is stored in mediaCfg.
	 */
	public static final String GDT_ACTION_TAG = "gdt_android";
	public static final String UC_INFO_FLOW_TAG = "uc_android";
	public static final String KUAISHOU_LOG_TAG = "kuaishou_android";
	public static final String TOUTIAO_LOG_TAG = "toutiao_android";
	
	/**
	 * Keys of optional JSON objects that sit beside a tag's array; they are stored in
	 * toutiao_detail and gdt_detail.
	 */
	public static final String TOUTIAO_DETAIL  = TOUTIAO_LOG_TAG + "_detail";
	public static final String GDT_DETAIL = GDT_ACTION_TAG + "_detail";

	/**
	 * Report names that may appear in a tag's array; containsCfg matches them exactly, so
	 * containsCfg(KUAISHOU_LOG_TAG, REGISTER) is true only if that array held "register".
	 */
	public static final String CREATE_ROLE = "create_role";
	public static final String UPGRADE_ROLE = "role_upgrade";
	public static final String REGISTER = "register";
	public static final String ORDER = "order";
	public static final String LIFETIME = "lifetime";
	public static final String ORDER_SUCCESS = "order_success";
	public static final String ONLINE = "online";
	public static final String ACTIVE = "active";
	public static final String ACTIVE_RATE = "active_rate";
	
	
	protected final static String TAG = "media_report";
	
	// 媒体标签 -> 该媒体开启的上报项
	private static Map<String, List<String>> mediaCfg = new ConcurrentHashMap<String, List<String>>();

	/**
	 * 全局参数
	 */
	private static String channelId = "";
	/**
	 * Integer meta-data is stored here as decimal text, so a missing key reads as "0"; channelId
	 * is later parsed back to int by initMediaSdkCfg and getOtherParams.
	 */
	private static String gameId = "";
	private static String chanleId = "";
	private static String packageId = "";
	private static String deployId = "";
	private static String gameName = "";
	private static boolean isH5Game = false;
	private static boolean isMajia = false;

	/**
	 * 解析媒体渠道的信息
	 * 
	 * @param mediaSdkCfg
	 */
	public static void parseMediaCfg(final String mediaSdkCfg) {

        Log.d(TAG, "parseMediaCfg");

        // Empty or null input only logs, and mediaCfg keeps whatever earlier parses stored.
        if (TextUtils.isEmpty(mediaSdkCfg)) {
            Log.d(TAG, "parseMediaCfg : mediaSdkCfg is empty");
        } else {

            // Malformed JSON is caught here with mediaCfg unchanged; each sub-parser catches its
            // own JSONException, so a bad value under one tag does not stop the tags after it.
            try {

                JSONObject jsonObject = new JSONObject(mediaSdkCfg);

                // 广点通解析
                if (jsonObject.has(GDT_ACTION_TAG)) {
                    parseGdtActionCfg(jsonObject);
                }

                // uc信息流解析
                if (jsonObject.has(BaseMediaSdkManager.UC_INFO_FLOW_TAG)) {
                    parseUcInfoFlowCfg(jsonObject);
                }

                // 快手sdk解析
                if (jsonObject.has(BaseMediaSdkManager.KUAISHOU_LOG_TAG)) {
                    parseKuaiShouLogCfg(jsonObject);
                }

                // 头条sdk解析
                if (jsonObject.has(BaseMediaSdkManager.TOUTIAO_LOG_TAG)) {
                    parseTouTiaoCfg(jsonObject);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

	/**
	 * Written on the worker thread that runs parseMediaCfg and read by TouTiaoLog, hence volatile;
	 * stays null unless the config carried TOUTIAO_DETAIL.
	 */
	protected static volatile JSONObject toutiao_detail = null;
	private static void parseTouTiaoCfg(JSONObject jsonObject) {
		try {
			// A value under the tag that is not an array throws JSONException and is caught below;
			// an empty array returns before anything is stored, so the tag keeps any list from an
			// earlier parse.
			if (jsonObject.getJSONArray(TOUTIAO_LOG_TAG) == null || jsonObject.getJSONArray(TOUTIAO_LOG_TAG).length() == 0) {
				return;
			}

			JSONArray jsonArray = jsonObject.getJSONArray(TOUTIAO_LOG_TAG);
			List<String> logs = new ArrayList<String>();
			// Every element is read with getString, which coerces non-strings, so [ "register", 5
			// ] stores "register" and "5".
			for(int i = 0 ; i < jsonArray.length();i++ ){
				Log.d(TAG , "mediaCfg add :" + jsonArray.getString(i));
				logs.add(jsonArray.getString(i));
			}
			
			if(logs.size() != 0){
				// Replaces any list an earlier parse stored for this tag.
				mediaCfg.put(TOUTIAO_LOG_TAG, logs);
			}
			
			// Set only when the key is present; an absent key leaves the previous object in place.
			if(jsonObject.has(TOUTIAO_DETAIL)){

				toutiao_detail = jsonObject.getJSONObject(TOUTIAO_DETAIL);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the GDT_DETAIL object from the config, or null when the config had none.
	 */
	protected static JSONObject gdt_detail = null;
	private static void parseGdtActionCfg(JSONObject jsonObject) {
		try {
			if (jsonObject.getJSONArray(GDT_ACTION_TAG) == null || jsonObject.getJSONArray(GDT_ACTION_TAG).length() == 0) {
				return;
			}

			JSONArray jsonArray = jsonObject.getJSONArray(GDT_ACTION_TAG);
			List<String> logs = new ArrayList<String>();
			for(int i = 0 ; i < jsonArray.length();i++ ){
				Log.d(TAG , "mediaCfg add :" + jsonArray.getString(i));
				logs.add(jsonArray.getString(i));
			}
			
			if(logs.size() != 0){
				mediaCfg.put(GDT_ACTION_TAG, logs);
			}

			if(jsonObject.has(GDT_DETAIL)){
				gdt_detail = jsonObject.getJSONObject(GDT_DETAIL);
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as the other parsers, but this tag has no detail object.
	 */
	private static void parseUcInfoFlowCfg(JSONObject jsonObject) {
		try {
			if (jsonObject.getJSONArray(UC_INFO_FLOW_TAG) == null || jsonObject.getJSONArray(UC_INFO_FLOW_TAG).length() == 0) {
				return;
			}

			JSONArray jsonArray = jsonObject.getJSONArray(UC_INFO_FLOW_TAG);
			List<String> logs = new ArrayList<String>();
			for(int i = 0 ; i < jsonArray.length();i++ ){
				Log.d(TAG , "mediaCfg add : " + jsonArray.getString(i));
				logs.add(jsonArray.getString(i));
			}
			
			if(logs.size() != 0){
				mediaCfg.put(UC_INFO_FLOW_TAG, logs);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private static void parseKuaiShouLogCfg(JSONObject jsonObject) {
		try {
			if (jsonObject.getJSONArray(KUAISHOU_LOG_TAG) == null 
					|| jsonObject.getJSONArray(KUAISHOU_LOG_TAG).length() == 0) {
				return;
			}

			JSONArray jsonArray = jsonObject.getJSONArray(KUAISHOU_LOG_TAG);
			List<String> logs = new ArrayList<String>();
			for(int i = 0 ; i < jsonArray.length();i++ ){
				Log.d(TAG , "mediaCfg add : "  + jsonArray.getString(i));
				logs.add(jsonArray.getString(i));
			}
			
			if(logs.size() != 0){
				mediaCfg.put(KUAISHOU_LOG_TAG, logs);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the stored list itself rather than a copy, or null when no list was parsed for
	 * TOUTIAO_LOG_TAG.
	 */
	public static List<String> getTouTiaoLogCfg(){
		if(mediaCfg.containsKey(TOUTIAO_LOG_TAG)){
			return mediaCfg.get(TOUTIAO_LOG_TAG);
		}else{
			return null;
		}
	}

	/**
	 * Package-private lookup used by subclasses before reporting: false when the tag has no stored
	 * list, otherwise an exact, case-sensitive match against that list.
	 */
	static boolean containsCfg(String mediaTag , String key){
		if(mediaCfg.get(mediaTag) == null){
			return false;
		}
		return mediaCfg.get(mediaTag).contains(key);
	}
	
	/**
	 * 是否有媒体开启了订单完成上报
	 *
	 * @return
	 */
	public static boolean enablePollingOrder() {
		// Only these three tags are consulted; an order_success entry under TOUTIAO_LOG_TAG does
		// not make this true.
		if (containsCfg(GDT_ACTION_TAG, ORDER_SUCCESS) 
				|| containsCfg(UC_INFO_FLOW_TAG, ORDER_SUCCESS) 
				|| containsCfg(KUAISHOU_LOG_TAG, ORDER_SUCCESS)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void initMediaSdkCfg(final Application application){
        a.a("initMediaSdkCfg");
		/**
		 * 全局参数
		 */
		getCommonParams(application);

        // The URL depends on isMajia, so the meta-data must be loaded before this call.
        final String url = getMediaCfgUrl(application);
        a.a("url : " + url);

        // channelId comes from integer meta-data, e.g. "33" gives 33; only ids 33 and 0 go on to
        // fetch the config, every other id returns here with mediaCfg left empty.
        int platformId = Integer.parseInt(channelId);
        a.a("platformId : " + channelId);

        if(platformId != 33 && platformId != 0){
            return;
        }

        // The fetch runs off the calling thread, so mediaCfg is empty until parseMediaCfg finishes
        // and earlier containsCfg checks return false.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare throws on a thread that already has a Looper, so a reused pool
                // thread keeps its existing one.
                if(Looper.myLooper() == null){
                    Looper.prepare();
                }
                // getOtherParams gets null here, so a fresh map without an "ac" key is built and
                // game_name, model and mac go in unencoded.
                ResultInfo resultInfo = c.a(url, null, getOtherParams(application, null));
                a.a("media cfg : " + resultInfo.toString());
                // The result's data string is handed straight to parseMediaCfg as the config text.
                parseMediaCfg(resultInfo.data);
            }
        });

	}
	
	/**
	 * 通用参数
	 * @param application
	 * @param otherParams : 已有参数，可为null
	 * @return
	 */
	private static HashMap<String,String> getOtherParams(Application application , HashMap<String,String> otherParams){

	    // A caller's map is filled in place and returned; keys set below overwrite any value the
	    // caller already put.
	    if(otherParams == null){
            otherParams = new HashMap<String, String>();
        }

        // With an "ac" key the three values pass through encode, so an empty game name becomes
        // "none"; without it they are stored as read and may be null.
        if(otherParams.containsKey("ac")){
            otherParams.put("game_name", encode(gameName));
            otherParams.put("model", encode(DeviceInfoUtils.getModel()));
            otherParams.put("mac", encode(DeviceInfoUtils.getMacAddress(application)));
        }else{
            otherParams.put("game_name", gameName);
            otherParams.put("model", DeviceInfoUtils.getModel());
            otherParams.put("mac", DeviceInfoUtils.getMacAddress(application));
        }

        // A caller-supplied channel is kept; otherwise channelId 0 gives "3k", 33 gives "qq3k",
        // and any other id leaves no channel key.
        if(!otherParams.containsKey("channel")){
            if(Integer.parseInt(channelId) == 0){
                otherParams.put("channel", "3k");
            }
            if (Integer.parseInt(channelId) == 33){
                otherParams.put("channel", "qq3k");
            }
        }
	    
	    // from_id takes chanleId (3KWAN_ChanleId), not channelId.
	    otherParams.put("from_id" , chanleId);
        otherParams.put("package_id" , packageId);
        
        // 游戏id
        a.a("game_id " + gameId);
        otherParams.put("game_id", gameId);
        // 游戏版本号
		otherParams.put("game_version" , d.e(application));
		// 平台版本号
		otherParams.put("platform_version" , "1.0");
		// 投放平台版本号
		otherParams.put("version" , "4.8.8");
		// 平台 1为android
		otherParams.put("os" , "1");
		// 屏幕分辨率
		otherParams.put("screen" , d.b(application));
		// 安卓版本号
		otherParams.put("os_version" , Build.VERSION.RELEASE);
		// 网络类型
		otherParams.put("net" , DeviceInfoUtils.getNet(application));
		// 运营商
		otherParams.put("operators" , DeviceInfoUtils.getSimOperator(application));
		// 坐标
		otherParams.put("location" , LocationUtils.getLocations(application));
		// 地址信息（省份）
		otherParams.put("lprovince" , "");
		// 地址信息（城市）
		otherParams.put("lcity" , "");
		// 地址信息（地区）
		otherParams.put("larea" , "");
		// 地址信息（详细地址）
		otherParams.put("laddr" , "");
		
		// The empty placeholders above stay when the lookup returns null or throws; an array
		// shorter than four entries throws partway, leaving the entries already put.
		try {
			String[] locationAddress = LocationUtils.getLocationAddressArr(application);
			if (locationAddress != null) {
				otherParams.put("lprovince", locationAddress[0]);
				otherParams.put("lcity", locationAddress[1]);
				otherParams.put("larea", locationAddress[2]);
				otherParams.put("laddr", locationAddress[3]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// imei
        try{
            otherParams.put("imei" , "0");
        }catch (Exception e){
        	otherParams.put("imei" , "imei获取异常");
            e.printStackTrace();
        }
		
		// 应用包名
		otherParams.put("package_name", application.getPackageName());
		
		// 配置
		if(!TextUtils.isEmpty(deployId)){
            // A non-empty deploy id wins; because getCommonParams stores "" + getInt, a missing
            // key gives "0", which is non-empty and is used.
            a.a("有配配置id，取配置id");
            otherParams.put("channel_id", deployId);
        }else{
            a.a("无配置id，取渠道号");
            otherParams.put("channel_id", channelId);
        }
		
		// 硬件唯一标识符
		otherParams.put("utma", "781e5e245d69b566979b86e28d23f2c7");
		
		// 设备唯一标识
		otherParams.put("device_uuid", "uar_0123456789abcdefghijklmnopqr");
		
		// Emulator and root checks become "1" or "0" strings.
		if(DeviceInfoUtils.isEmulator(application)){
	        otherParams.put("simulator", "1");
        }else{
        	otherParams.put("simulator", "0");
        }
        
        if(DeviceInfoUtils.isRooted()){
        	otherParams.put("isroot", "1");
        }else{
        	otherParams.put("isroot", "0");
        }

		// 不获取序列号
		otherParams.put("serial_number" , "");
		
		otherParams.put("imsi" , "");
		
		otherParams.put("android_id" , "");

		// sdk 版本号
        otherParams.put("server_version" , "1.3.14");

		if(!otherParams.containsKey("imei")){
        	otherParams.put("imei" , "imei获取失败");
        }
		
		// phone, is_bind_phone and is_realname come from CommonBackLoginInfo only when the caller
		// did not supply them.
		if(!otherParams.containsKey("phone")){
			if (!TextUtils.isEmpty(CommonBackLoginInfo.getInstance().phone))
				otherParams.put("phone" , CommonBackLoginInfo.getInstance().phone);
			else
				otherParams.put("phone", "");
		}
		
        if(!otherParams.containsKey("is_bind_phone")){
        	otherParams.put("is_bind_phone" , "" +CommonBackLoginInfo.getInstance().is_bind_phone);
        }
        if(!otherParams.containsKey("is_realname")){
            otherParams.put("is_realname" , "" +CommonBackLoginInfo.getInstance().is_realname);
        }

		// 外部参数
        otherParams.put("ext_ad" , "");

        // is_h5_sdk is added only for H5 games and is absent otherwise, while is_majia is always
        // written as "1" or "0".
        if(isH5Game){
            a.a("is h5 game , add is_h5_sdk param to map");
            otherParams.put("is_h5_sdk" , "1");
        }

        if(isMajia){
            a.a("is majia sdk , set is_majia = 1 to map");
            otherParams.put("is_majia" , "1");
        }else{
            otherParams.put("is_majia" , "0");
        }
        
        otherParams.put("oaid", "");
        otherParams.put("vaid", "");
        otherParams.put("aaid", "");
        
		return otherParams;
	}
	
	
	/**
	 * Integer meta-data is turned into strings; a missing int key, or no meta-data at all, gives
	 * "0". If the lookup throws, fields keep their previous values.
	 */
	private static void getCommonParams(Context context){
		
		// Called by initMediaSdkCfg before anything reads the static fields.
		PackageManager pm = context.getPackageManager();
		try {
			Bundle metaData = pm.getApplicationInfo(context.getPackageName() , PackageManager.GET_META_DATA).metaData;
			// An empty Bundle makes every getInt return 0, every getBoolean false and getString
			// null, so gameName can end up null.
			if (metaData == null) {
				metaData = new Bundle();
			}
			deployId = "" + metaData.getInt("3KWAN_DeployID");
			gameId = "" + metaData.getInt("3KWAN_GAMEID");
			channelId = "" + metaData.getInt("3KWAN_Platform_ChanleId");
			chanleId = "" + metaData.getInt("3KWAN_ChanleId");
			packageId = "" + metaData.getInt("3KWAN_PackageID");
			gameName = metaData.getString("3KWAN_GAMENAME");
			isMajia = metaData.getBoolean("3KWAN_MAJIA_FLAG");
			isH5Game = metaData.getBoolean("3KWAN_H5GAME_FLAG");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Subclasses read a manifest flag; their invokeReport returns at once when it is false.
	 */
	abstract boolean isEnable(Context application);
	
	/**
	 * Loads SDK identifiers from meta-data into instance fields before the SDK is initialised.
	 */
	abstract void initSdkParams(Context context);
	
	public abstract void setDebugModel(Context context);
	
	/**
	 * event is one of the subclass's own int constants; params supplies values the event needs,
	 * such as channel or amount.
	 */
	public abstract void invokeReport(Context application, int event, Map<String, String> params);
	
	protected static String encode(String s) {

		// Null or empty text becomes "none"; otherwise URLEncoder.encode uses the platform default
		// charset, e.g. "a b" becomes "a+b".
		if(TextUtils.isEmpty(s)){
			return "none";
		}

		return URLEncoder.encode(s);
	}
	
	private static int getChangeHost(Context context){
		SharedPreferences preferences;
		preferences = context.getSharedPreferences("host", Context.MODE_PRIVATE);
		// Reads the int "host" from the private "host" preferences, defaulting to 3 when unset.
		return preferences.getInt("host", 3);
	}

    private static String getMediaCfgUrl(Context context){
        a.a("getMediaCfgUrl");
        String url = "";
        // isMajia overrides the host choice; otherwise host 1, 2 or 3 selects a URL and any other
        // value returns "".
        if(isMajia){
            url = "https://media-alt.example/?ct=init&ac=tf_media_sdk_cfg";
		}else{
			switch (getChangeHost(context)) {
				case 1:
					// 1开发机
					url = "http://media-dev.example:8002/?ct=init&ac=tf_media_sdk_cfg";
					break;
				case 2:
					// 2测试机
					url = "https://media-test.example/?ct=init&ac=tf_media_sdk_cfg";
					break;
				case 3:
					// 3 正式机
					url = "https://media.example/?ct=init&ac=tf_media_sdk_cfg";
					break;
			}
		}
        return url;
    }
	
}
