/*
 * Small helpers for converting Joda dates and for looking up the class that the rules declare for
 * PromiseToPay facts in the collections package.
 */
package evlelia.flexifin.decisioning;

import java.lang.reflect.Type;
import java.util.Date;

import org.drools.KnowledgeBase;
import org.drools.definition.type.FactType;
import org.joda.time.DateTime;

import evlelia.flexifin.decisioning.exception.DroolsException;

public class Utils {

	public static Date convertDateTimeToDate(DateTime dt) {
		// A null locale makes Joda use the default locale when building the Calendar.
		return dt.toCalendar(null).getTime();
	}

	public Type getPromiseToPayType() throws DroolsException {
		KnowledgeBase kbase = Knowledge.getKnowledgeBase();
		FactType type = kbase.getFactType("collections", "PromiseToPay");
		return type.getFactClass();
	}

}
