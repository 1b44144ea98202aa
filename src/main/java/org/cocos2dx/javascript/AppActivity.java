/*
 * Asks the server for the logged-in user's real-name state as soon as the screen is created. It
 * stores the hasFcm and isYoung flags in the shared storage and opens an FcmDialog when hasFcm is
 * 0. A failed request only shows a network toast.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getInfo();
    }

    public void getInfo() {
        Util.request(this, "/user/info", new HashMap<String, Object>(), new Util.RequestCallback() {
            @Override
            public void success(Map<String, Object> result) {
                // Util.request posts this callback to the main looper, so showing a dialog here
                // runs on the UI thread.
                int hasFcm = (int) result.get("hasFcm");
                Util.storagePut(AppActivity.this, "hasFcm", hasFcm);
                Util.storagePut(AppActivity.this, "isYoung", (int) result.get("isYoung"));
                if (hasFcm == 0) {
                    new FcmDialog(AppActivity.this).show();
                }
            }

            @Override
            public void fail(String message) {
                Util.showToast(AppActivity.this, "请连接网络后游玩");
            }
        });
    }
}
