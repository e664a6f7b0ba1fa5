/*
 * Starts the real web service through Server.main on a free local port and posts a hand-built SOAP
 * request for ask. The test checks that the reply carries the same strategy answer DroolsTest
 * expects.
 */
package evlelia.flexifin.decisioning;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerTest {

	@Test
	public void publishedServiceAnswersSoapAsk() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed so that Server.main can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String address = "http://127.0.0.1:" + port + "/decisioning";
		Server.main(new String[] { address });

		// arg0 and arg1 carry the question and one fact, in the namespace JAX-WS derives from the
		// reversed package name.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<d:ask xmlns:d=\"http://decisioning.flexifin.evlelia/\"><arg0>ChooseStrategy</arg0><arg1>"
				+ DroolsTest.notification(2, false) + "</arg1></d:ask></S:Body></S:Envelope>";
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(envelope.getBytes(StandardCharsets.UTF_8));
		}
		String response = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(response, response.contains("askResponse") && response.contains("\"strategyid\":2"));
	}
}
