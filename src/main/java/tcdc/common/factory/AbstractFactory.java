package tcdc.common.factory;

/**
 * Base class for all factories. Position of this decision was that it doesn't
 * make sense to create a 'Factory' class with the intent of abstracting
 * factories (thats what this class does, its abstract). The following base
 * contains default functionality for all factories to fufill. The
 * FactoryFactory ensures that only on factory is ever instantiated of an given
 * type.
 * 
 * 
 */
public abstract class AbstractFactory implements AbstractFactoryInitializer {

	/**
	 * Constructor.
	 * 
	 * @throws FactoryException
	 *             problem during instantiation.
	 */
	public AbstractFactory() throws FactoryException {
	}

	/**
	 * By default, this implementation does nothing.
	 * 
	 * @see tcdc.common.factory.AbstractFactoryInitializer#initialize()
	 */
	public void initialize() throws FactoryException {
	}

	/**
	 * Clears the FactoryFactory, this factory is no more.
	 * 
	 * @throws FactoryException
	 *             problem clearing factory.
	 */
	public void uninitialize() throws FactoryException {
		// A static call, so its effect is not tied to this instance; any subclass calling
		// uninitialize triggers the same clear.
		FactoryFactory.clear();
	}
}
