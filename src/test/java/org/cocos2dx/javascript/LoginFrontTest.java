/*
 * Robolectric tests that drive the login screen, AppActivity and the real-name dialog against the
 * in-memory GameServer, started once per class. The helpers fill the login form, click a button
 * and poll until the activity's isLoading flag clears. Each poll idles the main looper so that
 * callbacks posted by Util.request actually run. fcmDialog chains register, login and AppActivity
 * startup to reach a freshly shown FcmDialog.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lyzz.feitianshu.R;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFrontTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server keeps accounts and tokens in static maps for the whole run, which is why
        // newAccount makes a fresh name on each call.
        GameServer.main(null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 50 ms each, about 15 seconds. Each pass idles the main looper,
        // because posted callbacks run only when it is idled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last attempt.
        assertTrue(done.getAsBoolean());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String started(Activity activity) {
        // Consumes the next started intent, so two calls check two separate starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static LoginActivity fill(String account, String password, boolean ticked) {
        LoginActivity login = setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(ticked);
        return login;
    }

    static LoginActivity tap(LoginActivity login, int button) throws InterruptedException {
        login.findViewById(button).performClick();
        // A click rejected before any request leaves isLoading false, so the wait ends at once.
        await(() -> !login.isLoading);
        return login;
    }

    static LoginActivity newAccount() {
        // u plus the nanoTime remainder padded to 10 digits, e.g. 42 gives u0000000042. That makes
        // 11 characters, inside the 8 to 12 rule, and a different name on each call.
        return fill(String.format("u%010d", System.nanoTime() % 10000000000L), "secret", true);
    }

    static FcmDialog fcmDialog(String id) throws InterruptedException {
        // Register, then log in. AppActivity is built from the started intent so that its onCreate
        // sends /user/info. A new account has no birth date, so hasFcm comes back 0 and the dialog
        // shows.
        LoginActivity login = tap(tap(newAccount(), R.id.register), R.id.login);
        buildActivity(AppActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        await(() -> ShadowDialog.getLatestDialog() instanceof FcmDialog);
        FcmDialog dialog = (FcmDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.id)).setText(id);
        return dialog;
    }

    @Test
    public void loginScreenShowsTheAgeNoticeAndThePages() throws InterruptedException {
        LoginActivity login = setupActivity(LoginActivity.class);
        assertFalse(login.isFinishing());
        login.findViewById(R.id.r12).performClick();
        Dialog r12 = ShadowDialog.getLatestDialog();
        assertTrue(r12 instanceof R12Dialog && r12.isShowing());
        r12.findViewById(R.id.close).performClick();
        assertFalse(r12.isShowing());
        login.findViewById(R.id.agreement).performClick();
        assertEquals("https://www.game-site.example/agreement.html", shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.privacy).performClick();
        assertEquals("https://www.game-site.example/privacy.html", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void registerAndLogInThenStartPastTheLoginScreen() throws InterruptedException {
        LoginActivity login = tap(newAccount(), R.id.register);
        assertEquals("注册成功", toast());
        // Registering the same account again is refused by the server, and the test expects the
        // network toast for that too.
        tap(login, R.id.register);
        assertEquals("请连接网络后游玩", toast());
        tap(login, R.id.login);
        assertNotNull(Util.getToken(login));
        assertEquals(AppActivity.class.getName(), started(login));
        // With a token stored, a new login screen finishes itself and starts AppActivity right
        // away.
        login = setupActivity(LoginActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(AppActivity.class.getName(), started(login));
    }

    @Test
    public void bothButtonsToastTheirRulesWithoutARequest() {
        // Each row gives the account, the password, the checkbox state (non-empty means ticked)
        // and the expected toast, and each row breaks exactly one rule.
        String[][] rules = {
                {"12345678", "secret", "", "请先阅读隐私政策和用户协议"},
                {"", "secret", "ticked", "请输入账号密码"},
                {"1234567890123", "secret", "ticked", "账号必须在8-12位之间"},
                {"12345678", "12345", "ticked", "密码至少为6位"},
        };
        for (String[] rule : rules) {
            for (int button : new int[] {R.id.register, R.id.login}) {
                LoginActivity login = fill(rule[0], rule[1], !rule[2].isEmpty());
                login.findViewById(button).performClick();
                // isLoading staying false shows that no request was sent.
                assertFalse(login.isLoading);
                assertEquals(rule[3], toast());
            }
        }
    }

    @Test
    public void realNameCheckClosesOnceTheServerTakesTheID() throws InterruptedException {
        // Characters 7 to 14 read 19900101, a past date, so the stub server stores it and later
        // reports isYoung 0. The first submit below lacks a name and only toasts.
        FcmDialog dialog = fcmDialog("110101199001011234");
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("请输入姓名和身份证号", toast());
        ((EditText) dialog.findViewById(R.id.name)).setText("张三");
        dialog.findViewById(R.id.submit).performClick();
        Context context = RuntimeEnvironment.getApplication();
        // The default 0 keeps the wait going until hasFcm 1 has been stored.
        await(() -> context.getSharedPreferences("storage", 0).getInt("hasFcm", 0) == 1);
        assertFalse(dialog.isShowing());
        // The default 1 makes this fail if isYoung was never stored.
        assertEquals(0, context.getSharedPreferences("storage", 0).getInt("isYoung", 1));
    }

    @Test
    public void refusedIDToastsAndLogOutReturnsToLogin() throws InterruptedException {
        // Month 13 in 19901301 fails the server's date parse, so it answers refused with status
        // 400.
        FcmDialog dialog = fcmDialog("110101199013011234");
        ((EditText) dialog.findViewById(R.id.name)).setText("张三");
        dialog.findViewById(R.id.submit).performClick();
        await(() -> "请连接网络并实名认证后游玩".equals(toast()));
        dialog.findViewById(R.id.logout).performClick();
        // Logging out from the dialog must clear the token, start LoginActivity and finish the
        // activity that showed the dialog.
        assertNull(Util.getToken(dialog.activity));
        assertEquals(LoginActivity.class.getName(), started(dialog.activity));
        assertTrue(dialog.activity.isFinishing());
    }
}
