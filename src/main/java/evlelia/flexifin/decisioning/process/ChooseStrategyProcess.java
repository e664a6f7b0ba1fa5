/*
 * Validates a list of Notification JSON facts and turns each one into its own Drools Notification
 * fact object from the "collections" package. doValidate keeps the whole array in a field and
 * checks every member's name and fields. It stops at the first fact that is not a Notification.
 * doProcess reads that array, so it relies on doValidate having run. It builds one object per fact
 * and submits them all to a stateful session. Only the first object comes back, serialised as
 * JSON.
 */
package evlelia.flexifin.decisioning.process;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;

import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public class ChooseStrategyProcess extends Process {

	/**
	 * Set by doValidate to the full array from validate(), in input order, which doProcess follows
	 * when building and indexing objects.
	 */
	JsonObject[] notificationList = null;

	public ChooseStrategyProcess() {
		// Sets a minimum count rather than an exact one, since any number of notifications from
		// one upward is accepted.
		minimumFactCount = 1;
	}

	@Override
	void doValidate() throws ValidationException {
		logger.info("Start ChooseStrategyProcess.doValidate");

		notificationList = this.validate();

		for (final JsonObject fact : notificationList) {
			// One wrong name ends validation at once with a single message. Later facts are left
			// unchecked and the closing log line is skipped.
			if (!this.checkFactName(fact, "Notification")) {
				final String errorMessage = "Not all supplied facts were Notification facts\n";
				errors.add(errorMessage);
				logger.error(errorMessage);
				return;
			}

			this.checkField(fact, "id", Integer.TYPE);
			this.checkField(fact, "amount", Double.TYPE);
			this.checkField(fact, "outstanding", Double.TYPE);
			this.checkField(fact, "cycle", Integer.TYPE);
			this.checkField(fact, "arrearsPeriods", Double.TYPE);
			this.checkField(fact, "recency", Integer.TYPE);
			this.checkField(fact, "businessUser", String.class);
			this.checkField(fact, "isChallenger", Boolean.TYPE);
			this.checkField(fact, "isAutoChallenger", Boolean.TYPE);
			// strategyId is the one field checked here beyond the nine that the other processes
			// check on a Notification.
			this.checkField(fact, "strategyId", Integer.TYPE);
		}

		logger.info("End ChooseStrategyProcess.doValidate");
	}

	@Override
	String[] doProcess(KnowledgeBase kbase) throws ProcessingException {
		logger.info("Start ChooseStrategyProcess.doProcess");

		// createFactObject hands back the FactType of each created fact through these references
		final AtomicReference<FactType> notificationType = new AtomicReference<FactType>();
		final AtomicReference<FactType> strategyType = new AtomicReference<FactType>();

		// The first object is created before the loop and used for index 0. This keeps the object
		// count equal to the fact count.
		Object notificationObj = this.createFactObject(kbase, "collections", "Notification", notificationType);

		// Sized from the validated list, so each input fact has exactly one slot.
		final Object[] notifications = new Object[notificationList.length];

		int i = 0;

		try {
			for (JsonObject fact : notificationList) {
				// Each notification needs its own fact object
				if (i > 0) {
					notificationObj = this.createFactObject(kbase, "collections", "Notification", notificationType);
				}

				logger.info("   - Notification.id = " + fact.get("id").getAsInt());
				logger.info("   - Notification.amount = " + fact.get("amount").getAsDouble());
				logger.info("   - Notification.outstanding = " + fact.get("outstanding").getAsDouble());
				logger.info("   - Notification.cycle = " + fact.get("cycle").getAsInt());
				logger.info("   - Notification.arrearsPeriods = " + fact.get("arrearsPeriods").getAsDouble());
				logger.info("   - Notification.recency = " + fact.get("recency").getAsInt());
				logger.info("   - Notification.businessUser = " + fact.get("businessUser").getAsString());
				logger.info("   - Notification.isChallenger = " + fact.get("isChallenger").getAsBoolean());
				logger.info("   - Notification.isAutoChallenger = " + fact.get("isAutoChallenger").getAsBoolean());
				logger.info("   - Notification.strategyid = " + fact.get("strategyId").getAsInt());

				notificationType.get().set(notificationObj, "id", fact.get("id").getAsInt());
				notificationType.get().set(notificationObj, "amount", fact.get("amount").getAsDouble());
				notificationType.get().set(notificationObj, "outstanding", fact.get("outstanding").getAsDouble());
				notificationType.get().set(notificationObj, "cycle", fact.get("cycle").getAsInt());
				notificationType.get().set(notificationObj, "arrearsperiods", fact.get("arrearsPeriods").getAsDouble());
				notificationType.get().set(notificationObj, "recency", fact.get("recency").getAsInt());
				notificationType.get().set(notificationObj, "businessuser", fact.get("businessUser").getAsString());
				notificationType.get().set(notificationObj, "ischallenger", fact.get("isChallenger").getAsBoolean());
				notificationType.get().set(notificationObj, "isautochallenger", fact.get("isAutoChallenger").getAsBoolean());

				// The index moves only after every set has succeeded. For three facts, slots 0, 1
				// and 2 receive the objects built from the first, second and third fact.
				notifications[i++] = notificationObj;
			}
		} catch (final Exception e) {
			final String errorMessage = "Failed in assigning fact properties";
			logger.error(errorMessage, e);
			throw new ProcessingException(errorMessage, e);
		}

		// All notification facts are submitted to the session
		this.submitToStatefulSession(kbase, notifications);

		// The first notification is serialised as the JSON result
		final String[] value = new String[] { gson.toJson(notifications[0]) };

		logger.info("End ChooseStrategyProcess.doProcess");
		// Holds one JSON string even when several notifications were submitted. With three input
		// facts, it is the object built from the first, read after submission.
		return value;
	}

}
