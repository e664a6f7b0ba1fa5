package evlelia.flexifin.decisioning;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;

/**
 * Publishes the Drools web service at the address given as the first argument.
 */
public class Server {

	private static Logger logger = Logger.getLogger("evlelia.flexifin.decisioning");

	public static void main(String[] args) {
		String address = args.length > 0 ? args[0] : "http://localhost:8080/decisioning";
		Endpoint.publish(address, new Drools());
		logger.info("Drools service listening at " + address + "?wsdl");
	}
}
