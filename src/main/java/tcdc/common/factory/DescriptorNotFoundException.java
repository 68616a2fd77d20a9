package tcdc.common.factory;

/**
 * <p/>
 * Occurs when a particular descriptor was not found
 *
 */
public class DescriptorNotFoundException extends DescriptorEditingException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a DescriptorNotFoundException
	 */
	public DescriptorNotFoundException(String msg) {
		// Thrown by name and mount point lookups and by removeUserDescriptor.
		super(msg);

	}

}
