/*
 * Checked exception thrown when the rules engine cannot be loaded or a question is unsupported. It
 * keeps its own message and optional cause, and toString renders both.
 */
package evlelia.flexifin.decisioning.exception;

import java.util.Arrays;

public class DroolsException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private String message = null;
	private Exception innerException = null;
	
	public DroolsException(String message)
	{
		this.message = message;
	}
	
	public DroolsException(String message, Exception e)
	{
		this.message = message;
		this.innerException = e;
	}
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		
		// The message is kept only in this class's field and is not passed to Exception, so
		// toString is the way to read it.
		s.append(this.message);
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
