/*
 * Covers the login screen's language choice and its back-button dialog.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.talmeria.o2olr.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class LoginScreenTest extends AppCase {

	@After
	public void backToEnglish() {
		// This restores the default locale after each test, so a language chosen here does not
		// carry into later tests in the same JVM.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void aChosenLanguageRestartsTheLoginScreenAndCarriesToTheTabs() {
		LoginActivity login = start();
		click(login, R.id.lang_spinnner);
		Dialog languages = ShadowDialog.getLatestDialog();
		// The language list opens as a dialog with three rows; btn2_Row is the second row, Malay.
		assertEquals("English\nMalay\nChinese\n", AppHost.screenText(languages.getWindow().getDecorView()));
		languages.findViewById(R.id.btn2_Row).performClick();

		// The choice restarts the login screen: a new LoginActivity is started and the old one
		// finishes.
		LoginActivity malay = AppHost.next(login, LoginActivity.class);
		assertTrue(login.isFinishing());
		assertEquals("Bahasa Melayu", ((TextView) malay.findViewById(R.id.lang_spinnner)).getText().toString());
		// The choice is stored as "ms" under "languageToLoad" in the "language" preferences, which
		// is how it reaches the tabs after sign-in.
		assertEquals("ms", malay.getSharedPreferences("language", Context.MODE_PRIVATE).getString("languageToLoad", ""));

		submitLogin(malay, "alice", "alice123");
		MenuActivity menu = AppHost.next(malay, MenuActivity.class);
		assertEquals("Dompet", menu.getTitle().toString());
		assertTrue(AppHost.screenText(menu.getTabWidget()).contains("Profil\nDompet\nTransaksi\nTetapan"));
	}

	@Test
	public void backShowsTheExitDialogWhoseExitLeavesAndCancelStays() {
		LoginActivity login = start();
		// Back opens the Exit dialog instead of finishing the screen.
		login.onBackPressed();
		AlertDialog exit = awaitAlert("Exit");
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idleUntil(() -> !exit.isShowing());
		// Cancel only closes the dialog; the task is not moved to the back.
		assertFalse(shadowOf(login).isTaskMovedToBack());

		login.onBackPressed();
		awaitAlert("Exit").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exit moves the task to the back rather than finishing the activity.
		AppHost.idleUntil(() -> shadowOf(login).isTaskMovedToBack());
	}
}
