// The library's example: sends MESSAGE to the NUMBERs through the gateways on localhost:8081 and 8082,
// then prints the map that receiveMsg gives for each line on standard input.
// Run after the build: java -cp target/classes examples/SendSms.java MESSAGE NUMBER...

import com.gallavik.platform.msg.service.JavaMsgSenderImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class SendSms {

	public static void main(String[] args) throws Exception {
		JavaMsgSenderImpl sender = new JavaMsgSenderImpl();
		sender.setSpnumber("10690001");
		sender.setUsername("user");
		sender.setPassword("secret");
		sender.setRegisterPhone("13800000000");
		sender.setChinaMobileUrl("http://localhost:8081/sms");
		sender.setChinaUnicomUrl("http://localhost:8082/sms");
		sender.setChinamobile("134,135,136,137,138,139,150,151,152,157,158,159,182,183,187,188");
		sender.setChinaUnicom("130,131,132,155,156,185,186");
		sender.setChinaTelcom("133,153,180,181,189");
		System.out.println("sendMsg returned: \"" + sender.sendMsg(args[0], Arrays.copyOfRange(args, 1, args.length)) + "\"");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println(sender.receiveMsg(line));
		}
	}
}
