/*
 * Maps a role-info JSON string onto the SDK's role-info object and reports it to the SDK. Every
 * field has a default for a missing key, so partial JSON is still sent. The callback is never
 * invoked, and any parsing error is logged and stops the report.
 */
package com.pi.plugin_qianyou;

import com.obmebex.sdkall.QYManager;
import com.obmebex.sdkall.entity.RoleInfos;
import com.pi.plugin.interfaces.IUploadPlugin;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;

import org.json.JSONObject;

/**
 * 上传角色信息
 */
public class UploadPlugin implements IUploadPlugin {

    @Override
    public String getName() {
        return SdkInstance.getInstance().getName();
    }

    @Override
    public void upload(PiCallback<Object> cb, String roleInfo) {

        // A malformed JSON string, or a value that cannot be converted (for example a non-numeric
        // "type"), lands in the catch below, and then nothing is reported.
        try {
            JSONObject roleObj = new JSONObject(roleInfo);
            RoleInfos qyRoleInfos = new RoleInfos();

            // The info type defaults to 1 when the key is absent.
            int type = roleObj.has("type") ? roleObj.getInt("type") : 1;
            qyRoleInfos.setInfoType(type);
            // getString also turns non-string values into text, so a numeric roleId such as 42 is
            // sent as "42".
            String roleId = roleObj.has("roleId") ? roleObj.getString("roleId") : "";
            qyRoleInfos.setRoleId(roleId);
            String roleLevel = roleObj.has("roleLevel") ? roleObj.getString("roleLevel") : "1";
            qyRoleInfos.setRoleLevel(roleLevel);
            String serverId = roleObj.has("serverId") ? roleObj.getString("serverId") : "1";
            qyRoleInfos.setServerId(serverId);
            String roleName = roleObj.has("roleName") ? roleObj.getString("roleName") : "无";
            qyRoleInfos.setRoleName(roleName);
            String serverName = roleObj.has("serverName") ? roleObj.getString("serverName") : "testServer";
            qyRoleInfos.setServerName(serverName);
            String createRoleTime = roleObj.has("createRoleTime") ? roleObj.getString("createRoleTime") : "1750154314";
            qyRoleInfos.setCreateRoleTime(createRoleTime);
            String balance = roleObj.has("balance") ? roleObj.getString("balance") : "0";
            qyRoleInfos.setBalance(balance);
            String partyName = roleObj.has("partyName") ? roleObj.getString("partyName") : "无";
            qyRoleInfos.setPartyName(partyName);
            // This field is read from the JSON key "upLevelTime", not "roleUpLevelTime".
            String roleUpLevelTime = roleObj.has("upLevelTime") ? roleObj.getString("upLevelTime") : "1750154314";
            qyRoleInfos.setRoleUpLevelTime(roleUpLevelTime);
            String vip = roleObj.has("vip") ? roleObj.getString("vip") : "1";
            qyRoleInfos.setVip(vip);
            String fightPower = roleObj.has("fightPower") ? roleObj.getString("fightPower") : "10000";
            qyRoleInfos.setFightPower(fightPower);

            // Fire-and-forget: no result is read back, and cb is not called on success either.
            QYManager.getInstace().sdkRoleInfo(qyRoleInfos);
        } catch (Exception e) {
            LogUtils.d("upload failed", e);
            e.printStackTrace();
        }
    }
}
