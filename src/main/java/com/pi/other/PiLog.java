/*
 * Sends SDK log messages by two separate paths: piInitLog passes a new LogHead's source, UUID and
 * process id to the native initLog and sets the init flag, while the piError to piTrace helpers
 * each post one JSON record over HTTP through sendLog. sendLog wraps the message with its level, a
 * UTC timestamp and the init time, puts it into a one-element logs array next to a source string,
 * and posts it to the URL held under config key key4104. Upload results only go to LogUtils
 * output; nothing is returned to callers.
 */
package com.pi.other;

import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.OkHttpUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PiLog {

    private static final String TAG = "PiLog";
    private static final boolean sIs64Bit = true;
    /**
     * Set to true after piInitLog has called initLog.
     */
    private static boolean sIsInit;

    public static void piInitLog(boolean enable ,String endpoint,String logstore){
        final LogHead logHead = new LogHead();

        String _source_ = logHead.getSource();
        String uniqueID = logHead.getUniqueID();
        String process_id = logHead.getProcessId();
        initLog(enable, endpoint, logstore, _source_, uniqueID, process_id);
        sIsInit = true;
    }

    /**
     * Implemented in a native library; receives the enable flag, endpoint, logstore and the three
     * header values taken from LogHead.
     */
    static native void initLog(
            boolean enable,
            String endpoint,
            String logstore,
            String source,
            String uniqueId,
            String processId);

    static native void error(String tag, String message);

    static native void warn(String tag, String message);

    static native void info(String tag, String message);

    static native void debug(String tag, String message);

    static native void trace(String tag, String message);

    private static void sendLog(String data, String messageLevel) {
        try {
            // The time is taken in UTC and formatted as an offset date-time, so the text ends with
            // Z.
            LocalDateTime localDateTime = LocalDateTime.now(ZoneOffset.UTC);
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
            OffsetDateTime offsetDateTime = localDateTime.atOffset(ZoneOffset.UTC);
            String dateT = formatter.format(offsetDateTime);
            LogUtils.d("dateT == ", dateT);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", data);
            jsonObject.put("process_id", String.valueOf(AppUtil.getInitTime()));
            jsonObject.put("device_id", "");
            jsonObject.put("create_time", dateT);
            jsonObject.put("level", messageLevel);
            // The logs field is an array, though each call sends exactly one record.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            //the url address of the logs upload
            String key4104 = AppUtil.getConfig("key4104");
            // Built here rather than taken from LogHead, so a missing channel is not replaced by
            // Default and this source can differ from the one given to initLog.
            String source = String.format("%s-%s-%s",
                    AppUtil.getApp().getPackageName(),
                    AppUtil.getConfig("channel"),
                    AppUtil.getAppVersionName());
            JSONObject jo = new JSONObject();
            jo.put("__source__", source);
            jo.put("__logs__", jsonArray);
            String jsonString = jo.toString();
            // The outcome is reported only through the callback, where onFail logs the message and
            // error; the upload is not retried.
            OkHttpUtils.getInstance().postForRealString(key4104, jsonString, new OkHttpUtils.HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.d(data);
                    LogUtils.d("log upload success!");
                }

                @Override
                public void onFail(Exception e) {
                    LogUtils.d("error log::", data);
                    LogUtils.d("log upload failed:::", e);
                }
            });
        } catch (Exception e) {
            // Covers JSON building and the post call, so any exception here is logged and never
            // reaches the caller.
            LogUtils.e("log parse failed::", e);
        }
    }

    public static void piError(String data) {
        sendLog(data,"error");

    }

    public static void piWarn(String data) {
        sendLog(data,"warn");
    }

    public static void piInfo(String data) {
        sendLog(data,"info");
    }

    public static void piDebug(String data) {
        sendLog(data,"debug");
    }

    public static void piTrace(String data) {
        // Trace messages go out with the level name verbose.
        sendLog(data,"verbose");
    }



    /**
     * Sends a fixed info record whose message is an escaped JSON array holding one JSON string, so
     * it arrives encoded again inside the message field.
     */
    public static void piLogin(){
        //通用日志 登录成功
        String msg =  "[\"{\\\"step\\\":1090,\\\"stepname\\\":\\\"android-SdkLoginSuccess\\\"}\"]";
        piInfo(msg);
    }

}
