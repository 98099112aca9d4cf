/*
 * Holds the logged-in user's phone and bind and real-name flags in one instance, which getInstance
 * creates on its first call and returns on every later call.
 */
package cn.welmefen.common.entry;

/**
 * The logged-in user.
 */
public class CommonBackLoginInfo {

    private static CommonBackLoginInfo mInstance;

    public String phone;
    public int is_bind_phone;
    public int is_realname;

    public static CommonBackLoginInfo getInstance() {
        if (mInstance == null) {
            mInstance = new CommonBackLoginInfo();
        }
        return mInstance;
    }
}
