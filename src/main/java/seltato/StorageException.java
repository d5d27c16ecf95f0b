package seltato;

/**
 * Exception thrown from a document storage if an error occurs during an operation with the storage.
 */
public class StorageException extends AuthRuntimeException {

	/**
	 * The fixed serial version keeps serialized instances compatible while the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = -2041722600725910527L;

	/**
	 * @see AuthRuntimeException#AuthRuntimeException(String)
	 * @param message error message.
	 */
	public StorageException(String message) {
		super(message);
	}

	/**
	 * @see AuthRuntimeException#AuthRuntimeException(String, Throwable)
	 * @param message error message.
	 * @param e cause for creating the runtime exception.
	 */
	public StorageException(String message, Throwable e) {
		super(message, e);
	}

}
