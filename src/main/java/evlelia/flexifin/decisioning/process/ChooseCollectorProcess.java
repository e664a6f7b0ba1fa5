/*
 * Handles choosing a collector. doValidate sorts the parsed JSON facts into Workflow and Collector
 * lists and checks their fields. doProcess builds matching collections facts from them, runs all
 * of them through a stateful session, and returns only the Workflow facts as JSON. The lists
 * filled by doValidate are what doProcess reads, so the two must run in that order.
 */
package evlelia.flexifin.decisioning.process;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;

import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public class ChooseCollectorProcess extends Process {

	// +++ declare lists for each fact type
	List<JsonObject> workflowList = null;
	/**
	 * Null until doValidate runs; afterwards each list holds one kind of fact in input order.
	 */
	List<JsonObject> collectorList = null;

	public ChooseCollectorProcess() {
		// Set to two, the number of fact kinds required below.
		this.minimumFactCount = 2;
	}

	@Override
	void doValidate() throws ValidationException {

		logger.info("Start ChooseCollectorQuestionProcess.doValidate");

		JsonObject[] objects = validate();

		// +++ initialise lists
		workflowList = new ArrayList<JsonObject>();
		collectorList = new ArrayList<JsonObject>();

		// A fact named neither Collector nor Workflow is dropped without an error.
		for (int i = 0; i < objects.length; i++) {

			// +++ sort facts into the lists by fact name
			if (checkFactName(objects[i], "Collector")) {
				collectorList.add(objects[i]);
			} else if (checkFactName(objects[i], "Workflow")) {
				workflowList.add(objects[i]);
			}
		}

		// ensure all list have at least one item in them
		if (workflowList.size() == 0) {
			String errorMessage = "Workflow facts were not supplied\n";
			this.errors.add(errorMessage);
			logger.error(errorMessage);
		}

		if (collectorList.size() == 0) {
			String errorMessage = "Collector facts were not supplied\n";
			this.errors.add(errorMessage);
			logger.error(errorMessage);
		}

		// +++ iterate through fields in each list
		for (JsonObject object : workflowList) {
			this.checkField(object, "id", int.class);
			this.checkField(object, "notificationId", int.class);
			this.checkField(object, "collectCaseId", int.class);
			// Workflow priority and Collector rating are checked as doubles, and every other field
			// as an int.
			this.checkField(object, "priority", double.class);
		}
		for (JsonObject object : collectorList) {
			this.checkField(object, "id", int.class);
			this.checkField(object, "rating", double.class);
			this.checkField(object, "load", int.class);
		}

		logger.info("End ChooseCollectorQuestionProcess.doValidate");
	}

	@Override
	String[] doProcess(KnowledgeBase kbase) throws ProcessingException {

		logger.info("Start ChooseCollectorQuestionProcess.doProcess");

		// +++ declare fact types
		AtomicReference<FactType> workflowType = new AtomicReference<FactType>();
		AtomicReference<FactType> collectorType = new AtomicReference<FactType>();

		// +++ declare fact objects
		Object workflowObj = null;
		Object collectorObj = null;

		// +++ declare list of fact objects
		ArrayList<Object> objects = new ArrayList<Object>();

		// A missing key or a value of the wrong type anywhere in these loops is rethrown as
		// ProcessingException before anything is submitted.
		try {

			// +++ iterate through lists
			for (JsonObject workflow : workflowList) {

				// +++ initialise fact object
				workflowObj = this.createFactObject(kbase, "collections",
						"Workflow", workflowType);

				// +++ log fact properties
				logger.info("   - Workflow.id = " + workflow.get("id").getAsInt());
				logger.info("   - Workflow.notificationId = "
						+ workflow.get("notificationId").getAsInt());
				logger.info("   - Workflow.collectCaseId = "
						+ workflow.get("collectCaseId").getAsInt());
				logger.info("   - Workflow.priority = "
						+ workflow.get("priority").getAsDouble());

				// +++ assign fact properties
				workflowType.get().set(workflowObj, "id",
						workflow.get("id").getAsInt());
				workflowType.get().set(workflowObj, "notificationid",
						workflow.get("notificationId").getAsInt());
				workflowType.get().set(workflowObj, "collectcaseid",
						workflow.get("collectCaseId").getAsInt());
				workflowType.get().set(workflowObj, "priority",
						workflow.get("priority").getAsDouble());

				// +++ add fact object to list
				objects.add(workflowObj);
			}


			// Collectors are added after all workflows, so every Workflow precedes every Collector
			// in objects.
			for (JsonObject collector : collectorList) {

				// +++ initialise fact object
				collectorObj = this.createFactObject(kbase, "collections",
						"Collector", collectorType);

				// +++ log fact properties
				logger.info("   - Collector.id = " + collector.get("id").getAsInt());
				logger.info("   - Collector.rating = "
						+ collector.get("rating").getAsDouble());
				logger.info("   - Collector.load = "
						+ collector.get("load").getAsInt());

				// +++ assign fact properties
				collectorType.get().set(collectorObj, "id",
						collector.get("id").getAsInt());
				collectorType.get().set(collectorObj, "rating",
						collector.get("rating").getAsDouble());
				collectorType.get().set(collectorObj, "load",
						collector.get("load").getAsInt());

				// +++ add fact object to list
				objects.add(collectorObj);
			}

		} catch (Exception e) {
			String errorMessage = "Failed in assigning fact properties";
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}

		// +++ submit to Drools
		submitToStatefulSession(kbase, objects.toArray());

		// +++ initialise JSON string array to return
		String[] result = new String[workflowList.size()];

		// +++ convert fact objects to JSON
		int i = 0;
		for (Object o : objects) {
			// Collector objects fail this class-name test and are left out of the result.
			if (o.getClass().getName().equals("collections.Workflow")) {
				result[i] = gson.toJson(o);
				i++;
			}
		}

		logger.info("End ChooseCollectorQuestionProcess.doProcess");

		return result;
	}
}
