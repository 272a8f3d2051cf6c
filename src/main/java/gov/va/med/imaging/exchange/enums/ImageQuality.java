/*
 * Declared from lowest to highest canonical value (20, 70, 90, 100), so comparing ordinals and
 * comparing canonical values agree.
 */
package gov.va.med.imaging.exchange.enums;

/**
 * Qualities an image may be requested at; the canonical value is a JPEG quality (1-100).
 */
public enum ImageQuality
{
	THUMBNAIL(20),
	REFERENCE(70),
	DIAGNOSTIC(90),
	DIAGNOSTICUNCOMPRESSED(100);

	private final int canonical;

	private ImageQuality(int canonical)
	{
		this.canonical = canonical;
	}

	public int getCanonical()
	{
		return canonical;
	}
}
