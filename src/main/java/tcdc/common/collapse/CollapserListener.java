package tcdc.common.collapse;

import java.util.Set;

/**
 * 
 * Callback interface which is used to perform custom behaviour when executing a
 * collapse operation for a collection of items.
 * 
 */
public interface CollapserListener {

	/**
	 * Creates a set of elements pertaining to the supplies object instance. This allows
	 * the client implementation to apply and type specific logic in the creation of
	 * the new set invoking the equality of its elements.
	 * @param item The instance of an object to create a Set for.
	 * @return The instance of a set for <tt>item</tt>.
	 */
	public Set createSetFor(Object item);
	
	/**
	 * Combines two items whose sets share elements into a single item.
	 * @param temporaryItem The current item.
	 * @param secondItem The item following the current item.
	 * @param temporaryItemSet The set created for <tt>temporaryItem</tt>.
	 * @param secondItemSet The set created for <tt>secondItem</tt>.
	 * @param intersection The intersection of both sets.
	 * @return The combined item.
	 */
	public Object collapse(Object temporaryItem, Object secondItem,
			Set temporaryItemSet, Set secondItemSet, Set intersection);
}
