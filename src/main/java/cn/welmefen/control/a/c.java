/*
 * Sends one form-encoded POST over HttpURLConnection and turns the JSON answer into a ResultInfo.
 * Every exception along the way, from a bad URL to an HTTP error status or a body that is not
 * JSON, ends in the catch, which logs it and returns code -1 with data left null.
 */
package cn.welmefen.control.a;

import android.content.Context;

import cn.welmefen.common.entry.ResultInfo;
import cn.welmefen.common.util.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests to the back end.
 */
public class c {

    /**
     * POSTs the params form-encoded to the url and reads the JSON answer {"code", "msg", "data"}.
     * A failure gives code -1, the error as msg and no data.
     *
     * @param context not needed for this request, may be null
     */
    public static ResultInfo a(String url, Context context, HashMap<String, String> params) {
        ResultInfo resultInfo = new ResultInfo();
        HttpURLConnection connection = null;
        try {
            // The body follows the map's iteration order, so {game_id=1001, game_name=demo game}
            // may go out as game_id=1001&game_name=demo+game. A null value is sent as an empty
            // one, and an empty map gives an empty body.
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both waits are capped at 10 s. With the default of zero, a server that never answers
            // would block the calling thread without end.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For a status of 400 or more this throws, so the caller gets code -1 and the
            // exception text instead of the server's error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();

            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            // A field that is absent reads as 0 or the empty string. An object under data comes
            // back as its JSON text.
            resultInfo.code = json.optInt("code");
            resultInfo.msg = json.optString("msg");
            resultInfo.data = json.optString("data");
        } catch (Exception e) {
            a.a("request " + url + " failed : " + e);
            resultInfo.code = -1;
            resultInfo.msg = e.toString();
        } finally {
            // connection is still null when the failure came before openConnection, for example in
            // encoding or in parsing the URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultInfo;
    }
}
