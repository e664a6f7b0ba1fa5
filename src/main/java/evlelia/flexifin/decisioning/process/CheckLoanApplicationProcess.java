/*
 * Handles the loan-application check. doValidate sorts the parsed JSON facts into Client, Product
 * and ApplicationStatus lists and checks their fields. doProcess turns each JSON fact into a rule
 * fact of the matching underwriting type, adds a Notes object, runs them all through a stateful
 * session, and returns the ApplicationStatus facts and the Notes as JSON. The three lists are the
 * state shared between the two steps, so doValidate must run before doProcess, which iterates them
 * and would fail on the still-null fields otherwise.
 */
package evlelia.flexifin.decisioning.process;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;

import evlelia.flexifin.decisioning.Notes;
import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public class CheckLoanApplicationProcess extends Process {

	// +++ declare lists for each fact type
	List<JsonObject> clientList = null;
	/**
	 * Each list is null until doValidate runs, and then holds the facts of one kind in input
	 * order.
	 */
	List<JsonObject> productList = null;
	List<JsonObject> applicationStatusList = null;

	public CheckLoanApplicationProcess() {
		// Set to three, the number of fact kinds that must each appear at least once below.
		this.minimumFactCount = 3;
	}

	@Override
	void doValidate() throws ValidationException {

		logger.info("Start CheckLoanApplicationProcess.doValidate");

		JsonObject[] objects = validate();

		// +++ initialise lists
		clientList = new ArrayList<JsonObject>();
		productList = new ArrayList<JsonObject>();
		applicationStatusList = new ArrayList<JsonObject>();

		// Each fact lands in at most one list, and a fact whose name matches none of the three
		// kinds is dropped without an error.
		for (int i = 0; i < objects.length; i++) {

			// +++ sort facts into the lists by fact name
			if (checkFactName(objects[i], "Client")) {
				clientList.add(objects[i]);
			} else if (checkFactName(objects[i], "Product")) {
				productList.add(objects[i]);
			} else if (checkFactName(objects[i], "ApplicationStatus")) {
				applicationStatusList.add(objects[i]);
			}
		}

		// ensure all list have at least one item in them
		if (clientList.size() == 0) {
			// Each missing kind adds its own message, so a request that contains only unrelated
			// facts collects three messages. The trailing newline keeps them on separate lines
			// when they are joined.
			String errorMessage = "Client facts were not supplied\n";
			this.errors.add(errorMessage);
			logger.error(errorMessage);
		}
		if (productList.size() == 0) {
			String errorMessage = "Product facts were not supplied\n";
			this.errors.add(errorMessage);
			logger.error(errorMessage);
		}
		if (applicationStatusList.size() == 0) {
			String errorMessage = "ApplicationStatus facts were not supplied\n";
			this.errors.add(errorMessage);
			logger.error(errorMessage);
		}

		// +++ iterate through fields in each list
		for (JsonObject object : clientList) {
			// These field names and Java types must match the keys read with getAsBoolean,
			// getAsInt and getAsString in doProcess.
			this.checkField(object, "hasBankAccount", boolean.class);
			this.checkField(object, "employedDays", int.class);
			this.checkField(object, "employerName", String.class);
			this.checkField(object, "age", int.class);
			this.checkField(object, "grossSalary", int.class);
			this.checkField(object, "dependants", int.class);
		}
		for (JsonObject object : productList) {
			this.checkField(object, "disbursementAmount", int.class);
			this.checkField(object, "loanCapitalAmount", int.class);
			this.checkField(object, "totalRepaymentAmount", int.class);
			this.checkField(object, "loanPeriod", int.class);
			this.checkField(object, "instalmentAmount", int.class);
		}
		for (JsonObject object : applicationStatusList) {
			this.checkField(object, "approved", boolean.class);
			this.checkField(object, "reason", String.class);
		}

		logger.info("End CheckLoanApplicationProcess.doValidate");
	}

	@Override
	String[] doProcess(KnowledgeBase kbase) throws ProcessingException {

		logger.info("Start CheckLoanApplicationProcess.doProcess");

		// +++ declare fact types
		AtomicReference<FactType> clientType = new AtomicReference<FactType>();
		AtomicReference<FactType> productType = new AtomicReference<FactType>();
		AtomicReference<FactType> applicationStatusType = new AtomicReference<FactType>();

		// +++ declare fact objects
		Object clientObj = null;
		Object productObj = null;
		Object applicationStatusObj = null;

		// +++ declare list of fact objects
		ArrayList<Object> objects = new ArrayList<Object>();

		// Any failure in this block is rethrown as ProcessingException, for example a missing key
		// making get return null, or a value that cannot be read as the requested type.
		try {

			// +++ iterate through lists
			for (JsonObject client : clientList) {

				// +++ initialise fact object
				clientObj = this.createFactObject(kbase, "underwriting",
						"Client", clientType);

				// +++ log fact properties
				logger.info("   - Client.hasBankAccount = "
						+ client.get("hasBankAccount").getAsBoolean());
				logger.info("   - Client.employedDays = "
						+ client.get("employedDays").getAsInt());
				logger.info("   - Client.employerName = "
						+ client.get("employerName").getAsString());
				logger.info("   - Client.age = " + client.get("age").getAsInt());
				logger.info("   - Client.grossSalary = "
						+ client.get("grossSalary").getAsInt());
				logger.info("   - Client.dependants = "
						+ client.get("dependants").getAsInt());

				// +++ assign fact properties
				clientType.get().set(clientObj, "hasBankAccount",
						client.get("hasBankAccount").getAsBoolean());
				clientType.get().set(clientObj, "employedDays",
						client.get("employedDays").getAsInt());
				clientType.get().set(clientObj, "employerName",
						client.get("employerName").getAsString());
				clientType.get().set(clientObj, "age",
						client.get("age").getAsInt());
				clientType.get().set(clientObj, "grossSalary",
						client.get("grossSalary").getAsInt());
				clientType.get().set(clientObj, "dependants",
						client.get("dependants").getAsInt());

				// +++ add fact object to list
				objects.add(clientObj);
			}

			for (JsonObject product : productList) {

				// +++ initialise fact object
				productObj = this.createFactObject(kbase, "underwriting",
						"Product", productType);

				// +++ log fact properties
				logger.info("   - Product.disbursementAmount = "
						+ product.get("disbursementAmount").getAsInt());
				logger.info("   - Product.loanCapitalAmount = "
						+ product.get("loanCapitalAmount").getAsInt());
				logger.info("   - Product.totalRepaymentAmount = "
						+ product.get("totalRepaymentAmount").getAsInt());
				logger.info("   - Product.loanPeriod = "
						+ product.get("loanPeriod").getAsInt());
				logger.info("   - Product.instalmentAmount = "
						+ product.get("instalmentAmount").getAsInt());

				// +++ assign fact properties
				productType.get().set(productObj, "disbursementAmount",
						product.get("disbursementAmount").getAsInt());
				productType.get().set(productObj, "loanCapitalAmount",
						product.get("loanCapitalAmount").getAsInt());
				productType.get().set(productObj, "totalRepaymentAmount",
						product.get("totalRepaymentAmount").getAsInt());
				productType.get().set(productObj, "loanPeriod",
						product.get("loanPeriod").getAsInt());
				productType.get().set(productObj, "instalmentAmount",
						product.get("instalmentAmount").getAsInt());

				// +++ add fact object to list
				objects.add(productObj);
			}

			for (JsonObject applicationStatus : applicationStatusList) {

				// +++ initialise fact object
				applicationStatusObj = this.createFactObject(kbase,
						"underwriting", "ApplicationStatus",
						applicationStatusType);

				// +++ log fact properties
				logger.info("   - ApplicationStatus.approved = "
						+ applicationStatus.get("approved").getAsBoolean());
				logger.info("   - ApplicationStatus.reason = "
						+ applicationStatus.get("reason").getAsString());

				// +++ assign fact properties
				applicationStatusType.get().set(applicationStatusObj,
						"approved", applicationStatus.get("approved")
								.getAsBoolean());
				applicationStatusType.get().set(applicationStatusObj, "reason",
						applicationStatus.get("reason").getAsString());

				// +++ add fact object to list
				objects.add(applicationStatusObj);

			}

		} catch (Exception e) {
			String errorMessage = "Failed in assigning fact properties";
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}
		// Notes is added after all the domain facts and outside the try block, so it goes into the
		// session with them and is also serialized into the result.
		Notes notes =new Notes();
		objects.add(notes);
		// +++ submit to Drools
		submitToStatefulSession(kbase, objects.toArray());

		// +++ initialise JSON string array to return
		String[] result = new String[applicationStatusList.size() + 1];

		// +++ convert fact objects to JSON
		int i = 0;
		// The result array has one slot per ApplicationStatus plus one for the Notes object.
		// Objects are read back in insertion order, so the statuses come first, in input order,
		// followed by Notes.
		for (Object o : objects) {
			System.out.println(o.getClass().getName());
			logger.info(o.getClass().getName());
			// Facts are matched by their generated class name, which is the package plus the type
			// name passed to createFactObject. Client and Product objects match neither test and
			// are skipped.
			if (o.getClass().getName()
					.equals("underwriting.ApplicationStatus")) {
				result[i] = gson.toJson(o);
				i++;
			}
			if (o.getClass().getName()
					.equals("evlelia.flexifin.decisioning.Notes")) {
				// If Gson fails on Notes, the error is printed and that slot stays null, because i
				// is not advanced.
				try {
					result[i] = gson.toJson(o);
					i++;

				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
		logger.info("End CheckLoanApplicationProcess.doProcess");

		return result;
	}
}
