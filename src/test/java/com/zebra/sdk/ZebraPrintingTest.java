package com.zebra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredBluetoothPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.util.internal.FileUtils;
import com.zebra.sdk.util.internal.n;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZebraPrintingTest {

    @Test
    public void discoveryReportsPairedDevicesAndAConnectionRecordsTheText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice printer = adapter.getRemoteDevice("00:22:58:3C:1A:7F");
        shadowOf(printer).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        List<String> found = new ArrayList<>();
        boolean[] finished = {false};
        BluetoothDiscoverer.findPrinters(context, new DiscoveryHandler() {
            public void foundPrinter(DiscoveredPrinter p) { found.add(((DiscoveredBluetoothPrinter) p).friendlyName + "@" + p.address); }
            public void discoveryFinished() { finished[0] = true; }
            public void discoveryError(String message) { throw new AssertionError(message); }
        });
        assertEquals(Collections.singletonList("ZQ520@00:22:58:3C:1A:7F"), found);
        assertTrue(finished[0]);

        BluetoothConnection connection = new BluetoothConnection("00:22:58:3C:1A:7F");
        connection.open();
        connection.write("^XA^FDHello^XZ".getBytes(StandardCharsets.UTF_8));
        connection.close();
        assertEquals("^XA^FDHello^XZ", BluetoothConnection.WRITTEN.get("00:22:58:3C:1A:7F").toString("UTF-8"));
    }

    @Test(expected = ConnectionException.class)
    public void writingToAClosedConnectionFails() throws Exception {
        new BluetoothConnection("00:22:58:3C:1A:7F").write(new byte[] {1});
    }

    @Test
    public void fileNamesParseIntoDriveNameAndExtension() throws Exception {
        assertEquals("E:LOGO.GRF", FileUtils.parseFileName("E:LOGO.GRF").toString());
        assertEquals("\u001EXA\u001EHZO\u001FE:LOGO.GRF\u001EXZ", n.a("E:LOGO.GRF"));
        assertEquals('E', n.b("{\"file.drive_info\":{\"E:\":{\"a\":\"ONBOARD FLASH\",\"b\":1024}}}").get(0).a);
    }
}
