package ssw.mj.ide;

import java.io.InputStream;

/**
 * Listener that supplies input to the virtual machine. The handler method
 * {@linkplain #request() request} will be invoked, a
 * {@linkplain java.io.InputStream InputStream} must be returned.
 */
public interface VMInputListener {
	
	/**
	 * The handler method.
	 * 
	 * @return the streams handle or <code>null</code>, if
	 * the stream is not available (yet)
	 * @see java.io.InputStream
	 */
	public InputStream request();

}
