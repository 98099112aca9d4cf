/*
 * Reports role-upgrade events through AppLogNewUtils while the manifest flag TOU_TIAO_FLAG is
 * true, rechecking it on every invokeReport call. Only ROLE_UPGRADE is handled, and only when the
 * parsed config lists UPGRADE_ROLE under TOUTIAO_LOG_TAG, toutiao_detail was loaded, params
 * carries gamerole_level, and enableUpgrade finds that level in the detail's own level list. Every
 * other event code falls through and does nothing.
 */
package cn.welmefen.common.util.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.common.lib.AppLogNewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TouTiaoLog extends BaseMediaSdkManager{
	
	/** sdk初始化 */
	public static final int SDK_INIT = 1000;
	/** 应用恢复 回调 */
	public static final int ON_RESUME = 2000;
	/** 应用进入后台 回调 */
	public static final int ON_PAUSE = 3000;
	/** 用户登录 */
	public static final int USER_LOGIN = 4000;
	/** 用户注册 */
	public static final int USER_REGISTER = 5000;
	/** 游戏道具购买 订单形成 */
	public static final int ORDER_CREATE = 6000;
	/** 游戏道具购买 订单完成 */
	public static final int ORDER_FINISH = 7000;
	/** 角色创建 */
	public static final int ROLE_CREATE = 8000;
	/** 角色升级 */
	public static final int ROLE_UPGRADE = 9000;
	
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static TouTiaoLog mInstance;

	/**
	 * Filled by initSdkParams from the TOU_TIAO_* meta-data; aId is 0 when its key is absent.
	 */
	int aId;
	String appName;
	String channel;
	
	/**
	 * 获取TouTiaoLog的单例
	 * @return
	 */
	public static TouTiaoLog getInstance(){
	    if(mInstance == null){
	    	mInstance = new TouTiaoLog();
	    }
	
	    return mInstance;
	}

	@Override
	boolean isEnable(Context application) {
		PackageManager packageManager = application.getPackageManager();
        boolean isEnable = false;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);

            // Missing meta-data and a missing flag both give false.
            isEnable = applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("TOU_TIAO_FLAG");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isEnable = false;
        }

        return isEnable;
	}

	@Override
	void initSdkParams(Context context) {
		PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName() ,
                    PackageManager.GET_META_DATA);

            aId = applicationInfo.metaData.getInt("TOU_TIAO_AID");
            appName = applicationInfo.metaData.getString("TOU_TIAO_APP_NAME");
            channel = applicationInfo.metaData.getString("TOU_TIAO_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void setDebugModel(Context context) {
		
	}

	@Override
	public void invokeReport(Context context, int event, Map<String, String> params) {
		if(!isEnable(context)){
			return;
		}
		
		switch (event) {
			case ROLE_UPGRADE:
				// The checks short-circuit in order, so enableUpgrade runs only once
				// toutiao_detail is non-null and the level key exists.
				if(containsCfg(TOUTIAO_LOG_TAG, UPGRADE_ROLE) && toutiao_detail != null && params.containsKey("gamerole_level") 
					&& enableUpgrade(params.get("gamerole_level"))){
					try {
						Log.d(TAG , " ------ ROLE UPGRADE ------ ");
						JSONObject jsonObject = new JSONObject();
						// The level is sent as the same string found in params.
						jsonObject.put("gamerole_level", params.get("gamerole_level"));
						AppLogNewUtils.onEventV3("upgrade_gamerole", jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
	
			default:
				break;
		}
	}
	
	private boolean enableUpgrade(String roleLevel){
		boolean enableUpgrade = false;
		// Matching is by string, so "10" matches a listed 10 or "10" but not "010".
		if(TextUtils.isEmpty(roleLevel)){
			return false;
		}

		try {
			// A detail object without an UPGRADE_ROLE array throws and leaves the result false;
			// the level list is rebuilt on every call.
			JSONArray jsonArray = toutiao_detail.getJSONArray(UPGRADE_ROLE);
			List<String> levels = new ArrayList<String>();
			for(int i = 0 ; i < jsonArray.length();i++ ){
				Log.d(TAG , " ------ add level : " + jsonArray.getString(i));
				levels.add(jsonArray.getString(i));
			}
			enableUpgrade = levels.contains(roleLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return enableUpgrade;
	}

}
