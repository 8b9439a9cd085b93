/*
 * Base for the bridge API tests. startGame builds BaseGameActivity on about:blank and wraps it in
 * a Page, whose bridge calls and collected answers the tests use. Answers are text of the form
 * "callBackId code json" with the JSON quotes escaped, and code and value take that text apart.
 */
package com.pi.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pi.AppTestBase;
import com.pi.game.BaseGameActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game screen with a page on its bridge, and readers for the page's answers.
 */
abstract class ApiTestBase extends AppTestBase {
    protected ActivityController<BaseGameActivity> controller;
    protected BaseGameActivity game;
    protected Page page;

    protected void startGame() {
        // With about:blank, no game page is loaded, so only the bridge matters.
        controller = Robolectric.buildActivity(BaseGameActivity.class,
                new Intent().putExtra("loadUrl", "about:blank")).setup();
        game = controller.get();
        page = new Page(game);
    }

    /** Posts a call without waiting for an answer; callBackId 0 for a method with no callback. */
    protected void post(String cls, int id, String method, int callBackId, String params) {
        page.bridge.postMessage(cls, method, id, callBackId, params);
        // Idling runs work the call queued on the main looper, so any answer is collected before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int code(String answer) {
        // The second space-separated field is the code. "100 2 [...]" gives 2.
        return Integer.parseInt(answer.split(" ")[1]);
    }

    /** The first value of the answer's JSON array (unescaped), or null for "[]". */
    static Object value(String answer) throws Exception {
        // The JSON starts after the second space. In "100 0 [\"gdt\"]", json is [\"gdt\"], and the
        // loop drops each backslash while keeping the character after it verbatim, which yields
        // ["gdt"] and then "gdt".
        String json = answer.substring(answer.indexOf(' ', answer.indexOf(' ') + 1) + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            sb.append(c == '\\' ? json.charAt(++i) : c);
        }
        JSONArray arr = new JSONArray(sb.toString());
        return arr.length() == 0 ? null : arr.get(0);
    }
}
