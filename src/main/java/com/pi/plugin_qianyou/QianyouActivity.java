/*
 * Game activity that extends the app's main activity. For each lifecycle event, activity result
 * and new intent it lets the superclass run first and then passes the same event to the SDK
 * manager.
 */
package com.pi.plugin_qianyou;

import android.content.Intent;

import com.obmebex.sdkall.QYManager;
import com.pi.pi_app.AppActivity;

public class QianyouActivity extends AppActivity {


    @Override
    protected void onResume() {
        super.onResume();
        /**
         *QY Sdk sdkResume
         */
        QYManager.getInstace().onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        /**
         *QY Sdk sdkPause
         */
        QYManager.getInstace().onPause(this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        /**
         *QY Sdk sdkReStart
         */
        QYManager.getInstace().onReStart(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code, result code and intent are passed to the SDK unchanged after the
        // superclass has seen them.
        QYManager.getInstace().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        QYManager.getInstace().onNewIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        QYManager.getInstace().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        QYManager.getInstace().onStop(this);
    }


    /**
     * QY Sdk sdkDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK is released when this activity is destroyed. onExit in SdkInstance also destroys
        // it before ending the process.
        QYManager.getInstace().sdkDestroy();
    }
}
