package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.card.ConnectionListener;
import app.card.FingerprintCardReader;

import in.dorsanex.effortplus.dao.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paired Bluetooth devices: a receipt printed on a Rongta printer reaches its serial-port
 * socket, and the card reader decodes a card's frame that comes from its socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothSocket socket;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void aReceiptPrintedOnARongtaPrinterReachesItsSocket() throws Exception {
        SettingsStore.getInstance(app).putString("printerAddress", ADDRESS);
        SettingsStore.getInstance(app).putString("printDisconnectTimeInMillis", "10");
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) != -1; ) printed.write(b);
            } catch (java.io.IOException closed) {
                // the app closed the connection
            }
        });
        printer.start();
        ArrayList<AppUtils.PrintLine> lines = new ArrayList<>();
        lines.add(new AppUtils.PrintLine("ORDER RECEIPT\nThank you".getBytes(StandardCharsets.UTF_8), null, false));
        RongtaPrintActivity screen = Robolectric.buildActivity(RongtaPrintActivity.class,
                new Intent(app, RongtaPrintActivity.class).putExtra("content", lines)).setup().get();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        printer.join(5000);
        assertTrue(screen.isFinishing());
        assertEquals("\u001b@ORDER RECEIPT\nThank you\n", printed.toString("UTF-8"));
    }

    @Test
    public void theCardReaderDecodesACardFrameFromItsSocket() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ConnectionListener listener = (ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args != null && args[0] instanceof byte[]
                            ? "(" + new String((byte[]) args[0], StandardCharsets.ISO_8859_1) + ")" : ""));
                    return null;
                });
        FingerprintCardReader reader = new FingerprintCardReader();
        reader.connect(device, listener);
        awaitEvent(events, "onConnected");

        // a card's data as the reader frames it: 00 15, the length (20), then the text's length (18),
        // the text and its CRC-16/XMODEM (0x80AC), low byte first
        byte[] frame = {0x00, 0x15, 0x14, 0x00, 0x12, 0x00, 'I', 'D', ' ', '4', '7', '1', '1', ' ', 'M', 'E', 'E', 'R', 'A', ' ',
                'N', 'A', 'I', 'R', (byte) 0xAC, (byte) 0x80};
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(frame);
        feeder.flush();
        awaitEvent(events, "onCardDataRead");
        reader.disconnect();
        assertTrue(events.toString(), events.contains("onCardDataRead(ID 4711 MEERA NAIR)"));
    }

    private static void awaitEvent(List<String> events, String prefix) throws InterruptedException {
        for (int i = 0; i < 300 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }
}
