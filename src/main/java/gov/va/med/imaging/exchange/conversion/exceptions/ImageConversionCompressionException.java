/*
 * Checked exception with a message and an optional cause; the tests expect dicom2Jpg to throw it
 * for THUMBNAIL and for missing pixel data.
 */
package gov.va.med.imaging.exchange.conversion.exceptions;

public class ImageConversionCompressionException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImageConversionCompressionException(String message)
	{
		super(message);
	}

	public ImageConversionCompressionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
