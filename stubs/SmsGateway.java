// Stand-in for one carrier's SMS gateway (the real ones can't be reached here): it takes the GET that
// JavaMsgSenderImpl sends, prints one line per recipient with the message, and answers how many numbers it took.
// Run: java stubs/SmsGateway.java PORT CHARSET  (8081 UTF-8 for China Mobile, 8082 GBK for Unicom)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		String charset = args[1];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), charset));
				String line = in.readLine();
				while (!"".equals(in.readLine())) {
				}
				String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" HTTP/"));
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
					int eq = pair.indexOf('=');
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				String msg = URLDecoder.decode(query.get("msg"), charset);
				String[] numbers = query.get("mobilephones").split(",");
				for (String number : numbers) {
					System.out.println("to " + number + " from " + query.get("spnumber") + " (user " + query.get("username") + "): " + msg);
				}
				String body = "ok " + numbers.length + " numbers\n";
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=" + charset + "\r\nContent-Length: "
						+ body.getBytes(charset).length + "\r\nConnection: close\r\n\r\n" + body).getBytes(charset));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
