package com.welnora.minecloud.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.account.accountset.AccountSetActivity;
import com.welnora.minecloud.ui.account.agreement.UserAgreementActivity;
import com.welnora.minecloud.ui.account.inputcode.InputAuthCodeActivity;
import com.welnora.minecloud.ui.account.inputphone.InputPhoneNumberActivity;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.account.modifypwd.ModifyPwdActivity;
import com.welnora.minecloud.ui.account.setpwd.SetPasswordActivity;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.main.setting.SettingActivity;
import com.welnora.minecloud.ui2.adapter.LoginDistrictAdapter;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.customview.NumInputView;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.ui2.dialog.ProcessDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Req;

/**
 * The account jobs, from the screen a user starts from, against the cloud stand-in:
 * sign-in by phone and by mail, sign-up, a forgotten password, a changed password, the account
 * page, an ended session; the mistakes the screens refuse on the way.
 */
public class AccountJobsTest extends AppHost {

    /**
     * Phone and password on the login screen lead to the main screen; a short password keeps the
     * button off, a number that is no mobile number is refused there.
     */
    @Test
    public void logInWithPhoneAndPassword() {
        signedOut();
        start();
        Activity login = loginScreen();
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_pwd, "Pw0rd");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.et_pwd, PASSWORD);
        type(login, R.id.et_phone, "2" + PHONE.substring(1));
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.tip_phone_illegal), toast());
        assertTrue(passwordLogins().isEmpty());
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.btn_login);
        waitForScreen(MainActivity.class);
        Req sent = last(passwordLogins());
        assertEquals("4", sent.param("account_type"));
        assertEquals(PHONE, sent.param("phone"));
    }

    /**
     * Sign-in by mail: a wrong password says so and shows the password typed; after three the
     * server asks for the picture code, which the screen fetches and sends with the next try.
     */
    @Test
    public void byMailAWrongPasswordSaysSoThenThePictureCodeIsAsked() {
        String mail = "box.owner@mail.example";
        cloud.addAccount(mail, PASSWORD);
        cloud.bindDevice(mail, deviceId);
        signedOut();
        noBox();
        start();
        Activity login = loginScreen();
        chooseMail(login);
        type(login, R.id.et_phone, mail);
        TextView pwd = login.findViewById(R.id.et_pwd);
        for (int i = 1; i <= 3; i++) {
            type(login, R.id.et_pwd, "Wrong" + i + "pwd");
            click(login, R.id.btn_login);
            int tries = i;
            waitFor(() -> passwordLogins().size() == tries && !loading());
            assertEquals("wrong password", toast());
            assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        }
        View picPanel = login.findViewById(R.id.ll_pic_code);
        assertEquals(View.GONE, picPanel.getVisibility());
        type(login, R.id.et_pwd, PASSWORD);
        click(login, R.id.btn_login);
        ImageView picture = login.findViewById(R.id.iv_pic_code);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && !loading());
        assertEquals(View.VISIBLE, picPanel.getVisibility());
        type(login, R.id.et_pic_Code, cloud.lastImageCode());
        click(login, R.id.btn_login);
        waitForScreen(MainActivity.class);
        assertEquals(cloud.lastImageCode(), last(passwordLogins()).param("img_code"));
        assertEquals(mail, last(passwordLogins()).param("mail"));
        assertEquals("5", last(passwordLogins()).param("account_type"));
    }

    /**
     * Sign-up by mail: the agreement, the address, the code the server sent, a password (one
     * without a digit is refused on the screen), then signed in: with no box yet, the bind check.
     */
    @Test
    public void createAnAccountByMail() {
        String mail = "new.user@mail.example";
        signedOut();
        start();
        Activity login = loginScreen();
        chooseMail(login);
        type(login, R.id.et_phone, mail);
        click(login, R.id.btn_create_account);

        Activity agreement = waitForScreen(UserAgreementActivity.class);
        pageLoads(agreement.findViewById(R.id.wv_content));
        click(agreement, R.id.btn_agree_protocol);

        Activity address = waitForScreen(InputPhoneNumberActivity.class);
        assertEquals(mail, ((TextView) address.findViewById(R.id.et_phone)).getText().toString());
        click(address, R.id.btn_next_step);

        Activity code = waitForScreen(InputAuthCodeActivity.class);
        waitFor(() -> cloud.lastSmsCode(mail) != null && !loading());
        typeCode(code, cloud.lastSmsCode(mail));

        Activity password = waitForScreen(SetPasswordActivity.class);
        type(password, R.id.et_pwd, "password");
        click(password, R.id.btn_set_pwd);
        assertEquals(password.getString(R.string.tips_8_16_pwd), toast());
        assertTrue(cloud.requests("/user/setpwd").isEmpty());
        type(password, R.id.et_pwd, "Secret123");
        click(password, R.id.btn_set_pwd);

        waitForScreen(BindDeviceCheckActivity.class);
        assertEquals("5", last(passwordLogins()).param("account_type"));
        assertEquals(cloud.userId(mail), last(cloud.requests("/listPeer")).cookies().get("userid"));
    }

    /**
     * A forgotten password: the phone, the SMS code (a wrong one says so and empties the boxes),
     * then (the phone's account has a box) the box's QR code, picked as a photo; the new password
     * signs in.
     */
    @Test
    public void resetAForgottenPasswordWithTheBoxQrCode() throws Exception {
        signedOut();
        start();
        Activity login = loginScreen();
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.btn_forget_pwd);

        Activity phone = waitForScreen(InputPhoneNumberActivity.class);
        click(phone, R.id.btn_next_step);
        Activity code = waitForScreen(InputAuthCodeActivity.class);
        waitFor(() -> cloud.lastSmsCode(PHONE) != null && !loading());
        typeCode(code, "000000".equals(cloud.lastSmsCode(PHONE)) ? "111111" : "000000");
        waitFor(() -> "wrong SMS code".equals(toast()) && !loading());
        assertEquals("", ((NumInputView) code.findViewById(R.id.niv_auth_code)).getText());
        typeCode(code, cloud.lastSmsCode(PHONE));

        Activity scanner = waitForScreen(QRCodeScannerActivity.class);
        click(scanner, R.id.tv_right_title);
        Intent pick = handedOver.get(handedOver.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(qrCode("http://account.cloud.example/d?d=" + deviceId))));

        Activity password = waitForScreen(SetPasswordActivity.class);
        type(password, R.id.et_pwd, "NewSecret9");
        click(password, R.id.btn_set_pwd);
        waitForScreen(MainActivity.class);
        assertEquals(deviceId, last(cloud.requests("/user/forgetpwd")).param("qrcode"));
        assertEquals(PHONE, last(passwordLogins()).param("phone"));
    }

    /** A forgotten password of an account without a box: the SMS code leads straight to the new password. */
    @Test
    public void resetAForgottenPasswordWithoutABox() {
        signedOut();
        noBox();
        start();
        Activity login = loginScreen();
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.btn_forget_pwd);
        click(waitForScreen(InputPhoneNumberActivity.class), R.id.btn_next_step);
        Activity code = waitForScreen(InputAuthCodeActivity.class);
        waitFor(() -> cloud.lastSmsCode(PHONE) != null && !loading());
        typeCode(code, cloud.lastSmsCode(PHONE));

        Activity password = waitForScreen(SetPasswordActivity.class);
        type(password, R.id.et_pwd, "NewSecret9");
        click(password, R.id.btn_set_pwd);
        waitForScreen(BindDeviceCheckActivity.class);
        assertEquals("", last(cloud.requests("/user/forgetpwd")).param("qrcode"));
        assertEquals(PHONE, last(passwordLogins()).param("phone"));
    }

    /**
     * The account page shows the phone signed in, masked; changing the password (the SMS code,
     * the old and the new password; a new one without a digit is refused on the screen) signs out
     * to the login screen with the phone filled in, where the new password signs in.
     */
    @Test
    public void seeTheAccountAndChangeThePasswordWhichSignsOut() throws Exception {
        start();
        Activity main = waitForScreen(MainActivity.class);
        click(main, R.id.rb_tab_2);
        click(main, R.id.rl_mine_app_settings);
        Activity settings = waitForScreen(SettingActivity.class);
        click(settings, R.id.account_setting);
        Activity account = waitForScreen(AccountSetActivity.class);
        Field subtitle = CustomMenuView.class.getDeclaredField("rightSubtitle");
        subtitle.setAccessible(true);
        assertEquals("+86 138****8000", subtitle.get(account.findViewById(R.id.cmv_user_phone)));
        // each row says what it is; the one that leads on shows an arrow
        Field title = CustomMenuView.class.getDeclaredField("title");
        Field arrow = CustomMenuView.class.getDeclaredField("showArrow");
        title.setAccessible(true);
        arrow.setAccessible(true);
        assertEquals("Signed in as", title.get(account.findViewById(R.id.cmv_user_phone)));
        assertEquals("WeChat", title.get(account.findViewById(R.id.cmv_user_weixin)));
        assertEquals(account.getString(R.string.password_set), title.get(account.findViewById(R.id.cmv_user_change_pwd)));
        assertTrue((Boolean) arrow.get(account.findViewById(R.id.cmv_user_change_pwd)));
        click(account, R.id.cmv_user_change_pwd);

        Activity change = waitForScreen(ModifyPwdActivity.class);
        waitFor(() -> cloud.lastSmsCode(PHONE) != null && !loading());
        type(change, R.id.et_vertifyCode, cloud.lastSmsCode(PHONE));
        type(change, R.id.et_pwd_old, PASSWORD);
        type(change, R.id.et_pwd, "abcdefghij");
        click(change, R.id.btn_set_pwd);
        assertEquals(change.getString(R.string.tips_8_16_pwd_1), toast());
        assertTrue(cloud.requests("/user/updatepwd").isEmpty());
        type(change, R.id.et_pwd, "Changed77");
        click(change, R.id.btn_set_pwd);

        Activity login = loginScreen();
        assertEquals(PHONE, ((TextView) login.findViewById(R.id.et_phone)).getText().toString());
        assertFalse(cloud.requests("/user/logout").isEmpty());
        type(login, R.id.et_pwd, "Changed77");
        click(login, R.id.btn_login);
        waitForScreen(MainActivity.class);
    }

    /**
     * A session the server has ended while the app is in use: the next call that needs it brings
     * the "signed out" notice, whose button leads to the login screen.
     */
    @Test
    public void aSessionTheServerEndedLeadsToTheLoginScreen() {
        start();
        Activity main = waitForScreen(MainActivity.class);
        click(main, R.id.rb_tab_2);
        click(main, R.id.rl_mine_app_settings);
        click(waitForScreen(SettingActivity.class), R.id.account_setting);
        click(waitForScreen(AccountSetActivity.class), R.id.cmv_user_change_pwd);
        Activity change = waitForScreen(ModifyPwdActivity.class);
        waitFor(() -> cloud.lastSmsCode(PHONE) != null && !loading());

        cloud.endSessions(PHONE);
        type(change, R.id.et_vertifyCode, cloud.lastSmsCode(PHONE));
        type(change, R.id.et_pwd_old, PASSWORD);
        type(change, R.id.et_pwd, "Changed77");
        click(change, R.id.btn_set_pwd);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OneButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(change.getString(R.string.user_session_outage_tips),
                ((TextView) notice.findViewById(R.id.dlg_content)).getText().toString());
        notice.findViewById(R.id.dlg_bottom_text).performClick();
        loginScreen();
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The login screen, its one-time beta notice closed. */
    private Activity loginScreen() {
        Activity login = waitForScreen(LoginAuthCodeActivity.class);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            notice.findViewById(R.id.dlg_btn).performClick();
            idle(0);
        }
        return login;
    }

    /** Picks "Email" in the login screen's district list. */
    private void chooseMail(Activity login) {
        click(login, R.id.ll_district);
        ListView districts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_login_phone_district_popup);
        for (int i = 0; i < districts.getCount(); i++) {
            if ("Email".equals(((LoginDistrictAdapter) districts.getAdapter()).getDistrictNum(i))) {
                districts.performItemClick(districts.getAdapter().getView(i, null, districts), i, i);
            }
        }
        idle(0);
    }

    /** Types a six-digit code into the code boxes, one digit each. */
    private void typeCode(Activity a, String digits) {
        int[] boxes = {R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4, R.id.edittext5, R.id.edittext6};
        for (int i = 0; i < boxes.length; i++) {
            type(a, boxes[i], digits.substring(i, i + 1));
        }
        idle(0);
    }

    /** The page the web view was given finishes loading (the host has no browser engine). */
    private void pageLoads(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle(0);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        idle(0);
    }

    /** The text of the last toast, with or without an icon. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t != null && t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** Whether a loading dialog shows. */
    private static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProcessDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The sign-ins by password the cloud received (the start's sign-in by session left out). */
    private List<Req> passwordLogins() {
        List<Req> out = new ArrayList<>();
        for (Req r : cloud.requests("/user/login")) {
            if (!"1".equals(r.param("account_type"))) {
                out.add(r);
            }
        }
        return out;
    }

    private static Req last(List<Req> requests) {
        return requests.get(requests.size() - 1);
    }
}
