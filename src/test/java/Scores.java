import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Talks to the score server stand-in as the game does, to seed it and read it back. */
final class Scores {
	static String post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + Phone.port() + "/").openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("ISO-8859-1"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			reply.write(b);
		}
		in.close();
		return reply.toString("ISO-8859-1");
	}
}
