package tcdc.common.factory;

/**
 * <p/>
 * Occurs when a descriptor could not be stored by the Factory
 *
 */
public class DescriptorPersistenceException extends DescriptorEditingException {

	/**
	 * Fixed so that serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a DescriptorPersistenceException
	 * 
	 * @param msg
	 *            The message
	 */
	public DescriptorPersistenceException(String msg) {
		super(msg);
	}

}
