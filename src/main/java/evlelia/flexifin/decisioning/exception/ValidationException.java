/*
 * Checked exception that carries a list of validation messages plus an optional cause. toString
 * joins every message with no separator, then appends the cause's message and stack trace.
 */
package evlelia.flexifin.decisioning.exception;

import java.util.ArrayList;
import java.util.Arrays;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<String> errors = new ArrayList<String>();
	private Exception innerException = null;
	
	public ValidationException(ArrayList<String> errors)
	{
		// The entries are copied into this exception's own list, so later changes to the caller's
		// list do not alter it.
		this.errors.addAll(errors);
	}
	
	public ValidationException(String error)
	{
		this.errors.add(error);
	}
	
	public ValidationException(String error, Exception e)
	{
		this.errors.add(error);
		this.innerException = e;
	}
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		
		for(String error : this.errors)
		{
			// No separator is added, so each message needs its own line break, as the process
			// classes give theirs a trailing newline.
			s.append(error);
		}
		if (this.innerException != null)
		{
			s.append("\n");
			s.append(this.innerException.getMessage());
			s.append(Arrays.toString(this.innerException.getStackTrace()));
			s.append("\n");
		}
		
		return s.toString();
	}
}
