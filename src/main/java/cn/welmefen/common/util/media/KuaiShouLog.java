/*
 * Forwards SDK events to the TurboAgent library while the manifest flag KUAISHOU_LOG_SDK_FLAG is
 * true, rechecking that flag on every invokeReport call. The int event code picks the TurboAgent
 * call; INIT_EVENT is the only case that loads appId and appName through initSdkParams and calls
 * TurboAgent.init. Active reports go through unconditionally, while register, order-create and
 * order-finish reports also need the matching name in the KUAISHOU_LOG_TAG list that
 * BaseMediaSdkManager parsed into mediaCfg.
 */
package cn.welmefen.common.util.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;

import java.util.Map;

/**
 * 快手 sdk 媒体上报
 */
public class KuaiShouLog extends BaseMediaSdkManager{

    /** 初始化 */
    public static final int INIT_EVENT = 1000;
    /** 激活 */
    public static final int ACTIVE_EVENT = 2000;
    /** 注册事件 */
    public static final int REGISTER_EVENT = 3000;
    /** 订单形成 */
    public static final int ORDER_CREATE_EVENT = 4000;
    /** 订单完成 */
    public static final int ORDER_FINISH_EVENT = 5000;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KuaiShouLog mInstance;
    
    private String appId;
    private String appName;
    
    /**
     * 获取KuaiShouLog的单例
     * @return
     */
    public static KuaiShouLog getInstance(){
        if(mInstance == null){
            mInstance = new KuaiShouLog();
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
            isEnable = applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("KUAISHOU_LOG_SDK_FLAG");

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

            // Integer meta-data is turned into text, so a missing app id key gives "0".
            appId = String.valueOf(applicationInfo.metaData.getInt("KUAISHOU_LOG_SDK_APP_ID"));
            appName = applicationInfo.metaData.getString("KUAISHOU_LOG_SDK_APP_NAME");
            
            Log.d(TAG , "------ KuaiShouLog SDK appId : " + appId + " , appName : " + appName +" ------");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Intentionally empty; debug output is instead switched on in the INIT_EVENT builder.
     */
    @Override
    public void setDebugModel(Context context){
    	
    }

	@Override
	public void invokeReport(Context context, int event, Map<String, String> params) {
		
		if(!isEnable(context)){
			return;
		}
		
		switch (event) {
			case INIT_EVENT:
				Log.d(TAG , "------ KuaiShouLog SDK INIT EVENT ------");
				initSdkParams(context);
		        // The channel is read from params, so INIT_EVENT needs a params map; debug logging
		        // is always enabled in this build config.
		        TurboAgent.init(TurboConfig.TurboConfigBuilder.create(context)
		                .setAppId(appId)
		                .setAppName(appName)
		                .setAppChannel(params.get("channel"))
		                .setEnableDebug(true)
		                .build());
				break;
	
			case ACTIVE_EVENT:
				Log.d(TAG , "------ KuaiShouLog SDK ACTIVE EVENT ------");
				// Not gated on mediaCfg, unlike the three cases below.
				TurboAgent.onAppActive();
				break;
			
			case REGISTER_EVENT:
				if(containsCfg(KUAISHOU_LOG_TAG, REGISTER)){
					Log.d(TAG , "------ KuaiShouLog SDK REGISTER EVENT ------");
					TurboAgent.onRegister();
				}
				break;
				
			case ORDER_CREATE_EVENT:
				if(containsCfg(KUAISHOU_LOG_TAG, ORDER)){
					Log.d(TAG , "------ KuaiShouLog SDK ORDER CREATE EVENT ------");
					TurboAgent.onFormSubmit();
				}
				break;
				
			case ORDER_FINISH_EVENT:
				if(containsCfg(KUAISHOU_LOG_TAG, ORDER_SUCCESS)){
					Log.d(TAG , "------ KuaiShouLog SDK ORDER FINISH EVENT ------");
					// amount must be numeric text and is divided by 100 before reporting, e.g.
					// "600" gives 6.0.
					double price = Double.parseDouble(params.get("amount")) / 100d;
					TurboAgent.onPay(price);
				}
				break;
			default:
				break;
		}
		
	}

}
