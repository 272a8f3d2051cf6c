/*
 * Immutable pair of a requested image format and quality, used as the element of request lists.
 * equals compares both enums by identity and hashCode hashes the same two fields, so equal pairs
 * match in lists and hash sets; null fields are allowed and equal only null.
 */
package gov.va.med.imaging.exchange.business;

import gov.va.med.imaging.exchange.enums.ImageFormat;
import gov.va.med.imaging.exchange.enums.ImageQuality;

import java.util.Objects;

/**
 * A requested image format at a requested quality.
 */
public class ImageFormatQuality
{
	private final ImageFormat imageFormat;
	private final ImageQuality imageQuality;

	public ImageFormatQuality(ImageFormat imageFormat, ImageQuality imageQuality)
	{
		this.imageFormat = imageFormat;
		this.imageQuality = imageQuality;
	}

	public ImageFormat getImageFormat()
	{
		return imageFormat;
	}

	public ImageQuality getImageQuality()
	{
		return imageQuality;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ImageFormatQuality))
			return false;
		ImageFormatQuality other = (ImageFormatQuality)obj;
		return imageFormat == other.imageFormat && imageQuality == other.imageQuality;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(imageFormat, imageQuality);
	}
}
