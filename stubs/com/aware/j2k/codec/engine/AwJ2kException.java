// Stand-in for the proprietary codec's exception (the real codec is a native library that no registry serves).
package com.aware.j2k.codec.engine;

public class AwJ2kException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public AwJ2kException(String message)
	{
		super(message);
	}
}
