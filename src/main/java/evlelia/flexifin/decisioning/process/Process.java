/*
 * Validates JSON fact strings and runs them through a Drools knowledge base, as the base for
 * concrete decisioning steps. process stores the facts, calls the subclass's doValidate, throws if
 * any messages were collected in errors, and only then calls doProcess. Subclasses can call
 * validate to parse the facts into JsonObjects with count checks, checkFactName and checkField to
 * record problems without throwing, createFactObject to build declared fact instances, and
 * submitToStatefulSession to fire rules. process does not clear errors, so messages left from an
 * earlier call on the same instance make the next call fail.
 */
package evlelia.flexifin.decisioning.process;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;
import org.drools.runtime.StatefulKnowledgeSession;
import org.joda.time.DateTime;

import evlelia.flexifin.decisioning.converter.DateSerializer;
import evlelia.flexifin.decisioning.converter.DateTimeDeserializer;
import evlelia.flexifin.decisioning.exception.DroolsException;
import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public abstract class Process {

	protected static Logger logger = Logger.getLogger("evlelia.flexifin.decisioning.process");

	/**
	 * Assigned by process just before doValidate, so validate and the check helpers see the
	 * current call's facts.
	 */
	protected String[] facts = null;

	/**
	 * Filled by the check helpers, which return false instead of throwing; process turns a
	 * non-empty list into a ValidationException.
	 */
	protected ArrayList<String> errors = new ArrayList<String>();

	/**
	 * A negative value turns off the exact-count check; for example, 2 with three facts supplied
	 * fails validate.
	 */
	protected int requiredFactCount = -1;

	/**
	 * A negative value turns off the at-least check; for example, 1 with an empty facts array
	 * fails validate.
	 */
	protected int minimumFactCount = -1;

	protected JsonParser parser = new JsonParser();

	/**
	 * Shared by all instances; checkField uses it so DateTime values are checked with the
	 * registered DateTimeDeserializer.
	 */
	protected static Gson gson = null;

	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gson = gsonBuilder.create();
	}

	abstract void doValidate() throws ValidationException;

	abstract String[] doProcess(KnowledgeBase kbase) throws ProcessingException;

	/**
	 * Transforms the String array of Json objects into an array of Json objects.
	 *
	 * 1.If a number of facts are required, then the number is checked. 2.If a
	 * minimum number of facts are required, then the number is checked. 3.Each
	 * fact must parse to a Json object.
	 *
	 * @return An array of Json objects representing the transformed Json objects.
	 */
	protected JsonObject[] validate() throws ValidationException {
		logger.info("Start Process.validate");
		// The exact count is checked before the minimum, so when both are set, a wrong exact count
		// is what gets reported.
		if ((requiredFactCount >= 0) && (facts.length != requiredFactCount)) {
			String errorMessage = String.format("Incorrect number of facts supplied. Expected = %d, supplied = %d.\n",
					requiredFactCount, facts.length);
			errors.add(errorMessage);
			throw new ValidationException(errorMessage);
		}
		if ((minimumFactCount >= 0) && (facts.length < minimumFactCount)) {
			String errorMessage = String.format("Insufficient facts supplied. Expected at least = %d, supplied = %d.\n",
					minimumFactCount, facts.length);
			errors.add(errorMessage);
			throw new ValidationException(errorMessage);
		}

		JsonObject[] objects = new JsonObject[facts.length];
		JsonElement e = null;
		int counter = 0;
		for (String fact : facts) {
			// Malformed JSON throws from the parser and propagates, rather than being added to
			// errors.
			e = parser.parse(fact);
			if (!e.isJsonObject()) {
				String errorMessage = String.format("Fact is not an object. Fact = %s\n", fact);
				errors.add(errorMessage);
				throw new ValidationException(errorMessage);
			}

			// The counter keeps each parsed object at the same index as its source string in
			// facts.
			objects[counter++] = (JsonObject) e;
		}
		logger.info("End Process.validate");
		return objects;
	}

	/**
	 * Validates the supplied facts and, if no errors were collected, processes
	 * them against the knowledge base.
	 */
	public String[] process(KnowledgeBase kbase, String[] facts)
			throws ValidationException, DroolsException, ProcessingException {
		logger.info("Start Process.process");
		this.facts = facts;

		// Subclasses report problems either by throwing or by leaving messages in errors, which is
		// checked next.
		doValidate();

		if (!errors.isEmpty()) {
			logger.error("Processing failed. Question data did not validate");
			throw new ValidationException(errors);
		}

		// Reached only when doValidate left errors empty.
		String[] result = doProcess(kbase);

		logger.info("End Process.process");
		return result;
	}

	protected Object createFactObject(KnowledgeBase kbase, String pkg, String factName,
			AtomicReference<FactType> factType) throws ProcessingException {
		logger.info("Start Process.createFactObject");
		logger.info("   - pkg = " + pkg);
		logger.info("   - factName = " + factName);

		// The caller's AtomicReference receives the FactType, so the caller can later set fields
		// on the returned instance through it.
		factType.set(kbase.getFactType(pkg, factName));
		if (factType.get() == null) {
			String errorMessage = String.format("Fact type could not be retrieved for %s.%s", pkg, factName);
			logger.error(errorMessage);
			throw new ProcessingException(errorMessage);
		}

		Object obj = null;
		try {
			obj = factType.get().newInstance();
		} catch (InstantiationException e) {
			String errorMessage = String.format(
					"Object could not be instantiated for %s.%s. InstantiationException occurred.", pkg, factName);
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		} catch (IllegalAccessException e) {
			String errorMessage = String.format(
					"Object could not be instantiated for %s.%s. IllegalAccessException occurred.", pkg, factName);
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}
		if (obj == null) {
			String errorMessage = String.format("Object could not be instantiated for %s.%s.", pkg, factName);
			logger.error(errorMessage);
			throw new ProcessingException(errorMessage);
		}
		logger.info("End Process.createFactObject");
		return obj;
	}

	protected boolean checkFactName(JsonObject obj, String factName) {
		logger.info("Start Process.checkFactName");
		logger.info("   - obj = " + obj);
		logger.info("   - factName = " + factName);

		// A missing factName is recorded as an error, but a present name that differs from the
		// expected one only returns false.
		if (!obj.has("factName")) {
			String errorMessage = "JsonObject does not contain member field = factName\n";
			errors.add(errorMessage);
			logger.error(errorMessage);
			return false;
		}

		boolean result = obj.get("factName").getAsString().equals(factName);
		logger.info("End Process.checkFactName");
		return result;
	}

	protected boolean checkField(JsonObject obj, String field, Type type) {
		logger.info("Start Process.checkField");
		logger.info("   - obj = " + obj);
		logger.info("   - field = " + field);
		// A missing field is recorded in errors and reported as false.
		if (!obj.has(field)) {
			String errorMessage = String.format("JsonObject does not contain member field = %s\n", field);
			errors.add(errorMessage);
			logger.error(errorMessage);
			return false;
		}

		try {
			// Each branch only tests whether the value converts, by calling the matching getter
			// and discarding the result; for example, "abc" with int.class throws
			// NumberFormatException, which the catch below records.
			if (type == boolean.class) {
				obj.get(field).getAsBoolean();
			} else if (type == byte.class) {
				obj.get(field).getAsByte();
			} else if (type == char.class) {
				obj.get(field).getAsCharacter();
			} else if (type == double.class) {
				obj.get(field).getAsDouble();
			} else if (type == float.class) {
				obj.get(field).getAsFloat();
			} else if (type == int.class) {
				obj.get(field).getAsInt();
			} else if (type == long.class) {
				obj.get(field).getAsLong();
			} else if (type == String.class) {
				obj.get(field).getAsString();
			} else if (type == DateTime.class) {
				gson.fromJson(obj.get(field), DateTime.class);
			} else {
				String errorMessage = String.format("JsonObject member field type not supported. Field = %s.\n", field);
				errors.add(errorMessage);
				logger.error(errorMessage);
				return false;
			}
		} catch (Exception e) {
			String errorMessage = String.format("JsonObject member field is not of type. Field = %s, Type = %s.\n",
					field, type.toString());
			errors.add(errorMessage);
			logger.error(errorMessage, e);
			return false;
		}
		logger.info("End Process.checkField");
		return true;
	}

	protected void submitToStatefulSession(KnowledgeBase kbase, Object... objects) {
		logger.info("Start Process.submitToStatefulSession");
		StatefulKnowledgeSession ksession = null;
		try {
			// A new session is created for each call; results reach the caller only through
			// changes the rules make to the inserted objects.
			ksession = kbase.newStatefulKnowledgeSession();
			for (Object o : objects) {
				ksession.insert(o);
			}
			// All objects are inserted before any rule fires, so rules see the complete set of
			// facts.
			ksession.fireAllRules();
		} finally {
			// Disposing in finally releases the session even when insert or fireAllRules throws.
			if (ksession != null) {
				ksession.dispose();
			}
		}
		logger.info("End Process.submitToStatefulSession");
	}
}
