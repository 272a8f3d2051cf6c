/*
 * Holds the buffer reference and byte count as given, copying nothing and never checking size
 * against the buffer.
 */
package gov.va.med.imaging.exchange.storage;

import java.nio.ByteBuffer;

/**
 * An object held in the first size bytes of a ByteBuffer's array.
 */
public class ByteBufferBackedObject
{
	private final ByteBuffer buffer;
	private final int size;

	public ByteBufferBackedObject(ByteBuffer buffer, int size)
	{
		this.buffer = buffer;
		this.size = size;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}
}
