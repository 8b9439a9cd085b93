/*
 * Reports the device's network state to callers through PiCallback and logs signal details.
 * getNetType maps the active ConnectivityManager NetworkInfo to one of the NET_* strings, and
 * getType and the connectivity broadcast path both use it. getNetSpeed depends on call order:
 * flow() stores a byte count and a time in preRxBytes and oldTime, and netFlow() reads that pair
 * later to get a rate. registerNetworkState and unRegisterNetworkState share one callback map and
 * a broadcast receiver that exists only while a callback is registered. dnsResolver and
 * getPhoneState do their work off the calling thread, on the AsyncTask pool and on a lazily
 * fetched cached pool.
 */
package com.pi.api.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.pi.jsvm.IApiContext;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.ThreadUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class Network {

    /**
     * getNetType returns one of these strings. NET_UNKNOWN covers a connected network whose type
     * or mobile subtype matches no case, and NET_NO covers the case where there is no connected or
     * connecting network.
     */
    public static final String NET_WIFI = "wifi";
    public static final String NET_2G = "2g";
    public static final String NET_3G = "3g";
    public static final String NET_4G = "4g";
    public static final String NET_5G = "5g";
    public static final String NET_NO = "none";
    public static final String NET_UNKNOWN = "unknown";
    private final IApiContext mApiContext;
    /**
     * This instance is taken once from the activity in the constructor, and getNetType reads it on
     * every call.
     */
    private final ConnectivityManager mCm;
    /**
     * preRxBytes and oldTime are the start of a sampling window. Only flow() writes them, and
     * netFlow() measures from them, so flow() must run first.
     */
    private long preRxBytes = 0L; // 上一次消耗的流量
    private long oldTime; // 上一次消耗流量时的时间

    /**
     * This field is non-null only while the receiver is registered on the activity. initReceiver
     * sets it, and unRegisterNetworkState clears it.
     */
    private NetWorkStateReceiver mNetWorkStateReceiver;

    /**
     * The map holds at most one callback because every put uses the NETWORK_TYPE key. A second
     * registration replaces the first callback.
     */
    private Map<String, PiCallback> mCallbackMap = new HashMap<>();

    private final String NETWORK_TYPE = "networkType";
    /**
     * getNetSpeed and getPhoneState share this pool, and each of them fetches it on first use.
     */
    private ExecutorService mCachedPool;

    /**
     * The activity must already be available here, because the ConnectivityManager is taken from
     * it at construction.
     */
    public Network(IApiContext apiContext){
        mApiContext = apiContext;
        mCm = (ConnectivityManager) apiContext.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);//获取 ConnectivityManager 实例
    }

    /**
     * Answers synchronously on the caller's thread, with code 0 and the current NET_* string.
     */
    public void getType(@NonNull PiCallback<String> cb) {
        String netType = getNetType();
        cb.on(new PiResult<>(0, null, netType));
    }

    /*获取网络速率*/
    public void getNetSpeed(@NonNull PiCallback<Double> cb) {
        // Sets the baseline before the delay starts, so that netFlow counts only the bytes
        // received during the delay.
        flow();
        if(mCachedPool == null){
            mCachedPool = ThreadUtils.getCachedPool();
        }
        mCachedPool.execute(new Runnable() {
            @Override
            public void run() {
                // The delayed sample runs on the main Looper, so no pool thread is left looping.
                // Samples again after 10 000 ms. For example, 2 048 000 bytes received in 10 s is
                // reported as 200 KB/s.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Reads the baseline that flow() set when this call started.
                        double kb = netFlow();
                        cb.on(new PiResult<>(0, "flowSpeed", kb));
                    }
                }, 10000);
            }
        });
    }

    /**
     * Takes the total received bytes over all interfaces, together with the wall-clock time. If an
     * exception is thrown, it is logged and the previous baseline stays.
     */
    public void flow(){
        try {
            preRxBytes = TrafficStats.getTotalRxBytes();// 总的接受字节数，包含Mobile和WiFi等
            oldTime = System.currentTimeMillis();
            LogUtils.d("test one --==", preRxBytes +"" +
                    "\n__time__", System.currentTimeMillis());
            LogUtils.d("kb_kb_kb_kb---==", preRxBytes);
        } catch (Exception e) {
            e.printStackTrace();
            // 获取流量失败
            LogUtils.e("error getBytes", e);
        }
    }

    /**
     * Returns received kilobytes per whole second since the last flow(). For example, 512 000
     * bytes over 4 800 ms gives useTime 4 and a result of 125 KB/s. If an exception is thrown, the
     * result is 0.0.
     */
    public double netFlow() {
        double kb = 0.0;
        try {
            long curRxBytes = TrafficStats.getTotalRxBytes();// 总的接受字节数，包含Mobile和WiFi等
            long useRxBytes = curRxBytes - preRxBytes; // 某个时间段内所消耗的流量
            long nowTime = System.currentTimeMillis(); // 当前时间
            // The elapsed time is cut to whole seconds by integer division, so a window of 10 900
            // ms counts as 10 s.
            long useTime = (nowTime - oldTime) / 1000; // 时间差，即消耗useRxBytes流量所用的时间
            kb = (double) useRxBytes / 1024 / useTime; // 最终计算结果换算成kb/s
        } catch (Exception e) {
            e.printStackTrace();
            // 获取流量失败
            LogUtils.e("err getBytes", e);
        }
        return kb;
    }

    /**
     * 回调当前网络类型及连接状态
     */
    private void onNetTypeChange(@NonNull PiCallback<NetTypeChangeCallback> cb) {
        if (cb != null) {
            String netType = getNetType();
            NetTypeChangeCallback callback = new NetTypeChangeCallback();
            callback.networkType = netType;
            switch (netType) {
                case NET_NO:
                    callback.isConnected = false;
                    break;
                case NET_UNKNOWN:
                case NET_WIFI:
                case NET_2G:
                case NET_3G:
                case NET_4G:
                case NET_5G:
                    callback.isConnected = true;
                    break;
            }
            cb.on(new PiResult<>(0, callback));
        }
    }

    /**
     * 注册网络连接监听
     */
    public void registerNetworkState(@NonNull PiCallback<NetTypeChangeCallback> cb) {
        // The receiver is registered only when the map is empty and no receiver exists. Later
        // calls just replace the stored callback.
        if (cb != null) {
            if (mCallbackMap.isEmpty() && mNetWorkStateReceiver == null) {
                initReceiver();
            }
            mCallbackMap.put(NETWORK_TYPE, cb);
        }
    }

    /**
     * Does nothing when no callback is registered. Otherwise it removes the callback and, once the
     * map is empty, unregisters and drops the receiver, so a later registerNetworkState creates a
     * new one.
     */
    public void unRegisterNetworkState() {
        PiCallback<NetTypeChangeCallback> callback = mCallbackMap.get(NETWORK_TYPE);
        if (callback != null) {
            mCallbackMap.remove(NETWORK_TYPE);
            if (mCallbackMap.isEmpty() && mNetWorkStateReceiver != null) {
                mApiContext.getActivity().unregisterReceiver(mNetWorkStateReceiver);
                mNetWorkStateReceiver = null;
            }
        }
    }

    /**
     * Starts an asynchronous lookup and returns at once. On success, cb gets the address list's
     * toString. On a DNS error, cb gets the error text with the message "DNS resolution erro". If
     * query throws synchronously, the exception is only logged and cb is never called.
     */
    public void dnsResolver(@NonNull PiCallback<String> cb, String domain) {
        DnsResolver resolver = DnsResolver.getInstance();
        try {
            LogUtils.d("startTime==", System.currentTimeMillis());
            // A null network queries the default network, and a null cancellation signal makes the
            // query impossible to cancel. The callbacks run on AsyncTask.THREAD_POOL_EXECUTOR.
            resolver.query(null, domain, DnsResolver.FLAG_NO_RETRY,
                    AsyncTask.THREAD_POOL_EXECUTOR, null,
                    new DnsResolver.Callback<List<InetAddress>>(){
                        @Override
                        public void onAnswer(List<InetAddress> answer, int rcode) {
                            LogUtils.d("endTime==", System.currentTimeMillis());
                            // Process the answer
                            cb.on(new PiResult<>(0,null, answer.toString()));
                            for (InetAddress address : answer) {
                                LogUtils.d("DnsResolver", "Resolved address: " + address.getHostAddress());
                            }
                        }

                        @Override
                        public void onError(@NonNull DnsResolver.DnsException error) {
                            // Process the error
                            cb.on(new PiResult<>(0, "DNS resolution erro", error.toString()));
                            LogUtils.e("DnsResolver", "DNS resolution error: " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            LogUtils.e("network error==", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Logs only and reports nothing to a callback. On a pool thread it logs the active network's
     * capabilities and addresses, and it registers a default-network callback that logs later
     * changes. It then makes that thread a Looper thread so that the signal-strength listener
     * created there receives callbacks.
     */
    public void getPhoneState(){
        try {
            LogUtils.d("start getPhoneState");
            // The runnable uses this TelephonyManager at the listen call below.
            TelephonyManager manager = (TelephonyManager)AppUtil.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if(mCachedPool == null){
                mCachedPool = ThreadUtils.getCachedPool();
            }
            mCachedPool.execute(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager cm = AppUtil.getApp().getSystemService(ConnectivityManager.class);
                    android.net.Network network = cm.getActiveNetwork();
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    LinkProperties linkProperties = cm.getLinkProperties(network);
                    LogUtils.d("caps === ",caps);
                    LogUtils.d("linkProperties === ",linkProperties);
                    // getLinkProperties can return null, for example when there is no active
                    // network. The ternary logs null in that case instead of dereferencing it.
                    LogUtils.d("当前网络ip地址:::",linkProperties == null ? null : linkProperties.getLinkAddresses());
                    // Each override only calls super and logs the event.
                    cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {

                        @Override
                        public void onAvailable(android.net.Network network) {
                            super.onAvailable(network);
                            LogUtils.e("The default network is now: " + network);
                        }

                        @Override
                        public void onLost(android.net.Network network) {
                            super.onLost(network);
                            LogUtils.e("The default network is onLost now: " + network);
                        }

                        @Override
                        public void onCapabilitiesChanged(@NonNull android.net.Network network, @NonNull NetworkCapabilities networkCapabilities) {
                            super.onCapabilitiesChanged(network, networkCapabilities);
                            LogUtils.e("The default network changed capabilities: " + networkCapabilities);
                        }

                        @Override
                        public void onLinkPropertiesChanged(@NonNull android.net.Network network, @NonNull LinkProperties linkProperties) {
                            super.onLinkPropertiesChanged(network, linkProperties);
                            LogUtils.e("The default network changed link properties: " + linkProperties);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            LogUtils.e("The default network 网络不可用");
                        }
                    });

                    // PhoneStateListener 需要当前线程有 Looper
                    Looper.prepare();
                    // The listener is created after Looper.prepare, so its callbacks are delivered
                    // through this thread's Looper.
                    PhoneStateListener listener = new PhoneStateListener(){
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            super.onSignalStrengthsChanged(signalStrength);//信号变化时的回调
                            LogUtils.d("onSignalStrengthsChanged ===",signalStrength);
                            signalStrength.getCellSignalStrengths();
                            LogUtils.d("onSignalStrengthsChanged rsssiiii===",signalStrength.getCellSignalStrengths());
                            String str = signalStrength.getCellSignalStrengths().toString();
                            // Reads RSRP from the text form of the cell signal strengths. It
                            // relies on "rsrp=" for LTE and "ssRsrp = " for 5G, with each value
                            // ending at the next space. Other cells (2G, 3G) give their dBm.
                            List<CellSignalStrength> cells = signalStrength.getCellSignalStrengths();
                            // This is the fallback value: the first cell's dBm, or
                            // CellInfo.UNAVAILABLE when the list is empty. It is used when neither
                            // LTE nor 5G text is found.
                            int rssi = cells.isEmpty() ? CellInfo.UNAVAILABLE : cells.get(0).getDbm();
                            if (str.contains("Lte")) {
                                // 4G
                                int index = str.indexOf("rsrp=") + 5;
                                int nextIndex = str.indexOf(" ",index);
                                rssi = Integer.parseInt(str.substring(index,nextIndex));
                            } else if (str.contains("ssRsrp = ")) {
                                // 5G
                                int index = str.indexOf("ssRsrp = ") + 9;
                                int nextIndex = str.indexOf(" ",index);
                                rssi = Integer.parseInt(str.substring(index,nextIndex));
                            }

                            // The overall level is only logged. The categories below use the dBm
                            // values.
                            int level = signalStrength.getLevel();
                            LogUtils.d("network level == ", level);
                            signalStrength.getGsmSignalStrength();
                            ConnectivityManager manager = (ConnectivityManager) AppUtil.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo net = manager.getActiveNetworkInfo();
                            // The active network's type decides which reading is classified: the
                            // Wi-Fi RSSI or the cell value rssi. Other types log nothing here.
                            if (net != null && net.isAvailable()) {  //判断有无网络连接
                                LogUtils.d("type ==--=", net.getType());
                                switch (net.getType()) {
                                    case ConnectivityManager.TYPE_WIFI:
                                        //当前使用的是WIFI网络
                                        //获取信号强度，即RSSI值
                                        Context context = AppUtil.getApp().getApplicationContext();
                                        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                                        int rssi2= wifi.getConnectionInfo().getRssi();
                                        //信号强度等级
                                        if (rssi2 > -50) {
                                            LogUtils.d("当前为wifi网络，信号强度:强;"+rssi2+"dbm");

                                        }else if (rssi2 > -70) {
                                            LogUtils.d("当前为wifi网络，信号强度:较强;"+rssi2+"dbm");

                                        }else if (rssi2 > -90) {
                                            LogUtils.d("当前为wifi网络，信号强度:一般;"+rssi2+"dbm");

                                        }else {
                                            LogUtils.d("当前为wifi网络，信号强度:非常差;"+rssi2+"dbm");
                                        }
                                        break;
                                    case ConnectivityManager.TYPE_MOBILE:
                                        //当前使用是手机信号网络
                                        //信号强度等级
                                        if (rssi > -80) {
                                            LogUtils.d("当前为移动网络，信号强度:强;"+rssi+"dbm");
                                        }else if (rssi > -95) {
                                            LogUtils.d("当前为移动网络，信号强度:较强;"+rssi+"dbm");
                                        }else if (rssi > -110) {
                                            LogUtils.d("当前为移动网络，信号强度:一般;"+rssi+"dbm");
                                        }else {
                                            LogUtils.d("当前为移动网络，信号强度:非常差;"+rssi+"dbm");
                                        }
                                        break;
                                }
                            } else {
                                LogUtils.d("没有可用的网络");
                            }
                        }
                    };
                    // The TelephonyManager delivers signal-strength changes to the listener
                    // through this thread's Looper.
                    manager.listen(listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);//监听信号强度变化
                    // loop() does not return here. It keeps this pool thread dispatching the
                    // listener's callbacks.
                    Looper.loop();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            LogUtils.e("getPhoneState error", e);
        }
    }

    /**
     * Registers on the activity for CONNECTIVITY_ACTION broadcasts, which NetWorkStateReceiver
     * forwards to the stored callback. The receiver must be unregistered on the same activity,
     * which unRegisterNetworkState does.
     */
    private void initReceiver() {
        mNetWorkStateReceiver = new NetWorkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.mApiContext.getActivity().registerReceiver(mNetWorkStateReceiver, filter);
    }

    /**
     * Starts from NET_UNKNOWN and narrows it only for a connected or connecting Wi-Fi or mobile
     * network. Any other transport, and any unlisted mobile subtype, stays NET_UNKNOWN. A missing
     * or disconnected network gives NET_NO.
     */
    private String getNetType() {
        String netType = NET_UNKNOWN;
        NetworkInfo info = mCm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    netType = NET_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GSM:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = NET_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            netType = NET_3G;
                            break;
                        // IWLAN counts as 4G, together with LTE.
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = NET_4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            netType = NET_5G;
                            break;
                    }
                    break;
            }
        } else {
            netType = NET_NO;
        }
        return netType;
    }

    /**
     * Forwards each connectivity broadcast to the callback in mCallbackMap through
     * onNetTypeChange. When the map has no callback, the broadcast is ignored.
     */
    private class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        PiCallback<NetTypeChangeCallback> callback = mCallbackMap.get(NETWORK_TYPE);
                        if (callback != null) {
                            onNetTypeChange(callback);
                        }
                        break;
                }

            }
        }
    }

    /**
     * onNetTypeChange creates a fresh instance for each notification and fills in both fields
     * before passing it to the callback.
     */
    public class NetTypeChangeCallback {
        public String networkType;
        public boolean isConnected;
    }
}
