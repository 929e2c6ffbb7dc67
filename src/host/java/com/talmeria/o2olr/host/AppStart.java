/*
 * Runs as a JUnit method that boots the app the way AppHost does and prints the visible text of
 * each screen it reaches. It signs in only when the member property is set; a missing password
 * property counts as an empty password.
 */
package com.talmeria.o2olr.host;

import android.widget.EditText;

import com.talmeria.o2olr.LoginActivity;
import com.talmeria.o2olr.MenuActivity;
import com.talmeria.o2olr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import walletserver.WalletServer;

/**
 * The app's start in its host: Robolectric launches MainActivity beside the wallet server
 * replacement and prints what the login screen shows. With -Dmember=ID -Dpassword=PW it then signs
 * in and prints the wallet tab. Run as the README says; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // This must come before launch, so Setting points at the replacement before any screen
        // reads the URLs.
        WalletServer server = AppHost.startServer();
        LoginActivity login = AppHost.launch(LoginActivity.class);
        System.out.println("== login screen ==\n" + AppHost.screenText(login.getWindow().getDecorView()));
        String member = System.getProperty("member");
        // Without -Dmember, only the login screen is printed.
        if (member != null) {
            ((EditText) login.findViewById(R.id.et_id)).setText(member);
            ((EditText) login.findViewById(R.id.et_pw)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.btn_login).performClick();
            // If sign-in is refused, nothing is started, so next fails once idleUntil times out
            // after 20 seconds.
            MenuActivity menu = AppHost.next(login, MenuActivity.class);
            System.out.println("== " + menu.getTitle() + " ==\n" + AppHost.screenText(menu.getWindow().getDecorView()));
        }
        server.stop();
    }
}
