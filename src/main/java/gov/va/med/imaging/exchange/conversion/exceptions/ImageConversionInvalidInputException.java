/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package gov.va.med.imaging.exchange.conversion.exceptions;

public class ImageConversionInvalidInputException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImageConversionInvalidInputException(String message)
	{
		super(message);
	}
}
