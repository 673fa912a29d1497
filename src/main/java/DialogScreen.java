import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The link to the online score server: each request is POSTed to the JAD's Score-URL on a thread
 * of its own, and the reply goes back to the engine.
 */
public final class DialogScreen implements Runnable {
	private final GameScreen engine;
	String request;

	public DialogScreen(GameScreen engine) {
		this.engine = engine;
	}

	/** The request for the top count online scores. */
	public static String message(int count) {
		return Integer.toString(count);
	}

	/** The request that submits a score. */
	public String buildMessage(int score, String name, String phone, String extra) {
		return name + "@" + score + "@" + phone + extra;
	}

	public void show(String request) {
		this.request = request;
		new Thread(this).start();
	}

	/** Sends the last request again. */
	public void dismiss() {
		this.show(this.request);
	}

	public void run() {
		String reply = null;
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(this.engine.midlet.getAppProperty("Score-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			byte[] body = this.request.getBytes();
			connection.setRequestProperty("Content-Length", Integer.toString(body.length));
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream in = connection.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				in.close();
				reply = new String(bytes.toByteArray());
			}
		} catch (Exception ex) {
		}
		try {
			connection.close();
		} catch (Exception ex) {
		}
		if (reply == null) {
			this.engine.connectionFailed();
		} else {
			this.engine.setInputValue(reply);
		}
	}
}
