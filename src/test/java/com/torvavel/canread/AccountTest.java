/*
 * Robolectric tests of the account screens against the Harness backend. They cover start with and
 * without a token, phone log-in by a six-digit code, the WeChat bind or skip step, masking and
 * log-out in settings, binding a phone to a WeChat-only account, and account deletion. Each test
 * checks what the app wrote to the "user" preferences and, where needed, asks the server directly.
 * enterPhone and typeCode follow the log-in screens in order: phone, then code boxes.
 */
package com.torvavel.canread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavel.canread.Login.BindwxActivity;
import com.torvavel.canread.Login.LoginFirstActivity;
import com.torvavel.canread.Login.SendCodeActivity;
import com.torvavel.canread.My.ArchiveActivity;
import com.torvavel.canread.My.DeleteAccountActivity;
import com.torvavel.canread.My.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Harness {

    /**
     * The preferences file where the app keeps phone, userToken and name.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private static SendCodeActivity enterPhone(LoginFirstActivity login, String phone) {
        ((EditText) login.findViewById(R.id.phoneEdit)).setText(phone);
        login.findViewById(R.id.nextButton).performClick();
        SendCodeActivity sendCode = next(login, SendCodeActivity.class);
        // Waits until the server has issued a code for this phone, so callers can read it with
        // server.code.
        waitUntil(() -> server.code(phone) != null);
        return sendCode;
    }

    private static void typeCode(SendCodeActivity sendCode, String code) {
        // One character per box; code needs at least six characters or substring throws. No button
        // is pressed afterwards: filling the boxes alone leads to the next screen or a toast.
        int[] boxes = {R.id.num_in1_et, R.id.num_in2_et, R.id.num_in3_et, R.id.num_in4_et, R.id.num_in5_et, R.id.num_in6_et};
        for (int i = 0; i < 6; i++) {
            ((EditText) sendCode.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void startWithoutTokenOpensLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no token stored, MainActivity finishes itself and starts the log-in screen.
        assertTrue(main.isFinishing());
        next(main, LoginFirstActivity.class);
    }

    @Test
    public void startWithTokenShowsTabsAndEntries() throws Exception {
        logIn(newPhone());
        // The system scale becomes 1.3, yet MainActivity's own configuration stays at 1.0 while
        // the application's keeps 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(1.0f, main.getResources().getConfiguration().fontScale, 0);
        assertEquals(1.3f, context().getResources().getConfiguration().fontScale, 0);
        assertEquals("待阅", ((TextView) main.findViewById(R.id.tab_read)).getText().toString());
        main.findViewById(R.id.tab_star).performClick();
        // The star tab selects pager page 1.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem());
        main.findViewById(R.id.archive).performClick();
        next(main, ArchiveActivity.class);
        main.findViewById(R.id.setting).performClick();
        next(main, SettingActivity.class);
    }

    @Test
    public void logInThenBindWechatOrGoOn() {
        LoginFirstActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginFirstActivity.class);
        // Next with an empty phone field stays on this screen and toasts.
        login.findViewById(R.id.nextButton).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        SendCodeActivity sendCode = enterPhone(login, phone);
        assertEquals("验证码已发送至" + phone, ((TextView) sendCode.findViewById(R.id.twoText)).getText().toString());
        typeCode(sendCode, server.code(phone));
        // A never-used phone goes on to the bind screen, whose token extra equals the stored
        // token.
        BindwxActivity bindwx = next(sendCode, BindwxActivity.class);
        assertEquals(phone, prefs().getString("phone", ""));
        assertEquals(bindwx.getIntent().getStringExtra("token"), prefs().getString("userToken", ""));

        bindwx.findViewById(R.id.bindButton).performClick();
        // Robolectric has no WeChat installed, so binding only toasts; skipping opens main and
        // finishes the bind screen.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        bindwx.findViewById(R.id.skipButton).performClick();
        next(bindwx, MainActivity.class);
        assertTrue(bindwx.isFinishing());
    }

    @Test
    public void seedUserWithWechatGoesStraightToMain() {
        LoginFirstActivity login = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
        // A seed user that already has WeChat skips the bind screen and gets the seed's name
        // stored.
        SendCodeActivity sendCode = enterPhone(login, "13900000001");
        typeCode(sendCode, server.code("13900000001"));
        next(sendCode, MainActivity.class);
        assertEquals("林读", prefs().getString("name", ""));
    }

    @Test
    public void wrongCodeShowsServerMessage() {
        LoginFirstActivity login = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
        String phone = newPhone();
        SendCodeActivity sendCode = enterPhone(login, phone);
        // Chooses a code that must differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        String wrong = server.code(phone).equals("000000") ? "111111" : "000000";
        typeCode(sendCode, wrong);
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed check stores no token.
        assertEquals("", prefs().getString("userToken", ""));
    }

    @Test
    public void settingsMaskPhoneAndLogOut() throws Exception {
        logIn("13800000000");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The first three and last four digits stay: 13800000000 shows as 138****0000.
        assertEquals("138****0000", ((TextView) setting.findViewById(R.id.phone)).getText().toString());
        setting.findViewById(R.id.logoutButton).performClick();
        next(setting, LoginFirstActivity.class);
        // Log-out empties the whole preferences file.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void settingsBindAPhoneForAWechatUser() throws Exception {
        // Only a token, no phone, so the account looks WeChat-only; tapping the phone row starts
        // log-in with pushType "1".
        prefs().edit().putString("userToken", "wx-token-0002").commit();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.phone).performClick();
        LoginFirstActivity login = next(setting, LoginFirstActivity.class);
        assertEquals("1", login.getIntent().getStringExtra("pushType"));

        String phone = newPhone();
        SendCodeActivity sendCode = enterPhone(login, phone);
        typeCode(sendCode, server.code(phone));
        next(sendCode, MainActivity.class);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The server now reports the new number for the WeChat token.
        assertEquals(phone, post("get_user_info", "wx-token-0002", "{}").getJSONObject("data").getString("mobile"));
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // newPhone numbers start with 1370000, so 13700000005 shows as 137****0005.
        assertEquals("137****" + phone.substring(7), ((TextView) setting.findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void deleteAccountNeeds886() throws Exception {
        String token = logIn(newPhone());
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        EditText[] boxes = {delete.findViewById(R.id.num_in1_et), delete.findViewById(R.id.num_in2_et), delete.findViewById(R.id.num_in3_et)};
        for (int i = 0; i < 3; i++) {
            // 123 is rejected with a toast.
            boxes[i].setText("123".substring(i, i + 1));
        }
        delete.findViewById(R.id.deleteButton).performClick();
        assertEquals("请输入正确数字", ShadowToast.getTextOfLatestToast());

        // Boxes filled out of order still read 8, 8, 6, so the check uses the boxes' final
        // contents.
        boxes[2].setText("6");
        boxes[0].setText("8");
        boxes[1].setText("8");
        delete.findViewById(R.id.deleteButton).performClick();
        next(delete, LoginFirstActivity.class);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());
        // The deleted account's token is now answered with ret 401.
        assertEquals(401, post("get_user_info", token, "{}").getIntValue("ret"));
    }
}
