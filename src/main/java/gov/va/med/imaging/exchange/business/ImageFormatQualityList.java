/*
 * Ordered list of format/quality requests; the inherited ArrayList methods add duplicates freely,
 * while addUniqueMime keeps at most one pair per MIME type.
 */
package gov.va.med.imaging.exchange.business;

import java.util.ArrayList;

/**
 * An ordered list of requested format/quality pairs.
 */
public class ImageFormatQualityList
	extends ArrayList<ImageFormatQuality>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the pair unless a pair whose format has the same MIME type (ignoring case) is already here.
	 */
	public boolean addUniqueMime(ImageFormatQuality imageFormatQuality)
	{
		// DICOMJPEG is refused once DICOM is listed, since they share application/dicom; a pair
		// with a null format throws NullPointerException here.
		String mime = imageFormatQuality.getImageFormat().getMime();
		for (ImageFormatQuality listed : this) {
			if (listed.getImageFormat().getMime().equalsIgnoreCase(mime))
				return false;
		}
		return add(imageFormatQuality);
	}
}
