package evlelia.flexifin.decisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the notes that the underwriting rules write while they check a loan application.
 */
public class Notes {

	private List<String> notes = new ArrayList<String>();

	public List<String> getNotes() {
		return notes;
	}
}
