/*
 * Validates three JSON facts named Notification, PromiseToPay and FollowUp, then builds matching
 * Drools fact objects of the "collections" package and links them under one FollowUpStrategy
 * object. doValidate has to run before doProcess, because it stores each recognised fact in a
 * field that doProcess then reads. doValidate also records one message in errors for each missing
 * fact. doProcess copies the JSON values into the fact objects, turning dates into Joda DateTime
 * and then through Utils, and submits only the FollowUpStrategy object to a stateful session. It
 * returns that object serialised as a single JSON string in a one-element array.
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

public class ChooseFollowUpStrategyProcess extends Process {

	/**
	 * Each field keeps the last fact with the matching name that doValidate saw, and stays null if
	 * none came. doProcess reads them with no null check, so an absent fact shows up there as an
	 * exception wrapped in ProcessingException.
	 */
	JsonObject notification = null;
	JsonObject promiseToPay = null;
	JsonObject followUp = null;

	public ChooseFollowUpStrategyProcess() {
		// Sets the inherited count to three, matching the three fact kinds that doValidate looks
		// for.
		requiredFactCount = 3;
	}

	@Override
	void doValidate() throws ValidationException {
		logger.info("Start ChooseFollowUpStrategyProcess.doValidate");

		// validate() supplies the incoming facts as an array, and the loop below sorts them by
		// name.
		JsonObject[] facts = this.validate();

		// A fact whose name matches none of the three is skipped without an error. A repeated name
		// overwrites the fact kept earlier, so the last one wins. Every field is type-checked
		// before the fact is kept.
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
				// Dates are checked against Joda DateTime, the same type that gson parses them
				// into in doProcess.
				this.checkField(fact, "date", DateTime.class);
				this.checkField(fact, "tmstamp", DateTime.class);

				promiseToPay = fact;
			} else if (this.checkFactName(fact, "FollowUp")) {
				this.checkField(fact, "id", Integer.TYPE);
				this.checkField(fact, "date", DateTime.class);

				followUp = fact;
			}
		}

		// The three presence checks run independently and only add to errors. A request missing
		// two facts therefore reports both messages instead of stopping at the first.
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

		if (followUp == null) {
			final String errorMessage = "Follow Up fact was not supplied\n";
			errors.add(errorMessage);
			logger.error(errorMessage);
		}

		logger.info("End ChooseFollowUpStrategyProcess.doValidate");
	}

	@Override
	String[] doProcess(KnowledgeBase kbase) throws ProcessingException {
		logger.info("Start ChooseFollowUpStrategyProcess.doProcess");

		// createFactObject hands back the FactType of each created fact through these references
		final AtomicReference<FactType> notificationType = new AtomicReference<FactType>();
		final AtomicReference<FactType> promiseToPayType = new AtomicReference<FactType>();
		final AtomicReference<FactType> followUpType = new AtomicReference<FactType>();
		final AtomicReference<FactType> followUpStrategyType = new AtomicReference<FactType>();

		// Each call fills its AtomicReference with the fact type that the set calls below use. The
		// objects start empty and are filled inside the try block.
		final Object notificationObj = this.createFactObject(kbase, "collections", "Notification", notificationType);
		final Object promiseToPayObj = this.createFactObject(kbase, "collections", "PromiseToPay", promiseToPayType);
		final Object followUpObj = this.createFactObject(kbase, "collections", "FollowUp", followUpType);
		// FollowUpStrategy is the fact returned as the result once the rules have fired
		final Object followUpStrategyObj = this.createFactObject(kbase, "collections", "FollowUpStrategy", followUpStrategyType);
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

			// The JSON keys are camelCase but the fact fields are spelt in lowercase, for example
			// arrearsPeriods goes to arrearsperiods and isAutoChallenger to isautochallenger. The
			// two spellings are paired one by one here.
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
			// Each date goes through gson into a DateTime and then through
			// Utils.convertDateTimeToDate twice, once for this log line and once for the
			// assignment below.
			logger.info("   - PromiseToPay.date = " + Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("date"), DateTime.class)));
			logger.info("   - PromiseToPay.tmstamp = " + Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("tmstamp"), DateTime.class)));

			promiseToPayType.get().set(promiseToPayObj, "id", promiseToPay.get("id").getAsInt());
			promiseToPayType.get().set(promiseToPayObj, "amount", promiseToPay.get("amount").getAsDouble());
			promiseToPayType.get().set(promiseToPayObj, "date", Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("date"), DateTime.class)));
			promiseToPayType.get().set(promiseToPayObj, "tmstamp",
			    Utils.convertDateTimeToDate(gson.fromJson(promiseToPay.get("tmstamp"), DateTime.class)));

			logger.info("   - FollowUp.id = " + followUp.get("id").getAsInt());
			logger.info("   - FollowUp.date = " + Utils.convertDateTimeToDate(gson.fromJson(followUp.get("date"), DateTime.class)));

			followUpType.get().set(followUpObj, "id", followUp.get("id").getAsInt());
			followUpType.get().set(followUpObj, "date", Utils.convertDateTimeToDate(gson.fromJson(followUp.get("date"), DateTime.class)));

			// Link the dependent facts to the FollowUpStrategy
			followUpStrategyType.get().set(followUpStrategyObj, "notification", notificationObj);
			// The input objects are stored by reference, so gson nests their current values under
			// notification, promisetopay and followup in the result.
			followUpStrategyType.get().set(followUpStrategyObj, "promisetopay", promiseToPayObj);
			followUpStrategyType.get().set(followUpStrategyObj, "followup", followUpObj);
		} catch (final Exception e) {
			final String errorMessage = "Failed in assigning fact properties";
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}

		// Only the FollowUpStrategy fact is submitted to the session and returned
		final Object[] resultsObjects = new Object[] { followUpStrategyObj };

		// The object is serialised after this call, so the returned JSON shows it as it stands
		// once submission has finished, including any values changed during it.
		this.submitToStatefulSession(kbase, resultsObjects);

		// The first fact is serialised as the JSON result
		final String[] value = new String[] { gson.toJson(resultsObjects[0]) };

		logger.info("End ChooseFollowUpStrategyProcess.doProcess");
		// The array holds a single element: the FollowUpStrategy object with its three linked
		// input facts.
		return value;
	}

}
