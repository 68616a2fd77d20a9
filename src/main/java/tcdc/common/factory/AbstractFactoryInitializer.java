package tcdc.common.factory;

/**
 * AbstractFactory implements this with an empty initialize, so subclasses override it to do setup.
 */
public interface AbstractFactoryInitializer {
	
	/**
	 * Performed by the factory initializer to set the factory, as in
	 * AbstractFactory as the default (global) factory for the current
	 * applications instance. 
	 * 
	 * @throws FactoryException
	 *            problem attempting to setup the factory, this means the default 
	 *            factory was not initialized.
	 */
	public void initialize() throws FactoryException;

}
