package tcdc.common.collapse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used to 'reduce' or 'collapse' a collection of objects into
 * a new collection with objects removed.  This is preformed by looking for
 * items in a collection that contain similar or equal items.  This is 
 * usefull when trying to trim collections of potentially large objects where
 * those devices contain similar or equal portions of their data that can 
 * be thought of as redundent.
 * 
 */
public class Collapser {

	/**
	 * Private constructor, used internally by this factory
	 * method.
	 * 
	 * @param listener
	 *            The callback used to customize the intersection obtainment
	 *            step of the collapse.
	 */
	private Collapser(CollapserListener listener) {
		// The listener is shared by every collapse call made on this instance.
		this.listener = listener;
	}

	/**
	 * Factory method for creating a new collapser object.
	 * 
	 * @param listener
	 *            The callback implementor which handles custom behaviour
	 *            required by the collapse algorithm.
	 * @return A new Collapser object instance.
	 */
	public static Collapser getInstance(CollapserListener listener) {
		return new Collapser(listener);
	}

	/**
	 * Attempts to collapse the supplied collection. Each item is compared with
	 * the item that follows it; when the sets created for the two items share
	 * elements, the listener combines them into a single item, otherwise the
	 * current item is added to the resulting collection and the following item
	 * takes its place.
	 * 
	 * @param items The collection of objects which will be used to perform the
	 *            collapse
	 * @return A new collection of the same type as <tt>items</tt>, holding the
	 *         collapsed items.
	 * @throws CollapserException
	 *             A problem occurred during the collapse operation.
	 * @throws NullPointerException
	 *             If <tt>items</tt> is <tt>null</tt>
	 */
	public Collection collapse(Collection items) throws CollapserException {
		Collection newCollection = null;

		try {
			// The result is created reflectively, so the class of items needs an accessible
			// no-argument constructor, or a CollapserException is thrown. A null items fails here
			// with NullPointerException.
			newCollection = (Collection) items.getClass().newInstance();
		} catch (Exception ex) {
			throw new CollapserException(
					"Unable to perform collapse, could not instantiate a new collection of type: "
							+ items.getClass().getName() + " because: "
							+ ex.getMessage());
		}

		Object temporaryItem = null;
		Set temporaryItemSet = null;
		Iterator iter = items.iterator();
		// An empty input returns the empty new collection without calling the listener.
		if (!iter.hasNext()) {
			return newCollection;
		}
		temporaryItem = iter.next();
		// Only neighbours are compared, so input order decides what merges. For A, B, C where only
		// A and B share elements, they become one item, and that item is then compared with C.
		while (iter.hasNext()) {
			// Rebuilt on every pass because temporaryItem may now be the item the listener
			// returned.
			temporaryItemSet = listener.createSetFor(temporaryItem);
			Object secondItem = iter.next();
			Set secondItemSet = listener.createSetFor(secondItem);

			Set intersection = createIntersection(temporaryItemSet, secondItemSet);
			if (intersection.isEmpty()) {
				// the pair has nothing in common, so the temporary item
				// is added to the final collection
				newCollection.add(temporaryItem);
				// the temp item is now the new winner
				temporaryItem = secondItem;
				continue;
			}
			temporaryItem = listener.collapse(temporaryItem, secondItem,
					temporaryItemSet, secondItemSet, intersection);
		}
		// The last running item is always added, so a non-empty input gives at least one output
		// item.
		newCollection.add(temporaryItem);
		return newCollection;
	}

	private Set createIntersection(Set first, Set second) {

		// A TreeSet, so shared elements must be mutually comparable and come back in natural
		// order.
		Set newSet = new TreeSet();

		Iterator firstIter = first.iterator();
		while (firstIter.hasNext()) {
			Object element = firstIter.next();
			if (second.contains(element)) {
				newSet.add(element);
			}
		}

		return newSet;
	}

	private CollapserListener listener;
}
