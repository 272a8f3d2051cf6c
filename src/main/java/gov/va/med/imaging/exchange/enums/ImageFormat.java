/*
 * Image formats with MIME types; because the DICOM constants share one MIME type, grouping by MIME
 * cannot separate them, so isDICOMFormat tests for them by identity and returns false for null and
 * ANYTHING.
 */
package gov.va.med.imaging.exchange.enums;

/**
 * Formats an image may be requested or streamed in, each with its MIME type.
 * The four DICOM formats share one MIME type.
 */
public enum ImageFormat
{
	JPEG("image/jpeg"),
	DICOM("application/dicom"),
	DICOMJPEG("application/dicom"),
	DICOMJPEG2000("application/dicom"),
	DICOMPDF("application/dicom"),
	ANYTHING("*/*");

	private final String mime;

	private ImageFormat(String mime)
	{
		this.mime = mime;
	}

	public String getMime()
	{
		return mime;
	}

	public static boolean isDICOMFormat(ImageFormat format)
	{
		return format == DICOM || format == DICOMJPEG || format == DICOMJPEG2000 || format == DICOMPDF;
	}
}
