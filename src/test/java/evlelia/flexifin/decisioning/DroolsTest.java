/*
 * Runs Drools.ask end to end on hand-written JSON facts and checks the answer each supported
 * question gives, plus the errors for an unknown question and for invalid facts. Facts use single
 * quotes, and a new Drools is made for each call, so no state carries over between asks.
 */
package evlelia.flexifin.decisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evlelia.flexifin.decisioning.exception.DroolsException;
import evlelia.flexifin.decisioning.exception.ValidationException;

public class DroolsTest {

	/**
	 * Only the arrears periods and the challenger flag vary; the double is concatenated, so 2 is
	 * written as 2.0 and 1.5 as 1.5.
	 */
	static String notification(double arrearsPeriods, boolean challenger) {
		return "{'factName':'Notification','id':1,'amount':100,'outstanding':50,'cycle':1,'arrearsPeriods':"
				+ arrearsPeriods + ",'recency':1,'businessUser':'ann','isChallenger':" + challenger
				+ ",'isAutoChallenger':false,'strategyId':0}";
	}

	/**
	 * The date is in epoch milliseconds, the numeric form the date converters read and write.
	 */
	static String promise(double amount, long date) {
		return "{'factName':'PromiseToPay','id':7,'amount':" + amount + ",'date':" + date + ",'tmstamp':1000}";
	}

	static String client(boolean bankAccount, int age, int employedDays) {
		return "{'factName':'Client','hasBankAccount':" + bankAccount + ",'employedDays':" + employedDays
				+ ",'employerName':'Acme','age':" + age + ",'grossSalary':900,'dependants':0}";
	}

	static final String PRODUCT = "{'factName':'Product','disbursementAmount':1000,'loanCapitalAmount':1000,"
			+ "'totalRepaymentAmount':1200,'loanPeriod':6,'instalmentAmount':300}";

	static final String STATUS = "{'factName':'ApplicationStatus','approved':true,'reason':'sent'}";

	/**
	 * Parses only the first string of the answer array, which suits questions that return one
	 * object.
	 */
	static JsonObject ask(String question, String... facts) throws Exception {
		return JsonParser.parseString(new Drools().ask(question, facts)[0]).getAsJsonObject();
	}

	static int answer(String question, String field, String... facts) throws Exception {
		return ask(question, facts).get(field).getAsInt();
	}

	@Test
	public void chooseStrategyFollowsArrearsAndChallenger() throws Exception {
		// Arrears of 2 give strategy 2, 1 gives 1, 2 with a challenger gives 3, and 1.5 also gives
		// 2; with two notifications only the first answer is checked.
		assertEquals(2, answer("ChooseStrategy", "strategyid", notification(2, false), notification(1, false)));
		assertEquals(1, answer("ChooseStrategy", "strategyid", notification(1, false)));
		assertEquals(3, answer("ChooseStrategy", "strategyid", notification(2, true)));
		assertEquals(2, answer("ChooseStrategy", "strategyid", notification(1.5, false)));
	}

	@Test
	public void chooseCollectorSpreadsWorkflowsByPriority() throws Exception {
		// Workflow priorities are 5 and 1, and collector ratings are 4 and 3 at equal load; one
		// answer per workflow is expected, naming collector 10 and then collector 11.
		String[] result = new Drools().ask("ChooseCollector", new String[] {
				"{'factName':'Workflow','id':1,'notificationId':1,'collectCaseId':1,'priority':5}",
				"{'factName':'Workflow','id':2,'notificationId':2,'collectCaseId':2,'priority':1}",
				"{'factName':'Collector','id':10,'rating':4,'load':0}",
				"{'factName':'Collector','id':11,'rating':3,'load':0}" });
		assertEquals(2, result.length);
		assertEquals(10, JsonParser.parseString(result[0]).getAsJsonObject().get("collectorid").getAsInt());
		assertEquals(11, JsonParser.parseString(result[1]).getAsJsonObject().get("collectorid").getAsInt());
	}

	@Test
	public void chooseReminderWorkflowByPromisedAmount() throws Exception {
		// Promising 50 against 50 outstanding gives workflow 1, and promising 49 gives 2; arrears
		// of 1.5 come back unchanged in the nested notification.
		assertEquals(1, answer("ChooseReminderWorkflow", "workflowid", notification(1, false), promise(50, 0)));
		assertEquals(2, answer("ChooseReminderWorkflow", "workflowid", notification(1, false), promise(49, 0)));
		assertEquals(1.5, ask("ChooseReminderWorkflow", notification(1.5, false), promise(50, 0))
				.getAsJsonObject("notification").get("arrearsperiods").getAsDouble(), 0);
	}

	@Test
	public void determineFollowUpPeriodByArrears() throws Exception {
		// Arrears of 1 give three days, while 2 and 1.5 give one day; the second case lists the
		// promise first, so fact order must not change the answer.
		assertEquals(3, answer("DetermineFollowUpPeriod", "days", notification(1, false), promise(50, 0)));
		assertEquals(1, answer("DetermineFollowUpPeriod", "days", promise(50, 0), notification(2, false)));
		assertEquals(1, answer("DetermineFollowUpPeriod", "days", notification(1.5, false), promise(50, 0)));
	}

	@Test
	public void chooseFollowUpStrategyByPromisedDate() throws Exception {
		String followUp = "{'factName':'FollowUp','id':9,'date':1710000000000}";
		// A promise dated before the follow-up date gives strategy 2 and echoes the notification
		// and the promise; a promise dated after it gives strategy 1.
		JsonObject broken = ask("ChooseFollowUpStrategy", notification(1.5, false), promise(50, 1700000000000L), followUp);
		assertEquals(2, broken.get("strategyid").getAsInt());
		assertEquals(1.5, broken.getAsJsonObject("notification").get("arrearsperiods").getAsDouble(), 0);
		assertEquals(1700000000000L, broken.getAsJsonObject("promisetopay").get("date").getAsLong());
		assertEquals(1, answer("ChooseFollowUpStrategy", "strategyid", notification(1, false),
				promise(50, 1720000000000L), followUp));
	}

	@Test
	public void checkLoanApplicationDeclinesAndPasses() throws Exception {
		// Four inputs sit just past a limit: no bank account, age 17, 89 days employed and an
		// instalment of 301 instead of 300. The status should become not approved, with four notes
		// that repeat its reason.
		String[] declined = new Drools().ask("CheckLoanApplication",
				new String[] { client(false, 17, 89), PRODUCT.replace("300", "301"), STATUS });
		assertEquals(2, declined.length);
		JsonObject status = JsonParser.parseString(declined[0]).getAsJsonObject();
		assertEquals(false, status.get("approved").getAsBoolean());
		assertEquals(4, JsonParser.parseString(declined[1]).getAsJsonObject().getAsJsonArray("notes").size());
		assertTrue(declined[1].contains(status.get("reason").getAsString()));

		// Age 18, 90 days, a bank account and the 300 instalment all pass, so the status comes
		// back exactly as sent and the notes list is empty.
		String[] passed = new Drools().ask("CheckLoanApplication", new String[] { client(true, 18, 90), PRODUCT, STATUS });
		assertEquals("{\"approved\":true,\"reason\":\"sent\"}", passed[0]);
		assertEquals("{\"notes\":[]}", passed[1]);
	}

	@Test(expected = DroolsException.class)
	public void unsupportedQuestionIsRefused() throws Exception {
		new Drools().ask("ChooseNothing", new String[] { notification(1, false) });
	}

	/**
	 * Passes only if ask throws a ValidationException whose text contains the problem; any other
	 * exception escapes and fails the test.
	 */
	static void assertInvalid(String problem, String question, String... facts) throws Exception {
		try {
			new Drools().ask(question, facts);
			fail("no ValidationException for " + problem);
		} catch (ValidationException e) {
			assertTrue(e.toString(), e.toString().contains(problem));
		}
	}

	@Test
	public void invalidFactsAreRefused() throws Exception {
		// Covers a missing member field, too few facts for the question, a missing Client fact and
		// a fact of the wrong type.
		assertInvalid("member field = outstanding", "ChooseStrategy", notification(1, false).replace("outstanding", "x"));
		assertInvalid("Expected = 2, supplied = 1", "DetermineFollowUpPeriod", notification(1, false));
		assertInvalid("Client facts were not supplied", "CheckLoanApplication", PRODUCT, STATUS, STATUS);
		assertInvalid("Not all supplied facts were Notification facts", "ChooseStrategy", promise(50, 0));
	}
}
