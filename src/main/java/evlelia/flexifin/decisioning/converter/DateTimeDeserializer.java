package evlelia.flexifin.decisioning.converter;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

/**
 * Reads a date given as a JSON number of epoch milliseconds.
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

	public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return new DateTime(json.getAsLong());
	}
}
