/*
 * Collects a name and an ID number and posts them to "/user/submit-fcm"; on success it dismisses
 * itself and calls getInfo on the hosting AppActivity. The logout button instead sets the stored
 * token to null and swaps the activity for LoginActivity. Both paths use the activity captured in
 * the constructor, so the dialog must be opened from an AppActivity.
 */
package org.cocos2dx.javascript;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lyzz.feitianshu.R;

import java.util.HashMap;
import java.util.Map;

public class FcmDialog extends Dialog {
    AppActivity activity;
    public FcmDialog(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is an AppActivity, and every click
        // handler below depends on this field.
        activity = (AppActivity) context;
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above the next line.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fcm_dialog);
        final Button logoutButton = findViewById(R.id.logout);
        final Button submitButton = findViewById(R.id.submit);
        final EditText nameEditText = findViewById(R.id.name);
        final EditText idEditText = findViewById(R.id.id);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FcmDialog.this.dismiss();
                // The token is set to null before LoginActivity starts, so its token check falls
                // through to the login form instead of sending the user straight back here.
                Util.setToken(activity, null);
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                String id = idEditText.getText().toString();
                // Only emptiness is checked; the server receives whatever was typed.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) {
                    Util.showToast(activity, "请输入姓名和身份证号");
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                params.put("id", id);
                Util.request(activity, "/user/submit-fcm", params, new Util.RequestCallback() {
                    @Override
                    public void success(Map<String, Object> result) {
                        FcmDialog.this.dismiss();
                        // The dialog is closed first, then the activity reloads its info.
                        activity.getInfo();
                    }

                    @Override
                    public void fail(String message) {
                        // The server's message is ignored and a fixed toast is shown; the dialog
                        // stays open so the user can retry.
                        Util.showToast(activity, "请连接网络并实名认证后游玩");
                    }
                });
            }
        });
    }
}
