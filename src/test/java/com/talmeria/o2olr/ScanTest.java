/*
 * Drives the transfer screen's scan button against a Robolectric camera. scan builds the scanner
 * from the queued intent, draws a QR code into a blank preview frame, feeds that frame to the
 * scanner and hands the result back to the transfer screen.
 */
package com.talmeria.o2olr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talmeria.o2olr.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppCase {

	private static TransferActivity transferScreen(boolean camera) {
		TransferActivity transfer = openFromTrxTab(signIn("alice", "alice123"), R.id.btn_transfer, TransferActivity.class);
		// The transfer screen checks this camera feature before starting the scanner.
		shadowOf(transfer.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		return transfer;
	}

	/** Scan runs the scanner, whose camera shows a frame with this text as a QR code. */
	private static void scan(TransferActivity transfer, String text) throws Exception {
		click(transfer, R.id.scan_btn);
		// The scan is started for a result. Robolectric only queues the intent, so the scanner is
		// built from it here by hand.
		ShadowActivity.IntentForResult request = shadowOf(transfer).getNextStartedActivityForResult();
		ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, request.intent).setup().get();
		// setup reaches onResume, so the private camera field already holds the opened camera.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds width*height luminance bytes plus half that again for chroma; a
		// 640x480 preview, for example, needs 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Starting from all 255 gives a white frame, so only the drawn modules are dark.
		java.util.Arrays.fill(nv21, (byte) 255);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// The 200x200 code is drawn into the luminance plane at offset 20,20, with dark
				// modules as 0. The preview must therefore be at least 220 pixels in each
				// direction.
				nv21[(y + 20) * size.width + x + 20] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// This calls onPreviewFrame directly, so the scanner has already set its result by the
		// next line.
		shadowOf(camera).invokePreviewCallback(nv21);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// This passes the scanner's result intent back to the transfer screen, as the system would
		// on return.
		shadowOf(transfer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	private static String field(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aMerchantsQrCodeFillsTheTransfer() throws Exception {
		TransferActivity transfer = transferScreen(true);
		scan(transfer, "O2OLR-MERCHANT-shop01-COFFEE");
		// The fields are filled from the server's answer about the scanned merchant, so the first
		// one is awaited before the others are read.
		AppHost.idleUntil(() -> field(transfer, R.id.transfer_member_id).equals("shop01"));
		assertEquals("12.5", field(transfer, R.id.transfer_total_coin));
		assertEquals("Coffee", field(transfer, R.id.transfer_remark));
	}

	@Test
	public void anUnknownCodeFillsNothing() throws Exception {
		TransferActivity transfer = transferScreen(true);
		scan(transfer, "https://example.com/not-a-merchant");
		// A code the app does not recognise only shows a toast and leaves the fields empty.
		awaitToast("Invalid code.");
		assertEquals("", field(transfer, R.id.transfer_member_id));
	}

	@Test
	public void withoutACameraScanSaysSoAndStartsNothing() {
		TransferActivity transfer = transferScreen(false);
		click(transfer, R.id.scan_btn);
		// Without the camera feature, the toast shows during the click itself and no scanner is
		// started.
		assertEquals("Rear Facing Camera Unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(nothingStarted(transfer));
	}
}
