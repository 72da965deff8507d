/*
 * Wraps another throwable and forwards the message, stack trace, printing and toString to it, so
 * logs show the wrapped throwable as if it were this one. getCause returns null, so no cause chain
 * follows this exception.
 */
package com.torletro.uma.internal;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class AlwaysLoggedException extends RuntimeException
{
	private final Throwable mCause;

	public AlwaysLoggedException(Throwable cause)
	{
		// cause must be non-null, because every forwarding method dereferences it.
		mCause = cause;
	}

	@Override
	public String getMessage()
	{
		return mCause.getMessage();
	}

	@Override
	public String getLocalizedMessage()
	{
		return mCause.getLocalizedMessage();
	}

	@Override
	public StackTraceElement[] getStackTrace()
	{
		return mCause.getStackTrace();
	}

	@Override
	public void printStackTrace()
	{
		mCause.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s)
	{
		mCause.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s)
	{
		mCause.printStackTrace(s);
	}

	@Override
	public String toString()
	{
		return mCause.toString();
	}

	@Override
	public Throwable getCause()
	{
		// The wrapped throwable already stands in for this exception, so it is not reported again
		// as the cause.
		return null;
	}
}
