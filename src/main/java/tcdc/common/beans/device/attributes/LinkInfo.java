package tcdc.common.beans.device.attributes;

import java.io.Serializable;

/**
 * Information detailing a directory objects link condition. It is a sub-object
 * of the Attributes, as it is a soup of info that is not directly related to
 * the other attribute info.
 */
public interface LinkInfo extends Serializable
{
	/**
	 * Is the directory object a link?
	 * 
	 * @return true or false
	 */
	public boolean isLink();

	/**
	 * What path does it provide the indirection to?
	 * 
	 * @return the String representation of the destination
	 */
	public String linkDestination();
}
