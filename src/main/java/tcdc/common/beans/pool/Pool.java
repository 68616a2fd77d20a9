package tcdc.common.beans.pool;

/**
 * A pool of reusable objects.
 */
public interface Pool {

	/**
	 * Get an object from the pool. Will throw an exception if there is no object available to return.
	 * @return A usable object from the pool.
	 * @throws PoolEmptyException Thrown if there is no object available.
	 * @throws AlreadyInPoolException Thrown if the object is already in the pool.
	 */
	Poolable getObjectFromPool() throws PoolEmptyException, AlreadyInPoolException;

	/**
	 * Return the object back into the pool (ie dislocate from the pool).
	 * @param object The object to be returned to the pool.
	 * @throws NotInPoolException Thrown if the object was not taken from the pool.
	 */
	void returnObjectToPool(Poolable object) throws NotInPoolException;

	/**
	 * The number of objects in use for the pool.
	 * @return The number of objects in use for this pool.
	 */
	int getObjectsInUse();

	/**
	 * Get the number of objects able to be created by the pool.
	 * @return The number of objects that this pool can create.
	 */
	int getSizeOfPool();

	/**
	 * How many objects remain free in the pool. Should equal size - inuse.
	 * @return The number of objects free to be used from the pool.
	 */
	int getObjectsFree();

	/**
	 * Get the parent pool of thie pool.
	 * @return The parent pool of this pool.
	 */
	Pool getParent();

	/**
	 * Set the parent pool of this pool.
	 * @param parent The parent pool of this pool.
	 */
	void setParent(Pool parent);
}
