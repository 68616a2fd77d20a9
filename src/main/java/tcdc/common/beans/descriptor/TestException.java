/*
 * Exception for failed descriptor checks; collateMessages walks it and its cause chain, joining
 * every non-null message in order.
 */
package tcdc.common.beans.descriptor;

import tcdc.common.exception.CommonException;

public class TestException extends CommonException
{
	private static final long serialVersionUID = 1L;

	public TestException()
	{
		super();
	}

	public TestException(String msg)
	{
		super(msg);
	}

	public TestException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public String collateMessages()
	{
		StringBuffer text = new StringBuffer();
		collate(text, this);
		return text.toString();
	}

	private void collate(StringBuffer text, Throwable exception)
	{
		if (exception.getMessage() != null)
		{
			// Every message after the first starts with a carriage return and dash.
			if (text.length() > 0)
				text.append("\r - ");
			text.append(exception.getMessage());
		}
		// Recursion follows causes outermost first and stops when no cause remains.
		if (exception.getCause() != null && exception.getCause() != exception)
		{
			collate(text, exception.getCause());
		}
	}
}
