/*
 * Standard mountable descriptor marked as removable, equal only to other removable descriptors.
 */
package tcdc.common.beans.descriptor;

public class RemovableDeviceDescriptorImpl extends StandardDeviceDescriptor implements RemovableDeviceDescriptor
{
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object)
	{
		if (object == null)
			return false;

		// A plain standard descriptor with identical fields is therefore not equal to this one.
		if (!(object instanceof RemovableDeviceDescriptor))
			return false;

		RemovableDeviceDescriptor other = (RemovableDeviceDescriptor) object;
		return super.equals(other);
	}
}
