/*
 * Checks whether a newer APK is published, asks the user about it, downloads it with fallback
 * mirrors and hands it to the system installer, or lets the caller continue. A check starts from a
 * JSON config file in the app's external data folder. If that file is missing, it starts from a
 * bundled asset that names a remote config URL fetched with OkHttp. Both paths end in
 * checkUpdateAPK, which turns the version comparison into a message. Every result reaches the
 * Handler as a message, which shows the notice, progress, install or error dialog or calls
 * UpdateListener.onCanIntoGame. Progress counters, the cancel flag and the URL list are fields
 * shared between OkHttp worker threads and that Handler.
 */
package com.pi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-check state, so one instance serves one update check at a time. The Context is
 * expected to be an Activity, since several paths cast it to one.
 */
public final class UpdateManagerForPi {

    /**
     * Used for strings, preferences and dialogs. checkUpdateAPK and the download-finish message
     * cast it to Activity.
     */
    private Context mContext;
    private String mCurrentVersion;
    private String mNewVersion;
    /**
     * Target folder for downloaded APKs. download() empties it before each write, and
     * checkUpdateAPK looks here for an already finished file named like 1_6_22.apk.
     */
    private final File mApkDir = new File(PathUtils.getExternalAppDataPath(), "data/download/apk");
    /**
     * Candidate download URLs, tried in order by download(). It is filled in checkUpdateAPK for
     * update results before NET_CHECK_OK is sent, so it is set before the notice dialog can lead
     * to showDownloadDialog.
     */
    private ArrayList<String> mApkUrlList;
    /**
     * Shared by the config fetch and every download attempt. Connect, write and read are each
     * limited to 30 seconds, so a stalled mirror fails over to the next URL.
     */
    private final OkHttpClient mOkHttpClient;

    /**
     * Bound only when showDownloadDialog inflates its layout, and the NET_DOWNLOAD_ING branch
     * writes to them.
     */
    private ProgressBar mPbDownloadProgress;
    private TextView mTvCurrentNum;
    private TextView mTvCurrentBili;

    /**
     * Message codes read by mHandler's switch. NET_FAIL carries a String, NET_CHECK_OK a
     * VersionCompare and NET_DOWNLOAD_FINISH the APK File; NET_DOWNLOAD_ING carries nothing.
     */
    private final int NET_FAIL = -1;
    private final int NET_CHECK_OK = 1;
    private final int NET_DOWNLOAD_ING = 2;
    private final int NET_DOWNLOAD_FINISH = 3;
    /**
     * Written on the OkHttp worker thread during a download and read by the Handler to draw
     * progress: mSum is the bytes so far, mTotal the Content-Length and mProgress the percentage.
     */
    private long mSum;
    private long mTotal;
    private int mProgress;
    /**
     * Set by the download dialog's exit button, which stops the read loop at the next chunk. It is
     * reset at the start of each check.
     */
    private boolean mIsCancelUpdate = false;
    /**
     * Called when the game may start: on Equal, or when the user declines an optional update.
     */
    private UpdateListener mListener;

    /**
     * Result of compareVersion from the local side's view. Less and Equal both end in starting the
     * game, while Big, Middle and Small describe which version part the remote side raised.
     */
    private enum VersionCompare {
        Less,   //本地版本较新
        Equal,  //没有新版本
        Small, //小版本更新
        Middle, //中版本更新
        Big //大版本更新
    }

    /**
     * Implemented by the caller to continue startup. It is not called when an update is accepted
     * or when an already downloaded APK is offered for install.
     */
    public interface UpdateListener{
        void onCanIntoGame();
    }

    /**
     * 使用Handler接收消息
     */
    private final Handler mHandler = new Handler() {
        // 重写handleMessage()方法，此方法在UI线程运行
        @Override
        public void handleMessage(Message msg) {
            // Built with the no-argument Handler constructor, so messages run on the Looper of the
            // thread that created this object; the type of msg.obj depends on msg.what.
            Object obj = msg.obj;
            switch (msg.what) {
                case NET_FAIL:  //网络请求失败，弹出提示信息
                    String strMsg = obj.toString();
                    // The error dialog offers only Exit, so any NET_FAIL ends the session.
                    showErrorDialog(mContext, mContext.getString(R.string.s21_update_error), strMsg);
                    break;
                case NET_CHECK_OK:      //判断APK更新情况
                    // checkUpdateAPK maps Less to Equal before sending, so only the other four
                    // values reach this switch.
                    VersionCompare compare = (VersionCompare) obj;
                    switch (compare){
                        case Equal:         //不需要更新
                            if(mListener != null){
                                mListener.onCanIntoGame();
                            }
                            break;
                        case Big:       //大版本更新
                            String big_prompt = mContext.getString(R.string.s19_current_version) + mCurrentVersion+ "\n"
                                    + mContext.getString(R.string.s20_latest_version) + mNewVersion;
                            // Big updates are forced: the negative button becomes Exit, so no
                            // version needs recording and null is passed.
                            showNoticeDialog(mContext, mContext.getString(R.string.s18_new_version_tips), big_prompt, true
                                    , null);
                            break;
                        case Middle:        //中版本更新
                        case Small:            //小版本更新
                            String middle_prompt = mContext.getString(R.string.s19_current_version) + mCurrentVersion+ "\n"
                                    + mContext.getString(R.string.s20_latest_version) + mNewVersion;
                            // Optional update. mNewVersion is passed so that a cancel can store it
                            // in the ApkVersion preference and suppress this version next time.
                            showNoticeDialog(mContext, mContext.getString(R.string.s18_new_version_tips), middle_prompt, false
                                    , mNewVersion);
                            break;
                    }
                    break;
                case NET_DOWNLOAD_ING:      //下载APK
                    // The shared counters are read as they are at handling time, so several queued
                    // messages may all show the latest values.
                    mPbDownloadProgress.setProgress(mProgress);
                    mTvCurrentNum.setText(DataFormatUtils.getFormatSize(mSum) + "/" + DataFormatUtils.getFormatSize(mTotal));
                    mTvCurrentBili.setText(mProgress+"%");
                    break;
                case NET_DOWNLOAD_FINISH:   //下载完成，安装
                    // Guards a finish message that was queued just before the user cancelled the
                    // download.
                    if(!mIsCancelUpdate){
                        File apkFile = (File)obj;
                        showInstallDialog((Activity) mContext, apkFile);
                    }else{
                        AppUtil.exitApp();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only stores the context and builds the HTTP client; no check starts until a checkUpdate
     * method is called.
     */
    public UpdateManagerForPi(Context context) {
        this.mContext = context;
        mOkHttpClient = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 优先从沙箱中的配置文件中读取配置，如果沙箱中cfg文件不存在，在读缓存内apk的cfg配置
     */
    public void checkUpdateByLocalCfg(UpdateListener listener) {
        // A cfg file already in the app's data folder is parsed directly on the calling thread
        // with no network request. Otherwise the bundled asset leads to a remote fetch.
        final File cfgFile = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
        if(FileUtils.isFileExists(cfgFile)){
            checkUpdateAPK(listener, FileIOUtils.readFile2String(cfgFile));
        }else{
            checkUpdateByNet(listener);
        }
    }
    /**
     * 读取本地沙箱中的配置文件，检测更新
     */
    private void checkUpdateAPK(UpdateListener listener, String result){
        // Clears any earlier cancel and stores the listener. This method is also where the network
        // path ends, and there it runs on an OkHttp thread.
        mIsCancelUpdate = false;
        mListener = listener;
        try {
            // Expected shape: an array whose first object holds apk.version and a cfg array whose
            // entry at index 3 gives the download URLs.
            final JSONArray jsonArray = new JSONArray(result);
            final JSONObject jsonObject = jsonArray.getJSONObject(0);
            final JSONObject apk = jsonObject.getJSONObject("apk");

            // The installed versionName and the published version are both shown in the notice
            // dialog, and the published version also names the downloaded file.
            mCurrentVersion = AppUtil.getAppVersionName();
            mNewVersion = apk.getString("version");
            // An empty published version means no update and goes to the branch that lets the game
            // start.
            if (!TextUtils.isEmpty(mNewVersion)) {
                VersionCompare compare = compareVersion(mCurrentVersion, mNewVersion);

                //如果此次更新属于中/小版本更新，且用户已取消过此版本，就不提示更新
                if(compare == VersionCompare.Middle || compare == VersionCompare.Small){
                    // Only Middle and Small results can be suppressed here; a Big update is always
                    // offered, whatever the stored or configured values.
                    SharedPreferences sp = mContext.getSharedPreferences("ApkVersion", Context.MODE_PRIVATE);
                    String cancelledVersion = sp.getString("ApkVersion", "");      //用户取消过的版本号
                    // Matches only the exact version the user declined, so a later published
                    // version differs and is offered again.
                    if(cancelledVersion.equals(mNewVersion)) compare = VersionCompare.Equal;

                    //runconfig 中 key6874 字段为2022 时不更新
                    String vnext = AppUtil.getConfigByRunConfigTxt("key6874");
                    if(TextUtils.equals(vnext, "2022")){
                        compare = VersionCompare.Equal;     //Runconfig 配置为2022 指不进行更新
                        LogUtils.d("Runconfig spec no update APK");
                    }

                    //小版本不提示更新
                    if(compare == VersionCompare.Small){
                        compare = VersionCompare.Equal;
                    }

                    // Logs the declined version that showNoticeDialog's cancel button stored.
                    LogUtils.d("APK Version: oldVersionName = " + cancelledVersion);
                }

                LogUtils.d("APK Version: local = " + mCurrentVersion + ", remote = " + mNewVersion + ", VersionCompare = " + compare);
                switch (compare) {      //1.更新
                    case Big:
                    case Middle:
                    case Small:
                        //1.1 apk下载后的名字
                        final String fileName = mNewVersion.replace('.', '_') + ".apk";
                        final File newApkFile = new File(mApkDir, fileName);
                        LogUtils.d("Expected apk download path: " + newApkFile.getAbsolutePath());
                        // A finished file skips the notice and download steps. Only the install
                        // dialog is shown and no NET_CHECK_OK is sent, so the listener is not
                        // called on this path.
                        if (FileUtils.isFileExists(newApkFile)) {
                            final Activity activity = (Activity) mContext;
                            // Posted to the UI thread because this method can run on an OkHttp
                            // callback thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInstallDialog(activity, newApkFile);
                                }
                            });
                            return;
                        }

                        //1.2 apk在远端更新路径
                        mApkUrlList = updateUnitUrlList(jsonObject.getJSONArray("cfg"));
                        sendNetCheckOk(compare);
                        break;
                    case Equal:                 //2.启动游戏
                        sendNetCheckOk(compare);
                        break;
                    case Less:          //本地版本较新，直接启动游戏
                        // Mapped to Equal so the Handler's switch needs no Less case.
                        sendNetCheckOk(VersionCompare.Equal);
                        break;
                }
            } else {
                sendNetCheckOk(VersionCompare.Equal);
            }
        }catch (Exception e){
            // Any parse error, missing key or null input from the network path ends here, and the
            // game is allowed to start rather than blocked.
            e.printStackTrace();
            ToastUtils.showShort("本地沙箱中cfg有错");
            sendNetCheckOk(VersionCompare.Equal);
        }
    }


    /**
     * 没有配置文件，从保底APK中读取配置
     */
    private void checkUpdateByNet(UpdateListener listener){
        mIsCancelUpdate = false;
        mListener = listener;
        String configUrl;
        try {
            // The bundled asset has the same JSON shape as the sandbox cfg. Only the first URL
            // built from its cfg entry is used, to fetch the remote config.
            String strCfg = getStringByStream(mContext.getAssets().open("cfg"));
            //1.url
            JSONArray jsonArray = new JSONArray(strCfg);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONArray throughArr = jsonObject.getJSONArray("cfg");
            ArrayList<String> urls = updateUnitUrlList(throughArr);
            configUrl = urls.get(0);
        }catch (Exception e){
            e.printStackTrace();
            // A missing or malformed asset leaves the URL null, which the check below treats as no
            // update.
            configUrl = null;
        }
        if (!TextUtils.isEmpty(configUrl)) {
            // Appends the number of whole three-minute periods since the epoch, so the query
            // changes every three minutes and requests within one period share a URL. For example,
            // 1,800,000 ms gives 1800 s, then 30 min, then ?10.
            configUrl = configUrl + "?" + (System.currentTimeMillis() / 1000 / 60 / 3);
            LogUtils.d("android check apk update: cfg url=" + configUrl);
            Request request = new Request.Builder().url(configUrl).build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure does not block startup: it reports Equal, so the listener
                    // is called.
                    sendNetCheckOk(VersionCompare.Equal);
                }
                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody body = response.body();
                    // The body text, or null if there is none, is parsed on this OkHttp thread.
                    // checkUpdateAPK's catch turns a null or bad body into Equal.
                    String result = body == null ? null : getStringByStream(body.byteStream());
                    checkUpdateAPK(listener, result);
                }
            });
        } else {
            sendNetCheckOk(VersionCompare.Equal);
        }
    }

    /**
     * 安装apk
     *
     * @param context context
     * @param apkFile apk file
     */
    public static void install(final Activity context, final File apkFile) {
        // 判断是否是AndroidO以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the app needs the user's permission to install packages. Without it,
            // the settings screen for this app is opened instead, and the install dialog stays up
            // so the user can tap Install again.
            if (context.getPackageManager().canRequestPackageInstalls()) {
                Context app = AppUtil.getApp();
                Intent i = new Intent(Intent.ACTION_VIEW);//安装应用
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LogUtils.d("contentUri===", app.getPackageName());
                // The authority must match a FileProvider declared for this package with that
                // suffix. The content URI plus the read grant lets the installer open a file kept
                // in app storage.
                Uri contentUri = FileProvider.getUriForFile(app, app.getPackageName() + ".android7.pi_file_provider", apkFile);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                // added.
                app.startActivity(i);
            } else {
                LogUtils.d("No installation permission.");
                Intent intent = new Intent();
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                context.startActivityForResult(intent, 0);
            }
        } else {
            // Below Android O the install is left to AppUtil.installApp.
            AppUtil.installApp(apkFile);
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator. The stream is closed in
     * every case.
     */
    private String getStringByStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            // A read error posts NET_FAIL, which shows the exit-only error dialog, and the text
            // read so far is still returned to the caller.
            sendNetFail(mContext.getString(R.string.s23_get_cfg_error));
            e.printStackTrace();
        } finally {
            // Each close is tried on its own, so a failure in one does not skip the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return sb.toString();
    }

    /**
     * Tries apkUrlList from indexOfUrl onward, one request at a time. An empty URL, a failed
     * request, an unsuccessful response, a non-positive length or an exception moves on to the
     * next index, and only the last index reports NET_FAIL. With three URLs, a failure at 0 tries
     * 1, then 2, then shows the error.
     */
    private void download(final ArrayList<String> apkUrlList, final int indexOfUrl, final String saveDir) {
        // Retries never pass an index past the end, so only the first call can land here. The
        // toast shows, but no dialog follows.
        if (apkUrlList == null || apkUrlList.size() == 0 || indexOfUrl >= apkUrlList.size()) {
            ToastUtils.showShort("获取APK下载路径错误");
            return;
        }

        final int urlCount = apkUrlList.size();
        String fileUrl = apkUrlList.get(indexOfUrl);
        if (TextUtils.isEmpty(fileUrl)) {
            if (indexOfUrl >= urlCount - 1) {
                sendNetFail(mContext.getString(R.string.s26_failed_to_download_apk));
            } else {
                download(apkUrlList, indexOfUrl + 1, saveDir);
            }
            return;
        }
        // Asks for an uncompressed body so that contentLength reports the real size used for the
        // size check and the percentage.
        Request request = new Request.Builder().addHeader("Accept-Encoding", "identity").url(fileUrl).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (indexOfUrl >= urlCount - 1) {
                    sendNetFail(mContext.getString(R.string.s26_failed_to_download_apk));
                } else {
                    download(apkUrlList, indexOfUrl + 1, saveDir);
                }
            }
            @Override
            public void onResponse(Call call, Response response) {
                // Clears the folder on every attempt, including earlier finished APKs, before
                // writing the temp file.
                FileUtils.createOrExistsDir(saveDir);
                FileUtils.deleteAllInDir(saveDir);
                InputStream is = null;
                byte[] buf;
                int len;
                FileOutputStream fos = null;
                try {
                    ResponseBody body = response.body();
                    is = body.byteStream();
                    // This is -1 when the length is unknown. The check below needs a positive
                    // size, so a server without a length header counts as a failure and the next
                    // URL is tried.
                    mTotal = body.contentLength();
                    if (response.isSuccessful() && mTotal > 0) {
                        // The buffer grows with the file: 64 KiB up to 10 MiB, one percent of the
                        // size up to 100 MiB, then one thousandth capped at 1 MiB. For 52,428,800
                        // bytes it is 524,288; for 209,715,200 bytes it is 209,715.
                        int cacheSize = 64 * 1024;
                        if (mTotal > 100 * 1024 * 1024) {
                            cacheSize = (int) mTotal / 1000;
                            cacheSize = cacheSize > 1024 * 1024 ? 1024 * 1024 : cacheSize;
                        } else if (mTotal > 10 * 1024 * 1024) {
                            cacheSize = (int) mTotal / 100;
                        }
                        LogUtils.i("Download Apk, totalSize =  " + mTotal + ", Cache Size = " + cacheSize);

                        buf = new byte[cacheSize];
                        //创建一个临时下载文件
                        File file = new File(saveDir, "temp");
                        fos = new FileOutputStream(file);
                        // Reset on each attempt, so a retried mirror counts from zero.
                        mSum = 0;
                        while ((len = is.read(buf)) != -1) {
                            // The flag is checked after each read, so at most one more chunk is
                            // read after the user taps Exit.
                            if (mIsCancelUpdate) {
                                break;
                            }
                            fos.write(buf, 0, len);
                            mSum += len;
                            // Float division before scaling gives whole percents; 5,242,880 of
                            // 20,971,520 bytes gives 25.
                            mProgress = (int) (((float) mSum / mTotal) * 100);
                            // 下载进度
                            mHandler.sendEmptyMessage(NET_DOWNLOAD_ING);
                        }
                        // 下载完成
                        fos.flush();
                        if (!mIsCancelUpdate) {
                            // Renames the file to the version-based name that checkUpdateAPK looks
                            // for, so a later check can offer it without downloading again.
                            final String fileName = mNewVersion.replace('.', '_') + ".apk";
                            FileUtils.rename(file, fileName);
                            File apkFile = new File(saveDir, fileName);
                            Message message = mHandler.obtainMessage();
                            message.what = NET_DOWNLOAD_FINISH;
                            message.obj = apkFile;
                            mHandler.sendMessage(message);
                        } else {
                            // Reached only after a cancel, whose button also calls exitApp.
                            sendNetFail(mContext.getString(R.string.s26_failed_to_download_apk));
                        }
                    } else {
                        // An unsuccessful status or a non-positive length falls through to the
                        // next URL without creating the temp file.
                        if (indexOfUrl >= urlCount - 1) {
                            sendNetFail(mContext.getString(R.string.s26_failed_to_download_apk));
                        } else {
                            download(apkUrlList, indexOfUrl + 1, saveDir);
                        }
                    }
                } catch (Exception e) {
                    // Only the last URL's failure shows the error dialog; earlier failures move on
                    // to the next URL.
                    if (indexOfUrl >= urlCount - 1) {
                        e.printStackTrace();
                        sendNetFail(mContext.getString(R.string.s26_failed_to_download_apk));
                    } else {
                        download(apkUrlList, indexOfUrl + 1, saveDir);
                    }
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }
                }
            }
        });
    }

    /**
     * 显示是否安装的对话框
     */
    private void showInstallDialog(final Activity context, final File apkFile) {
        // Not cancelable and has an Exit button, so the user can only install or quit.
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(context.getString(R.string.s28_install_tips))
                .setMessage(context.getString(R.string.s29_is_install))
                .setPositiveButton(context.getString(R.string.s30_install), null)
                .setNegativeButton(context.getString(R.string.s01_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.exitApp();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // The positive listener is replaced after show() so tapping Install does not dismiss the
        // dialog. It stays up while the user grants permission or the installer runs, and can be
        // tapped again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("User click install.");
                install(context, apkFile);
            }
        });
    }

    /**
     * 显示版本更新通知对话框
     */
    private void showNoticeDialog(final Context context, String title, String msg, boolean isForceUpdate, final String newVersion) {
        // isForceUpdate chooses the negative button: Exit for Big updates, or Cancel, which
        // records the version and lets the game start.
        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.s27_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leads to the download dialog without calling the listener, so startup
                        // waits for install or exit.
                        showDownloadDialog(context);
                    }
                })
                .setNegativeButton(context.getString(isForceUpdate ? R.string.s01_exit : R.string.s07_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isForceUpdate){
                            AppUtil.exitApp();
                        }else{
                            //不更新，记下版本号。在本地没有更新版本发布前，不再提示更新
                            SharedPreferences sp = context.getSharedPreferences("ApkVersion", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Read back in checkUpdateAPK. Only this exact version is suppressed;
                            // a newer one is offered again.
                            editor.putString("ApkVersion", newVersion);
                            editor.apply();

                            LogUtils.d("APK Version, Cancel: newVersion = " + newVersion);
                            LogUtils.d("APK Version, Cancel: Get = " + context.getSharedPreferences("ApkVersion", Context.MODE_PRIVATE).getString("ApkVersion", ""));

                            if(mListener != null){
                                mListener.onCanIntoGame();
                            }
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog(final Context context) {
        // 构造软件下载对话框
        View downloadLayout = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        // Bound before download() starts, so the first progress message finds them.
        mPbDownloadProgress = downloadLayout.findViewById(R.id.update_progress);
        mTvCurrentNum = downloadLayout.findViewById(R.id.tv_current_progress);
        mTvCurrentBili = downloadLayout.findViewById(R.id.tv_current_bili);

        // 构造软件下载对话框
        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(context.getString(R.string.s27_update))
                .setView(downloadLayout)
                .setNegativeButton(context.getString(R.string.s01_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 设置取消状态
                        mIsCancelUpdate = true;
                        // 退出app
                        AppUtil.exitApp();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // Relies on checkUpdateAPK having set mApkUrlList before the notice dialog was shown.
        LogUtils.d("APK download url count num: " + mApkUrlList.size());
        // Starts with the first URL and saves into mApkDir.
        download(mApkUrlList, 0, mApkDir.getAbsolutePath());
    }

    /**
     * Exit-only dialog for NET_FAIL. It cannot be dismissed, so any failure ends the app.
     */
    private void showErrorDialog(final Context context, String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.s01_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.exitApp();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void sendNetCheckOk(VersionCompare compare) {
        // Callable from any thread; the Handler delivers the result on its own Looper thread.
        Message message = mHandler.obtainMessage();
        message.what = NET_CHECK_OK;
        message.obj = compare;
        mHandler.sendMessage(message);
    }

    private void sendNetFail(String msg) {
        Message message = mHandler.obtainMessage();
        message.what = NET_FAIL;
        // The text becomes the error dialog's message.
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * 从单位信息中转提取所有的url
     */
    private ArrayList<String> updateUnitUrlList(JSONArray jsonArray) throws JSONException {
        // Reads only entry 3 of the cfg array, which is either an array of URLs or a single URL
        // string. A shorter array throws JSONException, and any other type fails the String cast.
        ArrayList<String> unitUrls = new ArrayList<>();

        Object object = jsonArray.get(3);
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            for (int j = 0, len1 = array.length(); j < len1; j++) {
                String url_temp = array.getString(j);
                // Entries containing apk are taken as full file URLs. Others are treated as a base
                // and get the package name with dots turned into underscores; for example, base X
                // with package a.b.c gives X/a_b_c.apk.
                if (url_temp.contains("apk")) {
                    unitUrls.add(url_temp);
                } else {
                    String PackageName = mContext.getPackageName().replace(".", "_");
                    LogUtils.d("PackageName11=", PackageName);
                    String apk_url = url_temp + "/" + PackageName + ".apk";
                    unitUrls.add(apk_url);
                    LogUtils.d("url==", apk_url);
                }
            }
        } else {
            String url_temp = (String) object;
            if (url_temp.contains("apk"))
                unitUrls.add(url_temp);
            else {
                String PackageName = mContext.getPackageName().replace(".", "_");
                LogUtils.d("PackageName=", PackageName);
                url_temp = url_temp + "/" + PackageName + ".apk";
                unitUrls.add(url_temp);
                LogUtils.d("url==", url_temp);
            }
            // Only logged; it does not change the returned list.
            String fileNme = getNameFromUrl(url_temp);
            LogUtils.d("fileNme=", fileNme);
        }
        return unitUrls;
    }

    private String getNameFromUrl(String url){
        // Takes the text after the last slash, or the whole string when there is none, since
        // lastIndexOf then returns -1.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 比较两个版本号
     */
    //如"1.6.22"
    private VersionCompare compareVersion(String version1, String version2) {
        //如果本地版本号跟服务器发回来的cfg上面的版本号一样，不更新
        if (TextUtils.equals(version1, version2)) {
            // Identical strings are Equal without parsing, so versions with fewer than three parts
            // still match here.
            return VersionCompare.Equal;
        }
        // Kept when parsing fails: a non-numeric part or fewer than three parts throws inside the
        // try, and the caller treats Less as no update.
        VersionCompare compare = VersionCompare.Less;
        try {
            String[] versionArray1 = version1.split("\\.");
            String[] versionArray2 = version2.split("\\.");
            int[] ver1 = new int[versionArray1.length];
            int[] ver2 = new int[versionArray2.length];
            for (int i = 0; i < versionArray1.length; i++) {
                ver1[i] = Integer.parseInt(versionArray1[i]);
            }

            for (int i = 0; i < versionArray2.length; i++) {
                ver2[i] = Integer.parseInt(versionArray2[i]);
            }
            //比较大版本号
            if (ver1[0] == ver2[0]) {
                //比较中版本号
                if (ver1[1] == ver2[1]) {
                    //比较小版本号
                    if (ver1[2] == ver2[2]) {
                        compare = VersionCompare.Equal;
                    } else {
                        compare = ver1[2] < ver2[2] ? VersionCompare.Small : VersionCompare.Less;
                    }
                } else {
                    // The first differing part decides, and a higher local part gives Less.
                    // Against local 1.6.22, remote 2.0.0 gives Big, 1.7.0 gives Middle and 1.6.30
                    // gives Small.
                    compare = ver1[1] < ver2[1] ? VersionCompare.Middle : VersionCompare.Less;
                }
            } else {
                compare = ver1[0] < ver2[0] ? VersionCompare.Big : VersionCompare.Less;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compare;
    }


}
