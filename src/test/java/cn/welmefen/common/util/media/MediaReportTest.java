/*
 * Robolectric tests of BaseMediaSdkManager's config parsing, its start-up fetch and the
 * KuaiShouLog and TouTiaoLog gates. Reports are checked through the log lines that the stub SDK
 * classes write under the tags TurboAgent and AppLogNewUtils. The fetch tests run an in-process
 * HttpServer, reached as an HTTP proxy, and wait on the stub's single worker before asserting. The
 * parsed config is static state in BaseMediaSdkManager, so every test that checks it first parses
 * its own config rather than relying on test order.
 */
package cn.welmefen.common.util.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.kkk.tools.thread.ThreadManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void metaData(Bundle bundle) {
        app.getApplicationInfo().metaData = bundle;
    }

    /**
     * Returns the messages logged under the tag so far. ShadowLog.clear() empties this record, as
     * the Kuaishou flag test does between its two halves.
     */
    private static List<String> reported(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Pairs the arguments as key, then value: params("amount", "1990") gives {amount=1990}, and
     * params() gives an empty map. An odd count throws when reading past the end.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    public void parsesMediaCfg() {
        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"register\",\"role_upgrade\"],"
                + "\"kuaishou_android\":[\"order_success\"]}");
        assertEquals(Arrays.asList("register", "role_upgrade"), BaseMediaSdkManager.getTouTiaoLogCfg());
        assertTrue(BaseMediaSdkManager.enablePollingOrder());

        // A later config replaces the Kuaishou list, and once that list lacks order_success,
        // polling is off.
        BaseMediaSdkManager.parseMediaCfg("{\"kuaishou_android\":[\"register\"]}");
        assertFalse(BaseMediaSdkManager.enablePollingOrder());
    }

    @Test
    public void badEntryLeavesOthersParsed() {
        // A string under gdt_android and an object under uc_android are skipped, and the lists
        // after them are still parsed.
        BaseMediaSdkManager.parseMediaCfg("{\"gdt_android\":\"bad\",\"uc_android\":{},"
                + "\"toutiao_android\":[\"active\",\"bad-entry-case\"],\"kuaishou_android\":[\"order_success\"]}");
        assertEquals(Arrays.asList("active", "bad-entry-case"), BaseMediaSdkManager.getTouTiaoLogCfg());
        assertTrue(BaseMediaSdkManager.enablePollingOrder());
    }

    @Test
    public void emptyCfgChangesNothing() {
        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"online\"],\"kuaishou_android\":[\"order_success\"]}");
        // An empty string, empty arrays and text that is not JSON each leave the earlier lists in
        // place.
        BaseMediaSdkManager.parseMediaCfg("");
        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[],\"kuaishou_android\":[]}");
        BaseMediaSdkManager.parseMediaCfg("not json");
        assertEquals(Collections.singletonList("online"), BaseMediaSdkManager.getTouTiaoLogCfg());
        assertTrue(BaseMediaSdkManager.enablePollingOrder());
    }

    /**
     * from-server marks a list that can only have come through the fetch, never from a parse
     * earlier in a test.
     */
    private static final String SERVER_CFG = "{\"toutiao_android\":[\"from-server\"],\"kuaishou_android\":[\"register\"]}";

    /**
     * The server's handler thread adds to this list while the test thread reads it, which is why
     * the list is synchronized.
     */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer server;

    @After
    public void stopServer() {
        // server is null in the tests that never start one.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a back end on this machine that records each request's form params in requests. */
    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            // Through a proxy the request line carries the full URL, so the recorded URI includes
            // scheme and host, as fetchesMediaCfgAtStart expects.
            form.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
            requests.add(form);
            // Every request gets the same answer, with SERVER_CFG as the data object.
            byte[] answer = ("{\"code\":0,\"msg\":\"ok\",\"data\":" + SERVER_CFG + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The value 1 under host in the host preferences selects the back end whose URL
        // fetchesMediaCfgAtStart expects.
        app.getSharedPreferences("host", Context.MODE_PRIVATE).edit().putInt("host", 1).commit();
    }

    /**
     * A 3KWAN_Platform_ChanleId of 0 starts the fetch and 12 does not, per the tests below. The
     * other values reach the request under other names.
     */
    private static Bundle gameMetaData(int platformId) {
        Bundle bundle = new Bundle();
        bundle.putInt("3KWAN_Platform_ChanleId", platformId);
        bundle.putInt("3KWAN_GAMEID", 1001);
        bundle.putInt("3KWAN_DeployID", 77);
        bundle.putInt("3KWAN_ChanleId", 5);
        bundle.putInt("3KWAN_PackageID", 9);
        bundle.putString("3KWAN_GAMENAME", "demo game");
        return bundle;
    }

    @Test
    public void fetchesMediaCfgAtStart() throws Exception {
        startServer();
        metaData(gameMetaData(0));
        // The fetch runs on the ThreadManager worker, so the test waits for that worker before
        // reading requests.
        BaseMediaSdkManager.initMediaSdkCfg(app);
        awaitWorker();
        assertEquals(Collections.singletonList("from-server"), BaseMediaSdkManager.getTouTiaoLogCfg());
        assertEquals(1, requests.size());
        Map<String, String> sent = requests.get(0);
        assertEquals("POST http://media-dev.example:8002/?ct=init&ac=tf_media_sdk_cfg", sent.get("request"));
        assertEquals("1001", sent.get("game_id"));
        // The ids travel under other names: DeployID 77 as channel_id and ChanleId 5 as from_id,
        // while platform 0 becomes channel 3k.
        assertEquals("3k", sent.get("channel"));
        assertEquals("77", sent.get("channel_id"));
        assertEquals("5", sent.get("from_id"));
        assertEquals("demo game", sent.get("game_name"));
        assertEquals(app.getPackageName(), sent.get("package_name"));
        assertEquals("0", sent.get("is_majia"));
    }

    /** The worker runs tasks in order: once this one ran, any request would have been sent. */
    private static void awaitWorker() throws InterruptedException {
        // The 10 s bound turns a stuck worker into a failed assertion instead of a hang. The
        // ordering holds only because the stub runs tasks on one worker thread.
        CountDownLatch done = new CountDownLatch(1);
        ThreadManager.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void otherPlatformFetchesNothing() throws Exception {
        startServer();
        metaData(gameMetaData(12));
        BaseMediaSdkManager.initMediaSdkCfg(app);
        awaitWorker();
        assertEquals(0, requests.size());
    }

    @Test
    public void startWithoutMetaDataFetchesAsPlatformZero() throws Exception {
        // channelId is a private static field of BaseMediaSdkManager. Setting it to "" keeps a
        // value left by an earlier test from deciding the channel here.
        Field channelId = BaseMediaSdkManager.class.getDeclaredField("channelId");
        channelId.setAccessible(true);
        channelId.set(null, "");
        startServer();
        // With no meta-data at all the fetch still goes out, with channel 3k as for platform 0.
        metaData(null);
        BaseMediaSdkManager.initMediaSdkCfg(app);
        awaitWorker();
        assertEquals(1, requests.size());
        assertEquals("3k", requests.get(0).get("channel"));
    }

    private Bundle kuaishouMetaData(boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KUAISHOU_LOG_SDK_FLAG", enabled);
        bundle.putInt("KUAISHOU_LOG_SDK_APP_ID", 4321);
        bundle.putString("KUAISHOU_LOG_SDK_APP_NAME", "demo");
        return bundle;
    }

    /**
     * Fires the five Kuaishou events in a fixed order. Only init carries a channel, which becomes
     * appChannel, and only order finish carries an amount.
     */
    private static void reportAllKuaishouEvents() {
        KuaiShouLog log = KuaiShouLog.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        log.invokeReport(context, KuaiShouLog.INIT_EVENT, params("channel", "3k"));
        log.invokeReport(context, KuaiShouLog.ACTIVE_EVENT, params());
        log.invokeReport(context, KuaiShouLog.REGISTER_EVENT, params());
        log.invokeReport(context, KuaiShouLog.ORDER_CREATE_EVENT, params());
        log.invokeReport(context, KuaiShouLog.ORDER_FINISH_EVENT, params("amount", "1990"));
    }

    @Test
    public void kuaishouReportsEachEvent() {
        metaData(kuaishouMetaData(true));
        // Init and the active event are reported although neither is listed. The entries register,
        // order and order_success map to onRegister, onFormSubmit and onPay.
        BaseMediaSdkManager.parseMediaCfg("{\"kuaishou_android\":[\"register\",\"order\",\"order_success\"]}");
        reportAllKuaishouEvents();
        assertEquals(Arrays.asList("init appId=4321 appName=demo appChannel=3k enableDebug=true",
                "onAppActive", "onRegister", "onFormSubmit", "onPay 19.9"), reported("TurboAgent"));
    }

    @Test
    public void kuaishouSendsOnlyListedEventsAndNothingWhenFlagOff() {
        metaData(kuaishouMetaData(true));
        // Listing only active still gives init and onAppActive, but none of the other events.
        BaseMediaSdkManager.parseMediaCfg("{\"kuaishou_android\":[\"active\"]}");
        reportAllKuaishouEvents();
        assertEquals(Arrays.asList("init appId=4321 appName=demo appChannel=3k enableDebug=true", "onAppActive"),
                reported("TurboAgent"));

        ShadowLog.clear();
        // With the flag false, or with no meta-data, not even init is logged.
        metaData(kuaishouMetaData(false));
        reportAllKuaishouEvents();
        metaData(null);
        reportAllKuaishouEvents();
        assertEquals(Collections.emptyList(), reported("TurboAgent"));
    }

    private void toutiaoMetaData(boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("TOU_TIAO_FLAG", enabled);
        metaData(bundle);
    }

    @Test
    public void toutiaoReportsRoleUpgrade() {
        toutiaoMetaData(true);
        // toutiao_android_detail narrows role_upgrade to levels 10 and 20. Level 20 passes and
        // becomes the event upgrade_gamerole, with the level as JSON.
        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"role_upgrade\"],"
                + "\"toutiao_android_detail\":{\"role_upgrade\":[\"10\",\"20\"]}}");
        TouTiaoLog.getInstance().invokeReport(app, TouTiaoLog.ROLE_UPGRADE, params("gamerole_level", "20"));
        assertEquals(Collections.singletonList("onEventV3 upgrade_gamerole {\"gamerole_level\":\"20\"}"),
                reported("AppLogNewUtils"));
    }

    @Test
    public void toutiaoSendsNothingForUnlistedLevelOrItemOrFlagOff() {
        toutiaoMetaData(true);
        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"role_upgrade\"],"
                + "\"toutiao_android_detail\":{\"role_upgrade\":[\"10\"]}}");
        // Level 11 is not among the detail levels.
        TouTiaoLog.getInstance().invokeReport(app, TouTiaoLog.ROLE_UPGRADE, params("gamerole_level", "11"));

        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"register\"]}");
        // role_upgrade is not in this list, so level 10 is not reported either.
        TouTiaoLog.getInstance().invokeReport(app, TouTiaoLog.ROLE_UPGRADE, params("gamerole_level", "10"));

        BaseMediaSdkManager.parseMediaCfg("{\"toutiao_android\":[\"role_upgrade\"]}");
        // role_upgrade is listed again, but the flag is off, and after that the meta-data is gone
        // altogether.
        toutiaoMetaData(false);
        TouTiaoLog.getInstance().invokeReport(app, TouTiaoLog.ROLE_UPGRADE, params("gamerole_level", "10"));
        metaData(null);
        TouTiaoLog.getInstance().invokeReport(app, TouTiaoLog.ROLE_UPGRADE, params("gamerole_level", "10"));
        assertEquals(Collections.emptyList(), reported("AppLogNewUtils"));
    }
}
