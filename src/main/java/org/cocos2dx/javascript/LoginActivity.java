/*
 * Entry screen: a stored token skips it entirely, otherwise it shows an account/password form with
 * register and login buttons. Both buttons apply the same checks: the agreement checkbox is
 * ticked, both fields are filled, the account is 8–12 characters and the password is at least 6.
 * They then send only the Util.md5 digest of account plus password as "openId". Login success
 * stores the returned token, resets two storage flags and replaces this screen with AppActivity,
 * while register success only shows a toast.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugFlags;

import com.lyzz.feitianshu.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
    /**
     * Shared by both buttons: set just before a request and cleared in both callbacks, so at most
     * one register or login request runs at a time and repeated taps are dropped.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugEnabled) {
            Util.showToast(this, "DEBUG");
        }
        this.setContentView(R.layout.login_dialog);
        String token = Util.getToken(this);
        // Any non-null stored token counts as logged in, with no server check. finish() removes
        // this screen from the back stack.
        if (token != null) {
            this.startActivity(new Intent(this, AppActivity.class));
            this.finish();
            // Returning here skips wiring views for an activity that is already finishing.
            return;
        }
        final ImageView r12View = findViewById(R.id.r12);
        r12View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new R12Dialog(LoginActivity.this).show();
            }
        });
        final EditText accountEditText = findViewById(R.id.account);
        final EditText passwordEditText = findViewById(R.id.password);
        final Button registerButton = findViewById(R.id.register);
        final Button loginButton = findViewById(R.id.login);
        final TextView agreementTextView = findViewById(R.id.agreement);
        final TextView privacyTextView = findViewById(R.id.privacy);
        final CheckBox checkBox = findViewById(R.id.checkbox);

        // Opens the page in whatever app handles ACTION_VIEW for that address.
        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.game-site.example/agreement.html"));
                startActivity(intent);
            }
        });

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.game-site.example/privacy.html"));
                startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a pending request is ignored without any message.
                if (isLoading) {
                    return;
                }
                if (!checkBox.isChecked()) {
                    Util.showToast(LoginActivity.this, "请先阅读隐私政策和用户协议");
                    return;
                }
                String account = accountEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Util.showToast(LoginActivity.this, "请输入账号密码");
                    return;
                }
                // Length is counted in Java chars: an 8-char account such as "abcd1234" passes,
                // while 7 or 13 chars are rejected.
                if (account.length() > 12 || account.length() < 8) {
                    Util.showToast(LoginActivity.this, "账号必须在8-12位之间");
                    return;
                }
                if (password.length() < 6) {
                    Util.showToast(LoginActivity.this, "密码至少为6位");
                    return;
                }
                String openId;
                try {
                    // The password itself is never sent; the same account and password always give
                    // the same openId, which is all the server receives to identify the user.
                    openId = Util.md5(account + password);
                } catch (NoSuchAlgorithmException e) {
                    // The exception text is shown and no request is made, so isLoading stays
                    // false.
                    Util.showToast(LoginActivity.this, e.getMessage());
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("openId", openId);
                // Set only after every check passes, so a rejected input can never leave the
                // buttons blocked.
                isLoading = true;
                Util.request(LoginActivity.this, "/user/register", params, new Util.RequestCallback() {
                    @Override
                    public void success(Map<String, Object> result) {
                        Util.showToast(LoginActivity.this, "注册成功");
                        // Registering does not log in; no token is saved, so the user must still
                        // tap login.
                        isLoading = false;
                    }

                    @Override
                    public void fail(String message) {
                        isLoading = false;
                        // The server's message is discarded in favour of a fixed network toast.
                        Util.showToast(LoginActivity.this, "请连接网络后游玩");
                    }
                });
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    return;
                }
                if (!checkBox.isChecked()) {
                    Util.showToast(LoginActivity.this, "请先阅读隐私政策和用户协议");
                    return;
                }
                // Validation repeats the register handler step for step; changing one without the
                // other makes the two buttons accept different input.
                String account = accountEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Util.showToast(LoginActivity.this, "请输入账号密码");
                    return;
                }
                if (account.length() > 12 || account.length() < 8) {
                    Util.showToast(LoginActivity.this, "账号必须在8-12位之间");
                    return;
                }
                if (password.length() < 6) {
                    Util.showToast(LoginActivity.this, "密码至少为6位");
                    return;
                }
                String openId;
                try {
                    openId = Util.md5(account + password);
                } catch (NoSuchAlgorithmException e) {
                    Util.showToast(LoginActivity.this, e.getMessage());
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("openId", openId);
                isLoading = true;
                Util.request(LoginActivity.this, "/user/login", params, new Util.RequestCallback() {
                    @Override
                    public void success(Map<String, Object> result) {
                        isLoading = false;
                        // The value is cast to String, which throws ClassCastException if the
                        // server returns another type. The saved token is what onCreate checks on
                        // the next launch.
                        Util.setToken(LoginActivity.this, (String) result.get("token"));
                        // Both flags are overwritten on every successful login, whatever they held
                        // before.
                        Util.storagePut(LoginActivity.this, "hasFcm", 0);
                        Util.storagePut(LoginActivity.this, "isYoung", 1);
                        LoginActivity.this.startActivity(new Intent(LoginActivity.this, AppActivity.class));
                        // Finishing here means Back from AppActivity does not return to the login
                        // form.
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void fail(String message) {
                        isLoading = false;
                        Util.showToast(LoginActivity.this, "请连接网络后游玩");
                    }
                });
            }
        });
    }
}
