/*
 * Stand-in for the event server that EventMidlet posts to (POST /eventserver/mu.do), run on this
 * machine and reached through the JVM's http.proxyHost/http.proxyPort. It holds no licence for
 * any app, so every sync is answered "expired". Quiz answers are kept, one line a submission, in
 * the file that eventserver.submissions names; eventserver.data names the folder that holds
 * quizzes.txt and feeds/<file name of the feed URL>.
 */
package eventserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class EventServer implements HttpHandler {

	static final int MAGIC = 43981;

	private File data;
	private File submissions;
	private HttpServer server;

	public EventServer(int port, File data, File submissions) throws IOException {
		this.data = data;
		this.submissions = submissions;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		EventServer server = new EventServer(Integer.getInteger("eventserver.port", 8880).intValue(),
				new File(System.getProperty("eventserver.data", "stubs/eventserver/data")),
				new File(System.getProperty("eventserver.submissions", "target/submissions.txt")));
		System.out.println("event server stand-in on 127.0.0.1:" + server.getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer = new byte[0];
		if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/eventserver/mu.do")) {
			status = 404;
		} else {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			try {
				answer = answer(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
			} catch (FileNotFoundException e) {
				status = 404;
			} catch (IOException e) {
				ByteArrayOutputStream error = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(error);
				out.writeInt(MAGIC);
				out.writeByte(-2);
				answer = error.toByteArray();
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private byte[] answer(DataInputStream in) throws IOException {
		if (in.readInt() != MAGIC) {
			throw new IOException("magic");
		}
		int version = in.readInt();
		if (version == 2) {
			in.readInt();
		} else if (version != 1) {
			throw new IOException("version");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(MAGIC);
		byte kind = in.readByte();
		if (kind == 1) {
			in.readInt();
			in.readInt();
			in.readInt();
			in.readFully(new byte[in.readInt()]);
			out.writeByte(101);
			out.writeInt(1);
			out.writeInt(2);
			out.writeInt(0);
		} else if (kind == 2) {
			answerQuiz(in, out);
		} else if (kind == 4) {
			String url = in.readUTF();
			in.readInt();
			out.writeByte(103);
			writeFeed(new File(new File(data, "feeds"), url.substring(url.lastIndexOf('/') + 1)), out);
		} else {
			throw new IOException("kind");
		}
		return bytes.toByteArray();
	}

	/**
	 * quizzes.txt holds a line a quiz: its id, open or closed, then id:type for each question.
	 */
	private void answerQuiz(DataInputStream in, DataOutputStream out) throws IOException {
		int quiz = in.readInt();
		int downloadId = in.readInt();
		String[] quizLine = null;
		String[] lines = new String(Files.readAllBytes(new File(data, "quizzes.txt").toPath()), "UTF-8").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].trim().split(" +");
			if (fields[0].equals(String.valueOf(quiz))) {
				quizLine = fields;
			}
		}
		if (quizLine == null) {
			throw new IOException("unknown quiz");
		}
		Hashtable types = new Hashtable();
		for (int i = 2; i < quizLine.length; i++) {
			int colon = quizLine[i].indexOf(':');
			types.put(quizLine[i].substring(0, colon), quizLine[i].substring(colon + 1));
		}
		StringBuffer kept = new StringBuffer("quiz " + quiz + " download " + downloadId + ":");
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			String id = String.valueOf(in.readInt());
			String type = (String)types.get(id);
			if (type == null) {
				throw new IOException("unknown question");
			}
			kept.append(' ').append(id).append('=');
			if (type.equals("5")) {
				kept.append(in.readInt());
			} else if (type.equals("6")) {
				int choices = in.readByte();
				kept.append('[');
				for (int j = 0; j < choices; j++) {
					kept.append(j == 0 ? "" : ",").append(in.readInt());
				}
				kept.append(']');
			} else {
				kept.append('"').append(in.readUTF()).append('"');
			}
		}
		synchronized (this) {
			PrintStream file = new PrintStream(new FileOutputStream(submissions, true), true, "UTF-8");
			file.println(kept);
			file.close();
		}
		out.writeByte(102);
		out.writeInt(quizLine[1].equals("closed") ? 3 : 1);
		out.writeInt(downloadId);
	}

	/**
	 * A style record for the items, one for their focus, then an item record an RSS entry: the
	 * title as its caption and "browse:" its link as its action.
	 */
	private static void writeFeed(File file, DataOutputStream out) throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		NodeList entries;
		try {
			Document rss = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			entries = rss.getElementsByTagName("item");
		} catch (Exception e) {
			throw new IOException("feed " + file, e);
		}
		out.writeByte(7);
		writeInt(out, 0x19, 0);
		out.writeByte(10);
		out.writeByte(7);
		writeInt(out, 0x19, 1);
		out.writeByte(0x13);
		out.writeByte(3);
		out.writeBoolean(true);
		out.writeByte(10);
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element)entries.item(i);
			out.writeByte(9);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(1);
			writeText(out, 0x0D, text(entry, "title"));
			writeText(out, 0x11, "browse:" + text(entry, "link"));
			writeInt(out, 0x0F, 0);
			writeInt(out, 0x10, 1);
			out.writeByte(10);
		}
	}

	private static String text(Element entry, String tag) {
		NodeList nodes = entry.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static void writeInt(DataOutputStream out, int tag, int value) throws IOException {
		out.writeByte(tag);
		out.writeByte(2);
		out.writeInt(value);
	}

	private static void writeText(DataOutputStream out, int tag, String value) throws IOException {
		out.writeByte(tag);
		out.writeByte(1);
		out.writeUTF(value);
	}
}
