import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.util.Values;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/** The start: does the host's part for each job. Usage: Example <subcommand> ... */
public class Example {
	public static void main(String[] args) throws Exception {
		switch (args.length == 0 ? "" : args[0]) {
		case "log":
			log(new File(args[1]));
			break;
		case "jms":
			jms(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1);
			break;
		default:
			System.err.println("usage: Example log <dir>");
			System.exit(2);
		}
	}

	static void log(File dir) throws Exception {
	}

	/** Embedded broker, an alias, a trigger on a queue whose service prints what it gets; sends count messages. */
	static void jms(int count, int batchSize) throws Exception {
		if (System.getProperty("watt.server.jms.trigger.caching.pollingInterval") == null)
			System.setProperty("watt.server.jms.trigger.caching.pollingInterval", "500");
		BrokerService broker = new BrokerService();
		broker.setBrokerName("localhost");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		System.out.println("broker started");
		ConnectionAlias alias = new ConnectionAlias("local",
				new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false"), false, false);
		CountDownLatch left = new CountDownLatch(count);
		Service.register("example.jms:print", in -> {
			Object doc = ((Values) in).get("JMSMessage");
			Values[] docs = doc instanceof Values[] ? (Values[]) doc : new Values[] { (Values) doc };
			StringBuilder sb = new StringBuilder();
			for (Values d : docs) {
				sb.append(sb.length() == 0 ? "" : ", ").append(d.getValues("body").getString("string"));
				left.countDown();
			}
			System.out.println("service got " + docs.length + ": " + sb);
			return in;
		});
		JMSTrigger trigger = new JMSTrigger("example.jms:trigger", alias, new String[] { "example.queue" }, "example.jms:print");
		trigger.setBatchSize(batchSize);
		trigger.setMaxThreads(2);
		trigger.start();
		Session session = alias.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("example.queue"));
		for (int i = 1; i <= count; i++)
			producer.send(session.createTextMessage("message " + i));
		session.close();
		boolean all = left.await(30, TimeUnit.SECONDS);
		System.out.println("processed " + (count - left.getCount()) + " of " + count + (all ? "" : " (timed out)"));
		trigger.stop();
		alias.close();
		broker.stop();
		System.out.println("trigger and broker stopped");
	}
}
