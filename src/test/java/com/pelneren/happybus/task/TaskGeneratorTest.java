/*
 * Sends one verification-code request through the task pipeline to a local HTTP server and checks
 * what reaches the caller's handler. setUpPhone gives Robolectric a connected Wi-Fi network and a
 * bindable HappyBusService. startServer opens a server on a free loopback port, points
 * RequestHelper.SERVER_PASSPORT at it and records each request's method and body; stopServer
 * restores the address. The test queues a TaskGenerator on TaskManager, then polls, draining the
 * main looper, until the MessageProcessor stores a copy of the delivered message in reply.
 */
package com.pelneren.happybus.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;

import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestGetVCodeBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetVCodeBean;
import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.task.TaskManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A request bean goes through TaskGenerator, TaskManager and ExecuterGenerator to an HTTP server,
 * and the parsed reply comes back to the caller's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskGeneratorTest {
	/**
	 * Created fresh before every test and stopped after it, so each test gets its own port.
	 */
	HttpServer server;
	/**
	 * SERVER_PASSPORT is static, so its earlier value is kept here and written back in stopServer;
	 * without that, later tests would still call the stopped server.
	 */
	String passport;
	/**
	 * Written on the server's handler thread and read by the test only after reply is set.
	 */
	String method, body;
	/**
	 * Stays null until the handler gets a message, which is what ends the polling loop.
	 */
	Message reply;

	/**
	 * The phone's part: a connected Wi-Fi network, and HappyBusService's binder for the bind
	 * NetworkManager makes when it starts.
	 */
	@Before
	public void setUpPhone() {
		Application app = RuntimeEnvironment.getApplication();
		// A network that is connected and available, of type TYPE_WIFI with subtype 0.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the field that NetworkInfo.getTypeName() returns, so code that checks the type by
		// name also sees "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the per-type lookup return the same info, so code asking
		// either way finds Wi-Fi connected.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		ServiceController<HappyBusService> service = Robolectric.buildService(HappyBusService.class);
		// A bindService to this component is answered with this LocalBinder, taken from the same
		// service instance that create() then sets up.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HappyBusService.class),
				service.get().new LocalBinder());
		service.create();
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/passport/invoke", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				method = ex.getRequestMethod();
				body = read(ex.getRequestBody());
				// One get_vcode result with error 0 and vcode 4321, plus a top-level queue; the
				// test expects that queue to turn up inside the parsed ResponseGetVCodeBean.
				byte[] out = ("{\"ts\":\"1700000000\",\"queue\":[\"q1\",\"q2\",\"q3\"],\"results\":[{\"method\":\"get_vcode\",\"error\":0,\"message\":\"\","
						+ "\"result\":{\"vcode\":\"4321\",\"expire\":300,\"interval\":60}}]}").getBytes("UTF-8");
				// The length given is exactly the body size, so the client reads the whole reply
				// and no more.
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				// Closing the body stream finishes the exchange.
				os.close();
			}
		});
		server.start();
		passport = RequestHelper.SERVER_PASSPORT;
		// The URL is built from the port the system actually assigned.
		RequestHelper.SERVER_PASSPORT = "http://127.0.0.1:" + server.getAddress().getPort() + "/passport/invoke";
	}

	@After
	public void stopServer() {
		// Restored before the server stops, even when the test failed.
		RequestHelper.SERVER_PASSPORT = passport;
		server.stop(0);
	}

	@Test
	public void replyIsParsedAndReachesTheHandler() throws Exception {
		TaskHandler handler = new TaskHandler(new MessageProcessor() {
			@Override
			public void process(Message msg) {
				// The looper recycles a message after dispatching it, so a copy is kept for the
				// assertions.
				reply = Message.obtain(msg);
			}
		});
		List<RequestBean> beans = new ArrayList<RequestBean>();
		beans.add(new RequestGetVCodeBean("13800000000", "register"));

		TaskManager.getInstance().addTask(new TaskGenerator(handler, beans));
		// Waits at most 500 × 20 ms = 10 s; each round runs whatever is queued on the main looper,
		// so a message posted there is dispatched while the test waits.
		for (int i = 0; i < 500 && reply == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNotNull("no reply reached the handler", reply);
		assertEquals("POST", method);
		assertTrue(body, body.contains("\"get_vcode\"") && body.contains("13800000000"));
		assertEquals(301, reply.what);
		// The data bundle carries a status of 0 and, under "data", the parsed response.
		assertEquals(0, reply.getData().getInt("status"));
		ResponseBaseBean data = reply.getData().getParcelable("data");
		// The first parsed result holds the vcode from the reply.
		assertEquals("4321", ((ResponseGetVCodeBean) data.mListData.get(0)).mStrVcode);
		assertEquals(Arrays.asList("q1", "q2", "q3"), ((ResponseGetVCodeBean) data.mListData.get(0)).mListQueue);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 at its end, then decodes the
	 * bytes as UTF-8.
	 */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
