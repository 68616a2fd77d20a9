/*
 * Base factory bound to one device at construction. instantiate(String) turns the absolute path
 * into a URI through URIFactory and passes it to the URI overload; a failure in either step
 * becomes a FactoryException naming the path.
 */
package tcdc.common.beans.device;

import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FileOrDirectoryFactory;
import tcdc.common.factory.URIFactory;

public abstract class DefaultFileOrDirectoryFactory implements FileOrDirectoryFactory {
	private Device device;

	public DefaultFileOrDirectoryFactory(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public FileOrDirectory instantiate( final String absolutePath ) throws FactoryException {
		try {
			return instantiate( URIFactory.getFactory().constructURIForPath(absolutePath) );
		} catch (Exception e) {
			throw new FactoryException("Unable to instantiate " + absolutePath, e);
		}
	}
}
