package com.pi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pi.game.BaseGameActivity;
import com.pi.util.AppUtil;
import com.pi.webview_app.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashGoesToGameScreen() {
        assertEquals("qianyou", AppUtil.getConfig("channel"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash, AppUtil.getCurrentActivity());
        idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseGameActivity.class.getName(), next.getComponent().getClassName());
        System.out.println(next.getStringExtra("loadUrl"));
        BaseGameActivity game = Robolectric.buildActivity(BaseGameActivity.class, next).setup().get();
        WebView webView = (WebView) ((ViewGroup) game.findViewById(com.pi.webview.R.id.fl_web_view)).getChildAt(0);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
    }
}
