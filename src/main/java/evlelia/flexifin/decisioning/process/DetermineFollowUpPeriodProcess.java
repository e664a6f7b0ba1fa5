/*
 * Validates a Notification and a PromiseToPay JSON fact, then builds Drools fact objects for them
 * in the "collections" package and links both under a FollowUpPeriod object. doValidate stores
 * each recognised fact in a field and records a message in errors for each one missing. doProcess
 * relies on those fields, so doValidate has to run first. doProcess fills the objects, converting
 * dates via gson and Utils, and submits only the FollowUpPeriod object to a stateful session. It
 * returns that object serialised as one JSON string.
 */
package evlelia.flexifin.decisioning.process;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;
import org.joda.time.DateTime;

import evlelia.flexifin.decisioning.Utils;
import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public class DetermineFollowUpPeriodProcess extends Process {

	/**
	 * Hold the last matching fact found during validation, or null when that kind was absent.
	 * doProcess reads them without a null check.
	 */
	JsonObject notification = null;
	JsonObject promiseToPay = null;

	public DetermineFollowUpPeriodProcess() {
		// Sets the inherited count to two, matching the two fact kinds checked below.
		requiredFactCount = 2;
	}

	@Override
	void doValidate() throws ValidationException {
		logger.info("Start DetermineFollowUpPeriodProcess.doValidate");

		JsonObject[] facts = this.validate();

		// An unrecognised fact name is ignored without a message. A duplicate name overwrites the
		// earlier fact.
		for (JsonObject fact : facts) {
			if (this.checkFactName(fact, "Notification")) {
				this.checkField(fact, "id", Integer.TYPE);
				this.checkField(fact, "amount", Double.TYPE);
				this.checkField(fact, "outstanding", Double.TYPE);
				this.checkField(fact, "cycle", Integer.TYPE);
				this.checkField(fact, "arrearsPeriods", Double.TYPE);
				this.checkField(fact, "recency", Integer.TYPE);
				this.checkField(fact, "businessUser", String.class);
				this.checkField(fact, "isChallenger", Boolean.TYPE);
				this.checkField(fact, "isAutoChallenger", Boolean.TYPE);

				notification = fact;
			} else if (this.checkFactName(fact, "PromiseToPay")) {
				this.checkField(fact, "id", Integer.TYPE);
				this.checkField(fact, "amount", Double.TYPE);
				this.checkField(fact, "date", DateTime.class);
				this.checkField(fact, "tmstamp", DateTime.class);

				promiseToPay = fact;
			}
		}

		// Both checks always run and only append to errors, so every missing fact is reported in
		// one pass.
		if (notification == null) {
			final String errorMessage = "Notification fact was not supplied\n";
			errors.add(errorMessage);
			logger.error(errorMessage);
		}

		if (promiseToPay == null) {
			final String errorMessage = "Promise To Pay fact was not supplied\n";
			errors.add(errorMessage);
			logger.error(errorMessage);
		}

		logger.info("End DetermineFollowUpPeriodProcess.doValidate");
	}

	@Override
	String[] doProcess(KnowledgeBase kbase) throws ProcessingException {
		logger.info("Start DetermineFollowUpPeriodProcess.doProcess");

		// createFactObject hands back the FactType of each created fact through these references
		final AtomicReference<FactType> notificationType = new AtomicReference<FactType>();
		final AtomicReference<FactType> promiseToPayType = new AtomicReference<FactType>();
		final AtomicReference<FactType> followUpPeriodType = new AtomicReference<FactType>();

		// Each call leaves the created object's fact type in its AtomicReference, which the set
		// calls read through get().
		final Object notificationObj = this.createFactObject(kbase, "collections", "Notification", notificationType);
		final Object promiseToPayObj = this.createFactObject(kbase, "collections", "PromiseToPay", promiseToPayType);
		// FollowUpPeriod is the fact returned as the result once the rules have fired
		final Object followUpPeriodObj = this.createFactObject(kbase, "collections", "FollowUpPeriod", followUpPeriodType);
		try {
			logger.info("   - Notification.id = " + notification.get("id").getAsInt());
			logger.info("   - Notification.amount = " + notification.get("amount").getAsDouble());
			logger.info("   - Notification.outstanding = " + notification.get("outstanding").getAsDouble());
			logger.info("   - Notification.cycle = " + notification.get("cycle").getAsInt());
			logger.info("   - Notification.arrearsPeriods = " + notification.get("arrearsPeriods").getAsDouble());
			logger.info("   - Notification.recency = " + notification.get("recency").getAsInt());
			logger.info("   - Notification.businessUser = " + notification.get("businessUser").getAsString());
			logger.info("   - Notification.isChallenger = " + notification.get("isChallenger").getAsBoolean());
			logger.info("   - Notification.isAutoChallenger = " + notification.get("isAutoChallenger").getAsBoolean());

			// The fact field names are lowercase forms of the JSON keys, for example
			// arrearsPeriods becomes arrearsperiods. They are paired one by one here.
			notificationType.get().set(notificationObj, "id", notification.get("id").getAsInt());
			notificationType.get().set(notificationObj, "amount", notification.get("amount").getAsDouble());
			notificationType.get().set(notificationObj, "outstanding", notification.get("outstanding").getAsDouble());
			notificationType.get().set(notificationObj, "cycle", notification.get("cycle").getAsInt());
			notificationType.get().set(notificationObj, "arrearsperiods", notification.get("arrearsPeriods").getAsDouble());
			notificationType.get().set(notificationObj, "recency", notification.get("recency").getAsInt());
			notificationType.get().set(notificationObj, "businessuser", notification.get("businessUser").getAsString());
			notificationType.get().set(notificationObj, "ischallenger", notification.get("isChallenger").getAsBoolean());
			notificationType.get().set(notificationObj, "isautochallenger", notification.get("isAutoChallenger").getAsBoolean());

			logger.info("   - PromiseToPay.id = " + promiseToPay.get("id").getAsInt());
			logger.info("   - PromiseToPay.amount = " + promiseToPay.get("amount").getAsDouble());
			// The log prints date and tmstamp as raw JSON numbers. The assignments below parse
			// them through gson into DateTime and convert them with Utils.
			logger.info("   - PromiseToPay.date = " + promiseToPay.get("date").getAsNumber());
			logger.info("   - PromiseToPay.tmstamp = " + promiseToPay.get("tmstamp").getAsNumber());

			promiseToPayType.get().set(promiseToPayObj, "id", promiseToPay.get("id").getAsInt());
			promiseToPayType.get().set(promiseToPayObj, "amount", promiseToPay.get("amount").getAsDouble());
			promiseToPayType.get().set(promiseToPayObj, "date", Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("date"), DateTime.class)));
			promiseToPayType.get().set(promiseToPayObj, "tmstamp",
			    Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("tmstamp"), DateTime.class)));

			// Link the dependent facts to the FollowUpPeriod
			followUpPeriodType.get().set(followUpPeriodObj, "notification", notificationObj);
			followUpPeriodType.get().set(followUpPeriodObj, "promisetopay", promiseToPayObj);
		} catch (final Exception e) {
			final String errorMessage = "Failed in assigning fact properties";
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}

		// Only the FollowUpPeriod fact is submitted to the session and returned
		final Object[] resultsObjects = new Object[] { followUpPeriodObj };

		// Serialisation follows this call, so the returned JSON reflects the object's state after
		// submission, including any value set during it.
		this.submitToStatefulSession(kbase, resultsObjects);

		// The first fact is serialised as the JSON result
		final String[] value = new String[] { gson.toJson(resultsObjects[0]) };

		logger.info("End DetermineFollowUpPeriodProcess.doProcess");
		// The array holds a single element: the FollowUpPeriod object with both inputs nested in
		// it.
		return value;
	}

}
