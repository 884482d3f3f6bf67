/*
 * Tests the Zebra printer selection screen on Robolectric with Bluetooth shadows, with one paired
 * printer set up before each test. The screen is opened as a payment screen opens it:
 * PaymentsManager starts an Intent, which is captured and replayed into the activity. Printed
 * output is read from BluetoothConnection.WRITTEN, a static map keyed by device address, so it is
 * cleared before each test and compared as UTF-8 text. One test prints and then reuses the
 * remembered printer. The other walks the missing-feature, refused-permission, no-selection,
 * failed-connection and Bluetooth-off paths.
 */
package com.aldatix.payment.activity;

import static com.aldatix.invoice.InvoicesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.managers.PaymentsManager;
import com.aldatix.managers.TranslationManager;
import com.baktat.blgstuttgart.R;
import com.zebra.sdk.comm.BluetoothConnection;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZebraPrinterSelectionTest {
    /**
     * The address and the receipt are compared with what the screen lists and with what reaches
     * the connection, so they must match exactly.
     */
    private static final String MAC = "00:22:58:3C:1A:7F", RECEIPT = "^XA^FO20,20^FDPayment receipt 7^FS^XZ";

    @Rule
    public final Backend backend = new Backend();
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter bluetooth;

    @Before
    public void pairedPrinter() {
        // WRITTEN is static and outlives a test, so it is emptied first to keep output from one
        // test out of the next.
        BluetoothConnection.WRITTEN.clear();
        // The BLE feature is switched on for every test; the second test turns it off only to
        // reach the no-Bluetooth path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        // The device for the address is named and made the only bonded device, which is the row
        // the tests look up as "ZQ520".
        BluetoothDevice printer = bluetooth.getRemoteDevice(MAC);
        shadowOf(printer).setName("ZQ520");
        shadowOf(bluetooth).setBondedDevices(Set.of(printer));
    }

    /** The printer screen as the payment screens open it for a receipt. */
    private ActivityController<ZEBRAPrinterSelectionActivity> open() {
        // A plain, set-up Activity is the launching context; the receipt is passed with a null
        // third argument, and the Intent it starts is replayed into a new
        // ZEBRAPrinterSelectionActivity.
        Activity payments = Robolectric.buildActivity(Activity.class).setup().get();
        new PaymentsManager().showZebraPrinterSelectionScreen(payments, RECEIPT, null);
        Intent intent = shadowOf(payments).getNextStartedActivity();
        return Robolectric.buildActivity(ZEBRAPrinterSelectionActivity.class, intent).setup();
    }

    private String printed() {
        // An empty string stands for nothing written to the address, so comparisons work before
        // the first print and after a failed one.
        return BluetoothConnection.WRITTEN.containsKey(MAC) ? BluetoothConnection.WRITTEN.get(MAC).toString(StandardCharsets.UTF_8) : "";
    }

    @Test
    public void findsThePairedPrinterPrintsTheReceiptAndRemembersThePrinter() {
        // With location already granted the screen goes straight to listing devices, instead of
        // asking as it does in the second test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZEBRAPrinterSelectionActivity screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(Backend.texts(row(list, "ZQ520")).contains(MAC));
        row(list, "ZQ520").performClick();
        screen.findViewById(R.id.saveButton).performClick();
        // The exact receipt must reach the printer with no dialog text left, which shows printing
        // ended without an error.
        backend.await(() -> printed().equals(RECEIPT) && Backend.dialogText().isEmpty());

        shadowOf(bluetooth).setBondedDevices(Set.of()); // no scan next time: the remembered printer is offered, selected
        ZEBRAPrinterSelectionActivity again = open().get();
        assertTrue(Backend.texts(row(again.findViewById(R.id.recyclerView), "ZQ520")).contains(MAC));
        again.findViewById(R.id.saveButton).performClick();
        // The second print appends to the same buffer, so the output is the receipt twice.
        backend.await(() -> printed().equals(RECEIPT + RECEIPT));
    }

    @Test
    public void withoutBluetoothOrPermissionTheScreenClosesAndPrintErrorsAreShown() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity noBle = open().get();
        // Confirming the dialog shown for the missing feature finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(noBle.isFinishing());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        ZEBRAPrinterSelectionActivity denied = open().get(); // asks for location, which the user refuses
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling onRequestPermissionsResult directly with code 1055
        // and PERMISSION_DENIED.
        denied.onRequestPermissionsResult(1055, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZEBRAPrinterSelectionActivity screen = open().get();
        screen.findViewById(R.id.saveButton).performClick(); // nothing selected
        // Saving with no row selected only shows the translated SelectPrinter message.
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("SelectPrinter")));
        row(screen.findViewById(R.id.recyclerView), "ZQ520").performClick();
        // The adapter is disabled after the printer is chosen, so the connection attempt fails,
        // the error names the address, and nothing is written.
        bluetooth.disable();
        screen.findViewById(R.id.saveButton).performClick();
        backend.await(() -> Backend.dialogText().contains("Could not connect to device: " + MAC));
        assertEquals("", printed());

        Activity off = open().get(); // Bluetooth off and nothing remembered: asks to turn it on, and closes on refusal
        // The screen starts ACTION_REQUEST_ENABLE for a result; answering RESULT_CANCELED is what
        // finishes it.
        Intent enable = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(off).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());
    }
}
