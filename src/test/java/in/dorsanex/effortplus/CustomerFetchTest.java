/*
 * Checks FetchCustomerService and CustomerSearchService against a local HttpServer that records
 * each request as "METHOD path body" and answers with whatever the test put in reply. A
 * local-broadcast receiver collects both services' done intents. Each test calls onHandleWork
 * directly on the test thread, then idles the main looper so the queued broadcast is delivered. It
 * then asserts on the recorded request, the saved customer and the broadcast's extras.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Customer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer fetch and search services against a cloud on server_base_url (127.0.0.1:8080):
 * what they ask, what they save, and what their done broadcast tells the customer screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerFetchTest {

    private Context context;
    private HttpServer server;
    /**
     * Set by each test before it runs a service; the server sends it back as the body of every
     * response.
     */
    private String reply;
    private final List<String> requests = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Employee id 42 appears in each request path below.
        SettingsStore.getInstance(context).setSetting("employeeId", "42");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes the whole body one token; an empty body has no token and is
            // recorded as "".
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is known, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE");
        filter.addAction("in.dorsanex.effortplus.SEARCH_DONE");
        // Both done actions go to one receiver, so the broadcasts list holds them in the order
        // they were sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aFetchedCustomerIsSavedWholeAndNamedInTheDoneBroadcast() {
        reply = "{\"customers\":[{\"customerId\":77,\"customerName\":\"Acme Traders\",\"city\":\"Pune\",\"partial\":false}],"
                + "\"customerTags\":[],\"tags\":[],\"anniversaryEvents\":[]}";
        FetchCustomerService service = Robolectric.buildService(FetchCustomerService.class).create().get();
        // Called directly, the work runs synchronously on the test thread, so the request is done
        // before the asserts.
        service.onHandleWork(new Intent().putExtra("remoteCustomerId", 77L));
        // Local broadcasts are delivered through the main looper, so it must run before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The path holds the employee id, then the remote customer id; the trailing space is the
        // empty GET body.
        assertTrue(requests.get(0).startsWith("GET /service/customer/42/77 "));
        Long localId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(77L);
        Customer customer = CustomerRepository.getInstance(context).getCustomer(localId);
        assertEquals("Acme Traders", customer.getName());
        assertFalse(customer.isPartial());
        assertEquals(1, broadcasts.size());
        // The broadcast names the customer by the local id it was saved under, not by the remote
        // 77.
        assertEquals(localId.longValue(), broadcasts.get(0).getLongExtra("localCustomerId", 0));
        assertFalse(broadcasts.get(0).hasExtra("error"));
    }

    @Test
    public void anAdvancedSearchPostsTheCriteriaAndAnUnreadableReplyIsReported() {
        // A reply that is not JSON.
        reply = "<html>busy</html>";
        Customer criteria = new Customer();
        criteria.setName("Acme");
        criteria.setCity("Pune");
        CustomerSearchService service = Robolectric.buildService(CustomerSearchService.class).create().get();
        service.onHandleWork(new Intent().putExtra("type", "object").putExtra("query", criteria)
                .putExtra("formSpecId", 7L).putExtra("fields", new ArrayList<>()));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the fields set on the criteria appear in the posted customer, and form spec 7 goes
        // in the path.
        assertEquals("POST /service/customer/advance/search/42/7 {\"customer\":{\"customerName\":\"Acme\",\"city\":\"Pune\"},\"fields\":[]}",
                requests.get(0));
        assertEquals("in.dorsanex.effortplus.SEARCH_DONE", broadcasts.get(0).getAction());
        // An unreadable reply ends in a SEARCH_DONE broadcast that carries an error text.
        assertEquals("Received unexpected response from the cloud.", broadcasts.get(0).getStringExtra("error"));
    }
}
