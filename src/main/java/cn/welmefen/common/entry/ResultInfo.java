package cn.welmefen.common.entry;

/**
 * The result of one request: the answer's code and message, and its data as a string.
 */
public class ResultInfo {

    public int code;
    public String msg;
    public String data;

    @Override
    public String toString() {
        return "ResultInfo{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
