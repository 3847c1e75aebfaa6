/*
 * Checks that the personal QR screen shows the logged-in user's name and company once the login is
 * done. The code image it renders must decode back to that user's check-in text. The image is
 * taken from the ImageView as a bitmap, turned into an ARGB pixel array and decoded with ZXing's
 * QR reader.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyQrActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void myQrCodeDecodesToTheUsersCode() throws Exception {
        // The splash runs first so the event is synced before the login.
        TestApp.startFromSplash();
        TestApp.logIn("alice@example.com", "alice70");

        MyQrActivity myQr = Robolectric.buildActivity(MyQrActivity.class).setup().get();
        ImageView qr = myQr.findViewById(R.id.ivQrCode);
        // The code image is set in the background, so the test waits until the view holds a
        // drawable.
        assertTrue(TestApp.idleUntil(() -> qr.getDrawable() != null));
        assertEquals("Alice Walker", ((TextView) myQr.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("Bolton Council", ((TextView) myQr.findViewById(R.id.tvAzienda)).getText().toString());

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills the array row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text carries the event 917 and the user id 5001 at its end.
        assertEquals("GOAPP_CHECKIN_USR_917_5001", code);
    }
}
