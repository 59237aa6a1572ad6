/*
 * Keeps one XMPP connection to the push server and turns each notification IQ it receives into an
 * ACTION_SHOW_NOTIFICATION broadcast. onCreate registers NotificationIQProvider, so incoming
 * notification elements are parsed into NotificationIQ field maps. onStartCommand builds the
 * connection from client_preferences, registers the handler that reads those maps, and logs in on
 * a background thread. The connection field is the shared state: null means there is no
 * connection, and a failed login sets it back to null so the next start builds a new one.
 */
package com.lanmero.yhzx.push;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.lanmero.yhzx.common.Constants;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs in to the push server over XMPP with the user and password in client_preferences, and
 * turns each notification it sends (an IQ set &lt;notification xmlns="androidpn:iq:notification"&gt;
 * with id, apiKey, title, message and uri) into an ACTION_SHOW_NOTIFICATION broadcast.
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);
	/**
	 * The same element and namespace register the parser and match the request handler, so the two
	 * stay in step.
	 */
	private static final String ELEMENT = "notification", NAMESPACE = "androidpn:iq:notification";

	/**
	 * Written by the login thread on failure and read by the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile XMPPTCPConnection connection;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before any connection exists, so a notification IQ is already a
		// NotificationIQ by the time the handler casts it.
		ProviderManager.addIQProvider(ELEMENT, NAMESPACE, new NotificationIQProvider());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the existing connection; a new one is built only on first
		// start or after a failed login.
		if (connection == null) {
			SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
			final String host = prefs.getString(Constants.XMPP_HOST, "");
			// Missing settings fall back to empty strings and port 5222.
			final int port = prefs.getInt(Constants.XMPP_PORT, 5222);
			final String username = prefs.getString(Constants.XMPP_USERNAME, "");
			final String password = prefs.getString(Constants.XMPP_PASSWORD, "");
			connection = new XMPPTCPConnection(configuration(host, port, username, password));
			// Async mode runs the handler off the connection's reading thread; only IQs of type
			// set with this element and namespace reach it.
			connection.registerIQRequestHandler(new AbstractIqRequestHandler(ELEMENT, NAMESPACE, IQ.Type.set,
					IQRequestHandler.Mode.async) {
				@Override
				public IQ handleIQRequest(IQ iqRequest) {
					Map<String, String> fields = ((NotificationIQ) iqRequest).fields;
					Intent show = new Intent(Constants.ACTION_SHOW_NOTIFICATION);
					// A child element the server left out gives a null extra.
					show.putExtra(Constants.NOTIFICATION_ID, fields.get("id"));
					show.putExtra(Constants.NOTIFICATION_API_KEY, fields.get("apiKey"));
					show.putExtra(Constants.NOTIFICATION_TITLE, fields.get("title"));
					show.putExtra(Constants.NOTIFICATION_MESSAGE, fields.get("message"));
					show.putExtra(Constants.NOTIFICATION_URI, fields.get("uri"));
					sendBroadcast(show);
					// The empty result IQ acknowledges the request to the server.
					return IQ.createResultIQ(iqRequest);
				}
			});
			// The thread works on this captured instance, so a failure disconnects the connection
			// it tried, not one built later.
			final XMPPTCPConnection login = connection;
			new Thread() {
				@Override
				public void run() {
					try {
						// connect and login block on the network, so they run off the main thread.
						login.connect().login();
					} catch (Exception e) {
						// a later startService tries again
						Log.e(LOGTAG, "push login failed", e);
						login.disconnect();
						connection = null;
					}
				}
			}.start();
		}
		// Sticky, so the system recreates the service after killing it and onStartCommand runs
		// again.
		return START_STICKY;
	}

	private static XMPPTCPConnectionConfiguration configuration(String host, int port, String username, String password) {
		try {
			return XMPPTCPConnectionConfiguration.builder().setXmppDomain(host).setHost(host).setPort(port)
					.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
					.setUsernameAndPassword(username, password).build();
		} catch (IOException e) {
			// The builder's domain setter declares IOException; here it is rethrown as an
			// unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding returns no binder.
		return null;
	}

	/** The notification's child elements by name. */
	static class NotificationIQ extends IQ {

		/**
		 * Maps child element name to text; a repeated name keeps the last value.
		 */
		final Map<String, String> fields = new HashMap<String, String>();

		NotificationIQ() {
			super(ELEMENT, NAMESPACE);
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
			// Serialized as an empty element, so the fields are not written out.
			xml.setEmptyElement();
			return xml;
		}
	}

	static class NotificationIQProvider extends IQProvider<NotificationIQ> {

		@Override
		public NotificationIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
				throws XmlPullParserException, IOException {
			NotificationIQ iq = new NotificationIQ();
			// Reads until the END_ELEMENT at initialDepth, the notification's own closing tag; the
			// children's end tags are deeper.
			while (parser.next() != XmlPullParser.Event.END_ELEMENT || parser.getDepth() != initialDepth) {
				if (parser.getEventType() == XmlPullParser.Event.START_ELEMENT) {
					// nextText consumes the child's text and its end tag, e.g. <title>Hi</title>
					// stores title → Hi.
					iq.fields.put(parser.getName(), parser.nextText());
				}
			}
			return iq;
		}
	}
}
