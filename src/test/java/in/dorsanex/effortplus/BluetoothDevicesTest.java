package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.card.ConnectionListener;
import app.card.FingerprintCardReader;

import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.siemens.R;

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

    /** The Order as the server sends it: its print template names the Product and Quantity fields by selector. */
    private static final String ORDER = "{'forms':{'specs':{"
            + "'formSpecs':[{'formSpecId':502,'formTitle':'Order','uniqueId':'order','deleted':false,'isSystemDefined':0,"
            + "'mobilePrintTemplate':'ORDER RECEIPT\\nProduct|<F1>\\nQty|<F2>\\nThank you'}],"
            + "'pageSpecs':[{'pageSpecId':5201,'formSpecId':502,'pageId':1,'title':'Order','displayOrder':1}],"
            + "'fields':[{'fieldSpecId':5021,'formSpecId':502,'pageId':1,'fieldLabel':'Product','fieldType':1,'fieldSelector':'F1','displayOrder':1,"
            + "'uniqueId':'order-product','visible':1,'editable':1,'isVisible':true,'visibleForCreation':true},"
            + "{'fieldSpecId':5022,'formSpecId':502,'pageId':1,'fieldLabel':'Quantity','fieldType':2,'fieldSelector':'F2','displayOrder':2,"
            + "'uniqueId':'order-quantity','visible':1,'editable':1,'isVisible':true,'visibleForCreation':true}],"
            + "'formSpecsVisibilityMap':{'502':true}}}}";

    /**
     * A saved order opened again shows Print (a new form's save dialog offers no Save & print: its
     * editStarted is set nowhere); its receipt reaches the paired printer, each model through its SDK.
     */
    @Test
    public void aSavedOrderOpenedAgainPrintsItsValuesOnAPairedRongtaPrinter() throws Exception {
        String printed = printSavedOrderOn("Rongta");
        assertTrue(printed, printed.matches("(?s)\u001b@ORDER RECEIPT\nProduct +: Bolt M8 x 40\nQty +: 3\nThank you\n.*"));
    }

    @Test
    public void aSavedOrderOpenedAgainPrintsItsValuesOnAPairedMaesterosPrinter() throws Exception {
        String printed = printSavedOrderOn("Maesteros");
        assertTrue(printed, printed.matches("(?s).*ORDER RECEIPT.*Product +: Bolt M8 x 40.*Qty +: 3.00.*Thank you.*"));
    }

    /** Bluetooth is off when Print opens its screen; the user turns it on, and the receipt prints. */
    @Test
    public void aSavedOrderPrintsOnAPairedMaesterosPrinterOnceBluetoothIsTurnedOn() throws Exception {
        String printed = printSavedOrderOn("Maesteros", true);
        assertTrue(printed, printed.matches("(?s).*ORDER RECEIPT.*Product +: Bolt M8 x 40.*Thank you.*"));
    }

    private String printSavedOrderOn(String model) throws Exception {
        return printSavedOrderOn(model, false);
    }

    /** The order saved, opened from the forms list to view, its Print; what reached the printer's socket. */
    private String printSavedOrderOn(String model, boolean bluetoothOff) throws Exception {
        new FormSyncParser(app).loadFormSpecs(ORDER, false);
        Form order = new Form();
        order.setFormSpecId(502L);
        order.setTemporary(false);
        order.setDraft(false);
        order.setCreationTime(new java.util.Date());
        order.setModificationTime(new java.util.Date());
        FormRepository.getInstance(app).saveForm(order, false, null);
        for (String[] value : new String[][]{{"5021", "Bolt M8 x 40"}, {"5022", "3"}}) {
            FormField field = new FormField();
            field.setLocalFormId(order.getLocalId());
            field.setFormSpecId(502L);
            field.setFieldSpecId(Long.parseLong(value[0]));
            field.setRemoteValue(value[1]);
            FieldsDao.getInstance(app).saveField(field);
        }
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.putString("printerName", "Counter printer");
        settings.putString("printerModel", model);
        settings.putString("printerAddress", ADDRESS);
        settings.putString("printDisconnectTimeInMillis", "10");
        ByteArrayOutputStream printed = printerEnd();
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createIntent(app, order.getLocalId(), FormController.ViewMode.VIEW)).setup().get();
        FormScreensTest.idle();
        shadowOf(form).clickMenuItem(R.id.printForm);
        Intent print = shadowOf(app).getNextStartedActivity();
        if (bluetoothOff) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        }
        Activity screen = Robolectric.buildActivity(Class.forName(print.getComponent().getClassName()).asSubclass(Activity.class), print).setup().get();
        if (bluetoothOff) {
            // the screen asks to turn Bluetooth on; the user agrees and the adapter announces it
            Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        }
        for (long end = System.currentTimeMillis() + 40_000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(model, screen.isFinishing());
        return printed.toString("ISO-8859-1").replace("\u001bv", "");
    }

    /** The paired printer: keeps what the app sends its socket, and answers ESC v (its status) with ready. */
    private ByteArrayOutputStream printerEnd() {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            for (int b, previous = -1, unanswered = 0; ; ) {
                try {
                    // an answer is sent again until the app's reader thread is there to take it
                    for (; unanswered > 0; unanswered--) {
                        feeder.write(0xF9);
                        feeder.flush();
                    }
                    if ((b = sink.read()) == -1) {
                        return;
                    }
                    printed.write(b);
                    if (previous == 0x1B && b == 0x76) {
                        unanswered++;
                    }
                    previous = b;
                } catch (java.io.IOException e) {
                    if (String.valueOf(e.getMessage()).contains("closed")) {
                        return;
                    }
                    // a pipe's end belongs to the thread that used it last: the app's next thread takes it up
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
        return printed;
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

    /** A card's answer that no read asked for (a card held to the reader first) is passed over, and what follows comes through. */
    @Test
    public void aCardAnswerThatNoReadAskedForIsPassedOver() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        FingerprintCardReader reader = connectedReader(events);
        // the card's answer: 00 2E, the length (2), status 90 00; then the reader's ready status, F9
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(new byte[]{0x00, 0x2E, 0x02, 0x00, (byte) 0x90, 0x00, (byte) 0xF9});
        feeder.flush();
        awaitEvent(events, "onStatusReceived");
        reader.disconnect();
        assertTrue(events.toString(), events.contains("onStatusReceived"));
    }

    /** The card reader switched off: its stream ends, and the app hears that the reader is gone. */
    @Test
    public void aCardReaderSwitchedOffIsReportedDisconnected() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        connectedReader(events);
        shadowOf(socket).getInputStreamFeeder().close();
        awaitEvent(events, "onDisconnected");
        assertTrue(events.toString(), events.contains("onDisconnected"));
    }

    /** The card reader, connected, with each event that it reports added to the list. */
    private FingerprintCardReader connectedReader(List<String> events) throws InterruptedException {
        FingerprintCardReader reader = new FingerprintCardReader();
        reader.connect(device, (ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        awaitEvent(events, "onConnected");
        return reader;
    }

    private static void awaitEvent(List<String> events, String prefix) throws InterruptedException {
        for (int i = 0; i < 300 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }
}
