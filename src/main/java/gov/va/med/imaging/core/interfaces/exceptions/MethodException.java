/*
 * Checked exception that carries only a message and has no constructor for a cause.
 */
package gov.va.med.imaging.core.interfaces.exceptions;

public class MethodException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public MethodException(String message)
	{
		super(message);
	}
}
