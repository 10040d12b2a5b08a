/*
 * End-to-end tests that play devices and apps over raw sockets and a browser and API client over
 * HTTP. start runs once, writing config.cfg with three free ports and tokens.cfg, then starting
 * the servers that every test shares. Tests that change static settings or timeouts restore them
 * in finally blocks, since later tests see the same values. Helpers build packages with the
 * server's own framing, so expected bytes need no hand-written headers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the servers as MainClass.startServers does, from a temporary -dir folder, and plays devices, apps and a browser over loopback.
class RXYServerTest {

	static final String FORM = "application/x-www-form-urlencoded";
	static final String SECRET = "1234567890";

	@TempDir
	static Path dir;
	static int httpPort, devicePort, appPort;
	static String builtInPassword, builtInSecret;	// what a config.cfg without admin.password and api.secret leaves
	/**
	 * HTTP/1.1 is forced so requests stay plain, without an upgrade to HTTP/2.
	 */
	static HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception {
		httpPort = freePort();
		devicePort = freePort();
		appPort = freePort();
		Files.writeString(dir.resolve("config.cfg"), "http.port=" + httpPort + "\ndevice.port=" + devicePort + "\napp.port=" + appPort + "\nadmin.password=pass\napi.secret=" + SECRET + "\n");
		// One token per line; "off 1" lists a disabled token, as the admin page later shows it
		// with disabled yes.
		Files.writeString(dir.resolve("tokens.cfg"), "dev1\necho\nrelay\nbusy\nidle\nlogdev\noff 1\n");
		RXYSettings.setFolder(dir.toString());
		builtInPassword = RXYSettings.Admin_Password;
		builtInSecret = RXYSettings.Api_Secret;
		MainClass.startServers();
	}

	/************************************************ devices and apps ************************************************/

	@Test
	void deviceRegisters() throws Exception {
		try (Socket device = device("dev1")) {
			// A registered device gets back an empty 0x11 package of 6 bytes.
			assertArrayEquals(pkg(0x11, new byte[0]), read(device, 6));
		}
	}

	@Test
	void deviceRefusedOrKeptAlive() throws Exception {
		// Unknown and disabled tokens get no answer at all, so each read has to time out after one
		// second.
		try (Socket unknown = device("nobody"); Socket disabled = device("off")) {
			unknown.setSoTimeout(1000);
			disabled.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, () -> unknown.getInputStream().read());
			assertThrows(SocketTimeoutException.class, () -> disabled.getInputStream().read());
		}
		long timeout = RXYDeviceClient.TIMEOUT, timeoutEcho = RXYDeviceClient.TIMEOUT_ECHO;
		// Shortened timeouts let echo and closing happen within seconds.
		RXYDeviceClient.TIMEOUT = 2000;
		RXYDeviceClient.TIMEOUT_ECHO = 2500;
		try (Socket device = device("echo")) {
			read(device, 6);
			// After the registration reply comes the echo package, command 0x10 at index 3 with no
			// data.
			assertArrayEquals(new byte[] {0x55, 6, 0, 0x10, (byte) 0xF0, 0x25}, read(device, 6));
			device.getInputStream().readAllBytes(); // more echoes until it is closed, else a read time-out
		} finally {
			RXYDeviceClient.TIMEOUT = timeout;
			RXYDeviceClient.TIMEOUT_ECHO = timeoutEcho;
		}
	}

	@Test
	void appJoinsAndRelays() throws Exception {
		try (Socket device = device("relay"); Socket app = connect(appPort)) {
			read(device, 6);
			// Answer 0 means the app was joined to the device.
			assertEquals(0, appJoin(app, "relay"));
			byte[] first = pkg(0x40, "first".getBytes()), second = pkg(0x41, "second".getBytes());
			app.getOutputStream().write(first);
			assertArrayEquals(first, read(device, first.length));
			device.getOutputStream().write(second);
			assertArrayEquals(second, read(app, second.length));
			// Both packages go out in one write, to check that the relay passes bytes through
			// whatever the package boundaries.
			byte[] both = Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, both, first.length, second.length);
			app.getOutputStream().write(both);
			assertArrayEquals(both, read(device, both.length));
			device.close();
			// Closing the device ends the app's connection as well.
			assertEquals(-1, app.getInputStream().read());
		}
	}

	@Test
	void appAnswers() throws Exception {
		try (Socket unknown = connect(appPort); Socket idle = connect(appPort); Socket device = device("busy"); Socket app = connect(appPort); Socket other = connect(appPort)) {
			// Answer codes as seen here: 1 unknown token, 2 device not connected, 3 device already
			// used by another app.
			assertEquals(1, appJoin(unknown, "nobody"));
			assertEquals(2, appJoin(idle, "idle"));
			read(device, 6);
			assertEquals(0, appJoin(app, "busy"));
			assertEquals(3, appJoin(other, "busy"));
		}
	}

	/************************************************ admin web interface and API ************************************************/

	@Test
	void adminManagesTokens() throws Exception {
		// The password is percent-encoded, so login only succeeds if the server decodes form
		// values.
		String cookie = login("pa%73s");
		String page = http("/", null, null, cookie).body();
		// Each row starts with the token and then the disabled flag.
		assertTrue(page.contains("<td>dev1</td><td>no</td>") && page.contains("<td>off</td><td>yes</td>"));
		http("/add", "token=adm_tok", FORM, cookie);
		http("/disable", "token=adm_tok", FORM, cookie);
		// The rewritten tokens.cfg ends lines with CRLF and marks a disabled token with " 1".
		assertTrue(tokens().contains("adm_tok 1\r\n"));
		http("/remove", "token=adm_tok", FORM, cookie);
		assertFalse(tokens().contains("adm_tok"));
	}

	@Test
	void adminRefusals() throws Exception {
		assertNull(login("wrong"));
		HttpResponse<String> page = http("/", null, null, null);
		assertEquals(303, page.statusCode());
		assertEquals("/login", page.headers().firstValue("Location").get());
		String cookie = login("pass");
		String before = tokens();
		// An empty token, a token with a disallowed character and an unknown token must all leave
		// the file unchanged.
		http("/add", "token=", FORM, cookie);
		http("/add", "token=bad%21token", FORM, cookie);
		http("/enable", "token=nobody", FORM, cookie);
		assertEquals(before, tokens());
		assertEquals(404, http("/nothing", null, null, cookie).statusCode());
		// With the built-in password value, the configured "pass" no longer logs in.
		RXYSettings.Admin_Password = builtInPassword;
		try {
			assertNull(login("pass"));
		} finally {
			RXYSettings.Admin_Password = "pass";
		}
	}

	@Test
	void apiManagesTokens() throws Exception {
		assertTrue(api(SECRET, "list", "").getJSONArray("devices").toString().contains("\"token\":\"dev1\""));
		assertEquals("ok", api(SECRET, "add", "api_tok").getString("result"));
		api(SECRET, "disable", "api_tok");
		assertTrue(tokens().contains("api_tok 1\r\n"));
		api(SECRET, "remove", "api_tok");
		assertFalse(tokens().contains("api_tok"));
	}

	@Test
	void apiErrors() throws Exception {
		String before = tokens();
		assertEquals("wrong secret", api("nope", "add", "api_err").getString("message"));
		// The body is sent with a JSON content type but is not JSON.
		assertEquals("request is not JSON", new JSONObject(http("/api/", "add api_err", "application/json", null).body()).getString("message"));
		assertEquals("bad token", api(SECRET, "add", "bad token").getString("message"));
		assertEquals("token is listed already", api(SECRET, "add", "dev1").getString("message"));
		assertEquals("unknown command", api(SECRET, "rename", "dev1").getString("message"));
		assertEquals(before, tokens());
		// With the built-in secret value, the configured secret is refused.
		RXYSettings.Api_Secret = builtInSecret;
		try {
			assertEquals("wrong secret", api(SECRET, "list", "").getString("message"));
		} finally {
			RXYSettings.Api_Secret = SECRET;
		}
	}

	/************************************************ device event logs ************************************************/

	@Test
	void deviceEventsAreLogged() throws Exception {
		// Each token logs to its own file in the logs folder.
		Path log = dir.resolve("logs").resolve("logdev.log");
		try (Socket device = device("logdev")) {
			read(device, 6);
			try (Socket app = connect(appPort)) {
				appJoin(app, "logdev");
			}
			// Waiting here fixes the order, so the app stop is logged before the device
			// disconnects.
			waitFor(log, "app stopped");
		}
		String text = waitFor(log, "device disconnected");
		// (?s) lets .* span lines; each event ends a CRLF-terminated line.
		assertTrue(text.matches("(?s).* device connected\r\n.* app started\r\n.* app stopped\r\n.* device disconnected\r\n"), text);
	}

	@Test
	void logsOffAndRotation() throws Exception {
		Path logs = dir.resolve("logs");
		// With logging off, no file is created.
		RXYSettings.Logs_Enable = false;
		new RXYDevice("quiet").logConnected();
		RXYSettings.Logs_Enable = true;
		assertFalse(Files.exists(logs.resolve("quiet.log")));
		Files.createDirectories(logs);
		// A file already at the size limit is moved to .log.old on the next event, and the new log
		// holds only that one line.
		Files.write(logs.resolve("full.log"), new byte[RXYSettings.Logs_MaxFileSize * 1024]);
		new RXYDevice("full").logConnected();
		assertEquals(RXYSettings.Logs_MaxFileSize * 1024, Files.size(logs.resolve("full.log.old")));
		assertEquals(1, Files.readAllLines(logs.resolve("full.log")).size());
	}

	/************************************************ helpers ************************************************/

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Socket connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		// A five-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	// a package as the server builds one
	static byte[] pkg(int command, byte[] data) {
		// An anonymous subclass with empty callbacks and no connection only frames packages;
		// transmitData queues one and the first queued buffer is returned.
		RXYClient builder = new RXYClient(null) {
			void didReseivePacage(byte[] packageBuffer) {}
			void destroy() {}
		};
		builder.transmitData(command, data);
		return builder.writeBufferList.getFirst();
	}

	// version, token zero-padded to 32 bytes, then the buffer sizes
	static byte[] registration(String token, int... sizes) {
		// Little-endian: 2 bytes of version, 32 of token, 2 per size, so a device registration
		// with two sizes is 38 bytes; longer tokens are cut to 32.
		ByteBuffer buffer = ByteBuffer.allocate(34 + 2 * sizes.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) 1).put(Arrays.copyOf(token.getBytes(), 32));
		for (int size : sizes) buffer.putShort((short) size);
		return buffer.array();
	}

	static Socket device(String token) throws IOException {
		Socket socket = connect(devicePort);
		socket.getOutputStream().write(pkg(0x11, registration(token, 256, 256)));
		return socket;
	}

	static int appJoin(Socket app, String token) throws IOException {
		// The app registration has no sizes; the 7-byte answer is a 6-byte package frame plus one
		// status byte at index 4.
		app.getOutputStream().write(pkg(0x12, registration(token)));
		byte[] answer = read(app, 7);
		assertEquals(0x12, answer[3]);
		return answer[4];
	}

	static byte[] read(Socket socket, int count) throws IOException {
		// readNBytes returns fewer bytes only if the stream ends first.
		return socket.getInputStream().readNBytes(count);
	}

	static String waitFor(Path file, String text) throws Exception {
		// Polls up to 300 times 10 ms, about three seconds, then returns the file content whether
		// or not the text appeared.
		for (int i = 0; i < 300 && !(Files.exists(file) && Files.readString(file).contains(text)); i++) Thread.sleep(10);
		return Files.readString(file);
	}

	static String tokens() throws IOException {
		return Files.readString(dir.resolve("tokens.cfg"));
	}

	static HttpResponse<String> http(String path, String body, String type, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path));
		if (cookie != null) request.header("Cookie", cookie);
		// Without a body the request is a GET.
		if (body != null) request.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	// the session cookie, or null when none is set
	static String login(String password) throws Exception {
		// Login always answers 303; only a successful one sets the cookie, trimmed here to its
		// name=value part.
		HttpResponse<String> response = http("/login", "login=admin&password=" + password, FORM, null);
		assertEquals(303, response.statusCode());
		return response.headers().firstValue("Set-Cookie").map(cookie -> cookie.split(";")[0]).orElse(null);
	}

	static JSONObject api(String secret, String command, String token) throws Exception {
		String body = new JSONObject().put("secret", secret).put("command", command).put("token", token).toString();
		return new JSONObject(http("/api/", body, "application/json", null).body());
	}
}
