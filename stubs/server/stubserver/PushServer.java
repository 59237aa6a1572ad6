// Stand-in for the push server the app's push service (push.NotificationService) logs in to: a
// small XMPP server on 127.0.0.1:5222 that speaks only the stanzas that client uses. SASL PLAIN
// checks a user's xmpp_user / xmpp_pwd, the resource is bound, other IQ requests get an empty
// result, and each message is pushed as <iq type="set"><notification
// xmlns="androidpn:iq:notification"> with id, apiKey, title, message and uri (the message's JSON).
package stubserver;

import com.google.gson.JsonObject;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;
import static stubserver.State.l;
import static stubserver.State.s;

final class PushServer {

	static final int PORT = 5222;
	/** The push api key the app's settings name (manifest meta-data push_api_key). */
	private static final String DOMAIN = "127.0.0.1", API_KEY = "yhzx-push";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", BIND = "urn:ietf:params:xml:ns:xmpp-bind";

	/** The open streams of each signed-in user. */
	private static final Map<String, List<Writer>> sessions = new ConcurrentHashMap<>();

	/** Listens on PORT; passwords gives a user's xmpp_pwd, or null. */
	static void start(UnaryOperator<String> passwords) {
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByName(DOMAIN));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve(socket, passwords));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Sends the message to each open stream of the user; false when the user has none. */
	static boolean send(String user, JsonObject m) {
		List<Writer> outs = sessions.getOrDefault(user, List.of());
		String iq = "<iq type='set' id='push" + l(m, "id") + "' from='" + DOMAIN + "'><notification xmlns='androidpn:iq:notification'>"
				+ "<id>" + l(m, "id") + "</id><apiKey>" + API_KEY + "</apiKey><title>" + StubServer.esc(s(m, "title"))
				+ "</title><message>" + StubServer.esc(s(m, "content").replaceAll("<[^>]+>", "")) + "</message><uri>"
				+ StubServer.esc(m.toString()) + "</uri></notification></iq>";
		for (Writer out : outs) write(out, iq);
		return !outs.isEmpty();
	}

	private static void serve(Socket socket, UnaryOperator<String> passwords) {
		String user = null;
		Writer out = null;
		try (socket) {
			Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
			out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
			XMLStreamReader r = open(in, out, "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>");
			if (!next(r) || !r.getLocalName().equals("auth")) return;
			// PLAIN: authzid NUL user NUL password
			String[] plain = new String(Base64.getDecoder().decode(r.getElementText().trim()), UTF_8).split("\0", -1);
			if (plain.length != 3 || !plain[2].equals(passwords.apply(plain[1]))) {
				write(out, "<failure xmlns='" + SASL + "'><not-authorized/></failure></stream:stream>");
				return;
			}
			write(out, "<success xmlns='" + SASL + "'/>");
			r = open(in, out, "<bind xmlns='" + BIND + "'/>");
			while (next(r)) {
				String name = r.getLocalName(), type = r.getAttributeValue(null, "type"), id = r.getAttributeValue(null, "id");
				boolean bind = false;
				for (int depth = 1; depth > 0; ) {
					int e = r.next();
					if (e == START_ELEMENT) {
						depth++;
						bind |= BIND.equals(r.getNamespaceURI());
					} else if (e == END_ELEMENT) depth--;
				}
				if (!name.equals("iq") || !("get".equals(type) || "set".equals(type))) continue;
				String jid = plain[1] + "@" + DOMAIN + "/push";
				write(out, "<iq type='result' id='" + StubServer.esc(id) + "'>"
						+ (bind ? "<bind xmlns='" + BIND + "'><jid>" + jid + "</jid></bind>" : "") + "</iq>");
				if (bind && user == null) {
					user = plain[1];
					sessions.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(out);
				}
			}
			write(out, "</stream:stream>");
		} catch (IOException | XMLStreamException e) {
			// the client went away
		} finally {
			if (user != null) sessions.get(user).remove(out);
		}
	}

	/** Reads the client's stream header and answers with the server's, offering the features. */
	private static XMLStreamReader open(Reader in, Writer out, String features) throws XMLStreamException {
		XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
		while (r.next() != START_ELEMENT) {}
		write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
				+ DOMAIN + "' id='" + Long.toHexString(System.nanoTime()) + "' version='1.0'><stream:features>" + features
				+ "</stream:features>");
		return r;
	}

	/** Moves to the next top-level stanza; false when the stream ends. */
	private static boolean next(XMLStreamReader r) throws XMLStreamException {
		while (true) {
			int e = r.next();
			if (e == START_ELEMENT) return true;
			if (e == END_ELEMENT || e == END_DOCUMENT) return false;
		}
	}

	private static void write(Writer out, String xml) {
		synchronized (out) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				// the client went away: its reader ends the session
			}
		}
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run, "push-stand-in");
		t.setDaemon(true);
		t.start();
	}
}
