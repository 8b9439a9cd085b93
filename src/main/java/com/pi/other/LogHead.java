/*
 * Builds the header values used to tag log records: a source string joined from package name,
 * channel and app version name, a fresh random UUID, and the app init time stored as both
 * temporary and process id. All values are read from AppUtil once in the constructor, so each
 * instance gets a new UUID while source and init time match across instances.
 */
package com.pi.other;

import android.content.Context;
import android.text.TextUtils;

import com.pi.util.AppUtil;
import com.pi.util.JsonUtils;

import java.util.UUID;

/**
 日志head信息
 */
public class LogHead {

    private final String _source_;//包名+"-"+渠道+"-"+版本号
    private String uniqueID;//每次创建时生成的唯一id
    private String temporary_id;//初始化时间
    private final String process_id;//启动的时间 启动id
    private Context context;

    public LogHead(){
        this.context = AppUtil.getApp();
        String name = context.getPackageName();
        String version = AppUtil.getAppVersionName();
        String channel = "";
        //sdk  channel
        if (TextUtils.isEmpty(channel)){
            channel = AppUtil.getConfig("channel");
        }
        // When the config has no channel, the source reads like package-Default-version.
        if(TextUtils.isEmpty(channel)) channel = "Default";
        // package+"-"+渠道+"-"+版本号
        this._source_ = name+"-"+channel+"-"+version;
        this.uniqueID= UUID.randomUUID().toString();
        this.temporary_id= String.valueOf(AppUtil.getInitTime());
        this.process_id= String.valueOf(AppUtil.getInitTime());
    }

    public String getSource() {
        return this._source_;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getProcessId() {
        return process_id;
    }

    @Override
    public String toString() {
        return JsonUtils.objToJson(this);
    }
}
