/*
 * Removable descriptor that counts only floppy descriptors as equal, inheriting the field
 * comparison from its parent.
 */
package tcdc.common.beans.descriptor;

public class FloppyDeviceDescriptorImpl extends RemovableDeviceDescriptorImpl implements FloppyDeviceDescriptor
{
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other)
	{
		if (other == null)
			return false;
		// Rejects non-floppy descriptors before the inherited field comparison runs.
		if (!(other instanceof FloppyDeviceDescriptor))
			return false;

		return super.equals(other);
	}

}
