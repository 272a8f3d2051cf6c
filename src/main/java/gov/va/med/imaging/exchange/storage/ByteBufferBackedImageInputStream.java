/*
 * Absolute gets leave the buffer's position and limit untouched, so toBufferedObject can hand out
 * the same buffer and size however far the stream was read. The index is never reset, so the
 * stream is read only once.
 */
package gov.va.med.imaging.exchange.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An image stream over the first size bytes of a ByteBuffer, read from index 0
 * whatever the buffer's position.
 */
public class ByteBufferBackedImageInputStream
	extends InputStream
{
	private final ByteBuffer buffer;
	private final int size;
	private int index = 0;

	public ByteBufferBackedImageInputStream(ByteBuffer buffer, int size)
	{
		this.buffer = buffer;
		this.size = size;
	}

	@Override
	public int read() throws IOException
	{
		// Masking turns a signed byte such as -1 into 255, keeping -1 free for end of stream; a
		// size past the buffer's limit makes this throw IndexOutOfBoundsException.
		return (index < size) ? (buffer.get(index++) & 0xff) : -1;
	}

	public ByteBufferBackedObject toBufferedObject() throws IOException
	{
		return new ByteBufferBackedObject(buffer, size);
	}
}
