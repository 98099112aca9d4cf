/*
 * Runs the library's start-up and reporting path end to end against the config server in stubs. It
 * fills the app's manifest meta-data, picks the dev host and routes HTTP through a proxy on this
 * machine. It then starts the config fetch, waits for it and sends every Kuaishou event plus a
 * Toutiao role upgrade with one shared param map, printing all log lines.
 */
package cn.welmefen.common.util.media;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library run as a game runs it, against the media config server in stubs/ on this machine
 * (port 8002, or -Dmedia.port). Run with: mvn -B test -Dtest=MediaReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReportExample {

    @Test
    public void run() throws Exception {
        // Log output goes to the console, including the lines that the stub SDK classes write.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();

        // The meta-data the game declares in its manifest.
        Bundle metaData = new Bundle();
        metaData.putInt("3KWAN_Platform_ChanleId", 0);
        metaData.putInt("3KWAN_GAMEID", 1001);
        metaData.putString("3KWAN_GAMENAME", "example game");
        metaData.putBoolean("KUAISHOU_LOG_SDK_FLAG", true);
        metaData.putInt("KUAISHOU_LOG_SDK_APP_ID", 4321);
        metaData.putString("KUAISHOU_LOG_SDK_APP_NAME", "example");
        metaData.putBoolean("TOU_TIAO_FLAG", true);
        application.getApplicationInfo().metaData = metaData;

        // The dev back end, reached through the server on this machine.
        application.getSharedPreferences("host", Context.MODE_PRIVATE).edit().putInt("host", 1).commit();
        // With these standard proxy properties every plain HTTP request goes to the local server,
        // whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("media.port", "8002"));

        BaseMediaSdkManager.initMediaSdkCfg(application);
        // Polls at most 100 times at 100 ms, about 10 s, then prints whatever it has, null
        // included.
        for (int i = 0; i < 100 && BaseMediaSdkManager.getTouTiaoLogCfg() == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("getTouTiaoLogCfg() = " + BaseMediaSdkManager.getTouTiaoLogCfg());
        System.out.println("enablePollingOrder() = " + BaseMediaSdkManager.enablePollingOrder());

        Map<String, String> params = new HashMap<String, String>();
        params.put("channel", "3k");
        // MediaReportTest expects this 1990 to show up as onPay 19.9 on the Kuaishou order finish
        // event.
        params.put("amount", "1990");
        params.put("gamerole_level", "20");
        KuaiShouLog kuaiShouLog = KuaiShouLog.getInstance();
        kuaiShouLog.invokeReport(application, KuaiShouLog.INIT_EVENT, params);
        kuaiShouLog.invokeReport(application, KuaiShouLog.ACTIVE_EVENT, params);
        kuaiShouLog.invokeReport(application, KuaiShouLog.REGISTER_EVENT, params);
        kuaiShouLog.invokeReport(application, KuaiShouLog.ORDER_CREATE_EVENT, params);
        kuaiShouLog.invokeReport(application, KuaiShouLog.ORDER_FINISH_EVENT, params);
        TouTiaoLog.getInstance().invokeReport(application, TouTiaoLog.ROLE_UPGRADE, params);
    }
}
