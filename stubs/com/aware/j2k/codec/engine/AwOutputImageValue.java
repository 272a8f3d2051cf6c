// Stand-in for the proprietary codec's output holder (the real codec is a native library that no registry serves).
package com.aware.j2k.codec.engine;

public class AwOutputImageValue
{
	private final byte[] image;

	public AwOutputImageValue(byte[] image)
	{
		this.image = image;
	}

	public byte[] getImage()
	{
		return image;
	}

	public int getImageLength()
	{
		return image.length;
	}
}
