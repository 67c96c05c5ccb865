package ssw.mj.ide;

/**
 * A checked exception that can be thrown by the virtual machine.
 */
public class VMException
	extends Exception {
	
	/**
	 * The message is passed unchanged and is returned by getMessage().
	 */
	public VMException(final String message) {
		super(message);
	}
	
}
