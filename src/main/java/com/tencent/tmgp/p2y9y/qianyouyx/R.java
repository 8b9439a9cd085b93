package com.tencent.tmgp.p2y9y.qianyouyx;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher=0x7f060063;
        public static final int pgame_privacy_border=0x7f060073;
        public static final int pgame_privacy_btn=0x7f060074;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin=0x7f05004e;
    }

    public static final class string {
        private string() {
        }
        public static final int app_name=0x7f0c001b;
        public static final int domain_host=0x7f0c0026;
        public static final int pgame_sdk_error_default=0x7f0c0027;
        // 渠道编号
        public static final int com_game_channel = 0x7f0c001f;
        public static final int com_game_version = 0x7f0c0024;
        public static final int com_game_name = 0x7f0c0021;
        // 分包
        public static final int com_pakage_num = 0x7f0c0025;
        public static final int com_game_token = 0x7f0c0023;
        public static final int com_game_pvc = 0x7f0c0022;
        // 千游appid
        public static final int qy_game_id = 0x7f0c0028;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0009;
        public static final int AppTheme = 0x7f0d000a;
        public static final int pgame_privacy_style=0x7f0d016c;
        private style() {
        }
    }
    public static final class id {
        public static final int pgame_chat_message=0x7f0700ec;
        public static final int pgame_chat_ok=0x7f0700ed;
        public static final int pgame_chat_title=0x7f0700ee;
        public static final int pgame_pri_agree=0x7f0700ef;//接受用户协议
        public static final int pgame_pri_disagree=0x7f0700f0;
        public static final int pgame_pri_message=0x7f0700f1;// 隐私协议内容
        public static final int pgame_pri_title=0x7f0700f2;
        private id() {
        }
    }
    public static final class layout{
        public static final int pgame_chat_show=0x7f0a0038;
        public static final int pgame_privacy_show=0x7f0a0039;//隐私协议布局
        private layout() {
        }
    }

}
