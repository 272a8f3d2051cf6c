/*
 * Checked exception that carries only a message and no cause.
 */
package gov.va.med.imaging.exchange.conversion.exceptions;

public class ImageConversionIOException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImageConversionIOException(String message)
	{
		super(message);
	}
}
