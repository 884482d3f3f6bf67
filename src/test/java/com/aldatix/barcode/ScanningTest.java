/*
 * Drives barcode input end to end under Robolectric: camera scans, keyboard-wedge keystrokes and
 * scanner-device broadcasts reach the main screen. The main screen looks the code up and then
 * opens an item card, offers a choice, adds to the basket or reports that nothing matched. Camera
 * detections are injected by calling the scanner processor's result listener directly with a
 * Barcode built around a proxy. Tests that touch the camera call startMlKit first. Most tests
 * begin from loggedIn or BasketTest.basketOf, so synced data and a chosen customer are in place.
 * The Backend rule supplies the server, and its await is used wherever the app answers
 * asynchronously.
 */
package com.aldatix.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.aldatix.Backend;
import com.aldatix.basket.BasketTest;
import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.libraries.core.barcode.camera.BarcodeScanningProcessor;
import com.aldatix.libraries.core.barcode.camera.common.FrameMetadata;
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay;
import com.aldatix.libraries.core.barcode.camera.ui.BarcodeScannerActivity;
import com.aldatix.libraries.core.barcode.camera.ui.CameraScannerFragment;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    /**
     * A JUnit rule, so each test gets a fresh Backend; login, sync, started activities and every
     * asynchronous wait in this class go through it.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * The Robolectric application, used to grant permissions, read assets and inspect which
     * activities the app started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** ML Kit's init provider, which Android starts once a process. */
    private static void startMlKit() {
        // getInstance throws IllegalStateException until the init provider has run, so the catch
        // sets the provider up only then; later calls in the same process find the context and do
        // nothing, which lets every camera test call this.
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class);
        }
    }

    /** A detection as ML Kit hands it over; its model can't run here. */
    private static Barcode detected(String raw) throws Exception {
        // Barcode has a public constructor taking this internal ML Kit type, so a dynamic proxy
        // implementing it is enough to build a real Barcode object.
        Class<?> source = Class.forName("com.google.mlkit.vision.barcode.internal.zzj");
        // Every String-returning method of the proxy answers with raw and every int-returning one
        // with 0; other calls get null. A Barcode built on it therefore reports the given code
        // from whichever string getter the app reads.
        Object proxy = Proxy.newProxyInstance(source.getClassLoader(), new Class<?>[]{source},
                (p, m, a) -> m.getReturnType() == String.class ? raw : m.getReturnType() == int.class ? 0 : null);
        return Barcode.class.getConstructor(source).newInstance(proxy);
    }

    @Test
    public void theMainScreensCameraButtonScansAndOpensTheItemCard() throws Exception {
        startMlKit();
        // Granting the camera up front keeps the scanner screen from asking, unlike the permission
        // test below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = loggedIn();
        main.findViewById(R.id.imgReadBarCode).performClick();
        // The camera button starts the scanner for a result with request code 10; the same intent
        // is reused to build the scanner and later to hand its result back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request.intent).setup().get();
        assertTrue(scanner.findViewById(R.id.flashToggleView) != null && scanner.findViewById(R.id.preview) != null);
        assertTrue(app.getAssets().openFd("beep.mp3").getLength() > 0); // the beep after each scan

        // The processor is a private field of the activity, so reflection fetches it to reach its
        // result listener.
        Field field = BarcodeScannerActivity.class.getDeclaredField("barcodeProcessor");
        field.setAccessible(true);
        BarcodeScanningProcessor processor = (BarcodeScanningProcessor) field.get(scanner);
        // Calls the listener as a processed frame would, with one detection; the image is null and
        // the metadata and overlay are empty, so the test relies on the listener reading only the
        // detection list.
        processor.getBarcodeResultListener().onSuccess(null, List.of(detected("4006381333931")), new FrameMetadata.Builder().build(), new GraphicOverlay(scanner, null));

        // A single detection is enough for the scanner to finish and put the code into the barcode
        // extra of its result.
        assertTrue(scanner.isFinishing());
        assertEquals("4006381333931", shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
        // Cleared first, so the next started activity seen below can only be the one launched in
        // answer to the scan result.
        shadowOf(app).clearNextStartedActivities();
        // Hands the scanner's result back to the main screen as Android would; the lookup answers
        // asynchronously, hence the wait, and the backend's data maps this code to item 1001.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        backend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("1001", shadowOf(app).getNextStartedActivity().getStringExtra("selectedItemId"));
    }

    @Test
    public void withoutCameraPermissionTheScreenAsksAndCancelCloses() {
        // No permission is granted in this test, so setting up the scanner makes it ask for the
        // camera.
        ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
        BarcodeScannerActivity scanner = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed straight into the activity with request code 1001; the dialog it then
        // shows is the latest AlertDialog, and its negative button must close the scanner.
        scanner.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        backend.await(scanner::isFinishing);
    }

    /**
     * Builds a DataWedge-style broadcast: the action the main screen is expected to receive, with
     * the code in DataWedge's data_string extra.
     */
    private static Intent zebra(String code) {
        return new Intent("com.aldatix.sales.zebra.ACTION").putExtra("com.symbol.datawedge.data_string", code);
    }

    /**
     * Logs in as the sales user, waits for the sync and takes the intent the login screen started
     * next, so MainActivity is built as the login would launch it. The customer is read from
     * Realm, which is why the sync has to come first.
     */
    private MainActivity loggedIn() {
        var login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        Intent intent = shadowOf(login).getNextStartedActivity();
        AppUtils.setSelectedCustomer(EdafApplication.getRealm().where(Customer.class).equalTo("id", "C10001").findFirst());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void scannerDevicesDeliverToTheOpenScreenWhichOpensTheItemCard() {
        MainActivity main = loggedIn();
        // Cleared so the item cards started by the scans below are the only entries the waits can
        // see.
        shadowOf(app).clearNextStartedActivities();

        // keyboard wedge: digits, then Enter, from a real input device; a GS1 code with its weight and a leading zero
        for (char c : "01040123450000163103001250".toCharArray()) {
            // KEYCODE_0 + c - '0' maps each digit to KEYCODE_0..KEYCODE_9, which are consecutive;
            // the anonymous subclass makes getUnicodeChar return the digit itself, and 3 sits in
            // the constructor's deviceId slot.
            main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0', 0, 0, 3, 0) {
                @Override
                public int getUnicodeChar() {
                    return c;
                }
            });
        }
        // Enter ends the code. Read as GS1, the digits are application identifier 01 with GTIN
        // 04012345000016, then 3103, a net weight in kilograms with three decimals, whose 001250
        // gives the count 1.250 asserted for item 1003.
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 3, 0));
        backend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals("1003", card.getStringExtra("selectedItemId"));
        assertEquals("1.250", card.getStringExtra("count"));

        // Zebra DataWedge, Honeywell and CipherLab broadcasts
        for (Intent scan : new Intent[]{zebra("4006381333931"),
                new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", " 4006381333931 "),
                new Intent("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP").putExtra("Decoder_Data", "4006381333931")}) {
            // Each broadcast goes through the same lookup as the wedge; the Honeywell data is
            // padded with spaces and must still yield item 1001 in unit FL, so surrounding
            // whitespace must not matter.
            main.sendBroadcast(scan);
            backend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            card = shadowOf(app).getNextStartedActivity();
            assertEquals(ItemDetailsActivity.class.getName(), card.getComponent().getClassName());
            assertEquals("1001", card.getStringExtra("selectedItemId"));
            assertEquals("FL", card.getStringExtra("unitOfMeasureCode"));
        }
    }

    @Test
    public void lookupShowsSeveralHitsAddsWhenAutoAddIsOnAndSaysWhenNothingMatches() {
        MainActivity main = loggedIn();
        // This code matches two items, so the screen shows a choice dialog whose grid holds both.
        main.sendBroadcast(zebra("4012345000993"));
        backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView)).getAdapter().getCount());

        // Nothing matches this code, so a toast reports it after a colon.
        main.sendBroadcast(zebra("999"));
        backend.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(Backend.texts(ShadowToast.getLatestToast().getView()).get(0).endsWith(": 999"));

        // With auto-add switched on for the user, a single match goes straight into the basket;
        // the wait ends once one parent line exists.
        AppUtils.getUser().setAutoAddItemToBasket(true);
        main.sendBroadcast(zebra("4012345000023"));
        backend.await(() -> BasketManager.INSTANCE.getParentLinesSize() == 1);
        assertEquals("1004", BasketManager.INSTANCE.getSalesLines().get(0).item.id);
    }

    @Test
    public void theShowroomConfirmationGoesOnOnlyWithTheShowroomCode() throws Exception {
        startMlKit();
        MainActivity main = BasketTest.basketOf(backend, "C10001", "1003", 3.0);
        AppUtils.getAppSetting().orderDocumentTypeSelectionEnabled = true;
        AppUtils.getAppSetting().showRoomEnabled = true;
        // Two rounds through the send flow: the ordinary code must be refused with the showroom
        // prompt and leave showroomOrder false, while the showroom code sets it. The camera
        // permission is handled only in the first round, and the grant stays for the second.
        for (String code : new String[]{"4006381333931", "iamatshowroom"}) {
            main.findViewById(R.id.btnSend).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            backend.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null);
            // The third entry of the list shown after the confirmation brings up the scanner
            // dialog awaited below.
            shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(2);
            backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("BarcodeScannerDialog") != null);
            // The camera fragment is a child of the dialog fragment, found by its tag, and its
            // processor is reached through a public getter rather than reflection.
            CameraScannerFragment camera = (CameraScannerFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("BarcodeScannerDialog").getChildFragmentManager().findFragmentByTag("BarcodeScannerFragment");
            if (code.equals("4006381333931")) { // the camera asks first, and starts once the user allows it
                assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
                main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            camera.getBarcodeScanningProcessor().getBarcodeResultListener().onSuccess(null, List.of(detected(code)),
                    new FrameMetadata.Builder().build(), new GraphicOverlay(main, null));
            // The scanner dialog closes after each scan, accepted or not, so the checks run once
            // it is gone.
            backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("BarcodeScannerDialog") == null);
            if (!code.equals("iamatshowroom")) {
                assertTrue(Backend.dialogText().contains(TranslationManager.translate("PleaseScanTheShowroomBarcode")));
                assertTrue(!BasketManager.getSalesHeader().showroomOrder);
            }
        }
        assertTrue(BasketManager.getSalesHeader().showroomOrder);
    }
}
