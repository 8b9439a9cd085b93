/*
 * Shares text or an image through a system chooser restricted to a fixed set of target activities,
 * and reports which target was picked. shareText and shareImage build an ACTION_SEND intent.
 * filterIntent narrows it to the listed activities and wraps them in a chooser. The static
 * sShareCb holds the caller's callback until an early failure, an old-API completion or
 * MyBroadcastReceiverQ reports it. Each report clears sShareCb.
 */
package com.pi.api.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.pi.jsvm.IApiContext;
import com.pi.util.FileProvider7;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享
 */

public class ShareNative {


    private final IApiContext mApiContext;
    /**
     * Each row pairs a package with an activity class. isInFilterList matches them by substring.
     */
    private final String[][] SHARE_APPS_LIST = {
            {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
            {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"},
            {"com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"},
            {"com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher"},
            {"com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"}
    };
    private final String MIME_TYPE_IMAGE = "image/*";
    private final String MIME_TYPE_TEXT = "text/plain";
    /**
     * Also used as the PendingIntent request code, so text and image shares get separate broadcast
     * PendingIntents.
     */
    private final int REQUEST_TEXT = 100;
    private final int REQUEST_IMAGE = 101;
    /**
     * Static so that the broadcast receiver, which has no reference to this instance, can reach
     * it. A new share overwrites any callback that has not yet reported.
     */
    private static PiCallback<String> sShareCb;

    public ShareNative( IApiContext apiContext) {
        mApiContext = apiContext;
    }

    /**
     * Code 2 is reported when no listed app can take text. Otherwise the chooser opens, and on API
     * 22 and above the result arrives later through MyBroadcastReceiverQ.
     */
    public void shareText(final PiCallback<String> cb, String data) {
        sShareCb = cb;
        Activity activity = mApiContext.getActivity();
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT);
        intent.putExtra(Intent.EXTRA_TEXT, data);
        final Intent shareIntent = filterIntent(activity, intent, REQUEST_TEXT);
        if (shareIntent == null) {
            if (sShareCb != null) {
                sShareCb.on(new PiResult<>(2, "没有对应分享的界面", null));
                sShareCb = null;
            }
            return;
        }
        activity.startActivity(shareIntent);
        // Below API 22 the chooser cannot report the chosen component, so success is reported
        // right after the chooser starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
            if (sShareCb != null) {
                sShareCb.on(new PiResult<>(0, null, "Android版本低于6.0,无法识别分享平台"));
                sShareCb = null;
            }
        }
    }

    /**
     * content: URIs are shared as given. Any other path must name an existing file, which
     * FileProvider7 turns into a URI. A missing file reports code 2 before any intent lookup.
     */
    public void shareImage(final PiCallback<String> cb, String imagePath) {
        sShareCb = cb;
        Activity activity = mApiContext.getActivity();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_IMAGE);
        Uri imageUri;
        if (imagePath.startsWith("content:")) {
            imageUri = Uri.parse(imagePath);
        } else {
            java.io.File file = new java.io.File(imagePath);
            if (file.exists()) {
                imageUri = FileProvider7.getUriByFile(file);
            } else {
                if (sShareCb != null) {
                    sShareCb.on(new PiResult<>(2, "要分享的图片路径有误", null));
                    sShareCb = null;
                }
                return;
            }
        }
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the receiving app can read the URI only if a read grant is added.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        final Intent shareIntent = filterIntent(activity, intent, REQUEST_IMAGE);
        if (shareIntent == null) {
            if (sShareCb != null) {
                sShareCb.on(new PiResult<>(2, "没有对应分享的界面", null));
                sShareCb = null;
            }
            return;
        }
        activity.startActivity(shareIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
            if (sShareCb != null) {
                sShareCb.on(new PiResult<>(0, null, "Android版本低于6.0,无法识别分享平台"));
                sShareCb = null;
            }
        }
    }

    /**
     * @param intent      allIntent
     * @return 过滤后的intent
     */
    private Intent filterIntent(Activity activity, Intent intent, int requestCode) {
        // Returns null when nothing resolves or no resolved activity is in SHARE_APPS_LIST.
        // Otherwise it returns a chooser whose target is the first match in resolve order, with
        // the remaining matches as extra options. For example, if WeChat ShareImgUI and QQ
        // JumpActivity both resolve in that order, ShareImgUI becomes the target and QQ's intent
        // goes into EXTRA_INITIAL_INTENTS.
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        if (!resInfos.isEmpty()) {
            List<Intent> filterIntentList = new ArrayList<>();
            Intent targetIntent = null;
            for (ResolveInfo resInfo : resInfos) {
                final ActivityInfo activityInfo = resInfo.activityInfo;
                String packageName = activityInfo.packageName;
                String className = activityInfo.name;
                LogUtils.d("share intent ===> packageName: " + packageName + " name: " + className);
                if (isInFilterList(packageName, className)) {
                    // Each match gets a fresh explicit intent that carries only the extra for this
                    // request type: text for REQUEST_TEXT, the stream URI for REQUEST_IMAGE.
                    targetIntent = new Intent(Intent.ACTION_SEND);
                    targetIntent.setType(intent.getType());
                    switch (requestCode) {
                        case REQUEST_TEXT:
                            targetIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
                            break;
                        case REQUEST_IMAGE:
                            targetIntent.putExtra(Intent.EXTRA_STREAM, intent.<Parcelable>getParcelableExtra(Intent.EXTRA_STREAM));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            break;
                        default:
                            break;
                    }
                    targetIntent.setPackage(packageName);
                    targetIntent.setClassName(packageName, className);
                    filterIntentList.add(targetIntent);
                }
            }
            if (!filterIntentList.isEmpty()) {
                //以第一个为新的 allIntent
                targetIntent = filterIntentList.remove(0);
                //其他intent,即除去第一个的intent,放入第一个的Extra
                Intent chooserIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // When the user picks a target, the chooser fires this broadcast to
                    // MyBroadcastReceiverQ with EXTRA_CHOSEN_COMPONENT. FLAG_UPDATE_CURRENT reuses
                    // the PendingIntent for the same request code.
                    PendingIntent pIntent = PendingIntent.getBroadcast(activity, requestCode,
                            new Intent(activity, MyBroadcastReceiverQ.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    IntentSender intentSender = pIntent.getIntentSender();
                    chooserIntent = Intent.createChooser(targetIntent, null, intentSender);
                } else {
                    chooserIntent = Intent.createChooser(targetIntent,null);
                }
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filterIntentList.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }
        return null;
    }

    /**
     * Uses contains rather than equality, so any class name that includes a listed name also
     * matches. A null package or class name never matches.
     */
    private boolean isInFilterList(String packageName, String className) {
        if (packageName != null && className != null) {
            for (String[] packageNameAndClassName : SHARE_APPS_LIST) {
                if (packageName.contains(packageNameAndClassName[0])
                        && className.contains(packageNameAndClassName[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact class names that onReceive maps to the labels it reports.
     */
    private static final String WX_PYQ = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String WX_PY = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String QQ_HY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WB = "com.sina.weibo.composerinde.ComposerDispatchActivity";
    private static final String WB_HY = "com.sina.weibo.weiyou.share.WeiyouShareDispatcher";

    public static class MyBroadcastReceiverQ extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {



            ComponentName shareComponent;
            String shareName = null;
            shareComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            String packageName = shareComponent.getPackageName();
            String className = shareComponent.getClassName();
            LogUtils.d("share callback => packageName: " + packageName + " className: " + className);
            if (sShareCb != null) {
                switch (className) {
                    case WX_PYQ:
                        shareName = "微信朋友圈";
                        break;
                    case WX_PY:
                        shareName = "微信朋友";
                        break;
                    case QQ_HY:
                        shareName = "QQ好友";
                        break;
                    case WB_HY:
                        shareName = "微博好友";
                        break;
                    case WB:
                        shareName = "微博";
                        break;
                    default:
                        break;
                }
                sShareCb.on(new PiResult<>(0, null, shareName));
                sShareCb = null;
            }
        }



    }
}
