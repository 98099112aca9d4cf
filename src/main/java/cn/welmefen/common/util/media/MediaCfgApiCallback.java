/*
 * Callback that receives a media SDK configuration string.
 */
package cn.welmefen.common.util.media;

public interface MediaCfgApiCallback {
    void onResult(String mediaSdkCfg);
}
