/*
 * Implements the bean utilities with JavaBeans introspection and reflection. copyFields takes
 * every property descriptor of a given class and hands each one to copySingleProperty, which
 * catches per-property failures so that one bad property does not stop the copy.
 * getPropertyFromObject and setPropertyOnObject find a property by its exact name. On the setter
 * path, coerceType converts String values to the setter's numeric parameter type.
 * dumpDifferenceBetweenObjects only writes log output.
 */
package tcdc.common.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ClonerImpl implements Cloner{
	private static final Logger log = Logger.getLogger(ClonerImpl.class);
	
	
	/**
	 * Writes the whole object graph to a byte array and reads it back, so every reachable object
	 * must be Serializable or writeObject throws NotSerializableException, an IOException. A
	 * ClassNotFoundException on read is logged and yields null.
	 */
	public Object deepClone(Serializable object) throws IOException {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(byteArray);
		output.writeObject(object);
		
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(byteArray.toByteArray()));
		try {
			return input.readObject();
		} catch (ClassNotFoundException e) {
			log.error("Unexpected error - did not expect to find that some classes could not be found",e);
			return null;
		}
	}

	
	/**
	 * Properties come from clazz, not from source or target, so both objects need those accessors.
	 * The read-only 'class' property that Introspector reports has no setter and is skipped.
	 */
	public void copyFields(Object source, Object target, Class clazz) throws IntrospectionException {
		BeanInfo info = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] properties = info.getPropertyDescriptors();
		for (int i = 0; i < properties.length; i++) {
			PropertyDescriptor descriptor = properties[i];
			
			copySingleProperty(source, target, descriptor);
		}
		
		
	}
	/**
	 * Returns normally whether or not the value was copied. Missing accessors and any reflective
	 * failure, such as source and target of unrelated types, are logged at debug level only.
	 */
	public void copySingleProperty(Object source, Object target, PropertyDescriptor descriptor) {
		Method readMethod = descriptor.getReadMethod();
		Method writeMethod = descriptor.getWriteMethod();
	
		try {
			if (writeMethod == null) {
				log.debug("Property " + descriptor.getName() + " skipped because there is no write method on the target");
				return;
			}
			if (readMethod == null) {
				log.debug("Property " + descriptor.getName() + " skipped because the source does not have it as readable");
				return;
			}
			
			if (!(readMethod.getParameterTypes().length == 0)) {
				log.error("Unable to read property " + descriptor.getName() + " because the get method has arguments of type " + readMethod.getParameterTypes());
				return;
			}
			invokeSetMethod(readMethod, source, writeMethod, target);
			
		} catch (Exception e) {
			log.debug("Property " + descriptor.getName() + " not copied, " + e.getMessage());
		}
	}
	
	/**
	 * Reads the value from the source and writes it to the target.
	 * @param readMethod
	 * @param source
	 * @param writeMethod
	 * @param target
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	void invokeSetMethod(Method readMethod, Object source,
			Method writeMethod, Object target) throws IllegalAccessException,
			InvocationTargetException {
		// The getter's result is handed straight to the setter, so a mutable value such as a list
		// ends up shared by both objects unless the getter copies it.
		Object value = readMethod.invoke(source);
		writeMethod.invoke(target, value);
		log.debug("Wrote value " + value + " to object " + target.getClass() + " using method " + writeMethod.getName());
	}
	
	/**
	 * A null object yields null. An unknown name throws IllegalArgumentException, and a property
	 * with no getter throws RuntimeException. Names are matched case-sensitively against
	 * introspected names, for example 'userName' for getUserName.
	 */
	public Object getPropertyFromObject(Object object, String propertyName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IntrospectionException {
		if (object == null) {
			if (log.isDebugEnabled()) {
				log.debug("Trying to get property " + propertyName + " from null,  null is being returned");
			}
			return null;
		}
		BeanInfo info = Introspector.getBeanInfo(object.getClass());
		PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			PropertyDescriptor descriptor = descriptors[i];
			if (descriptor.getName().equals(propertyName)) {
				Method readMethod = descriptor.getReadMethod();
				if (readMethod == null) {
					throw new RuntimeException("Unable to get value for property '" + propertyName + "', there is no getter");
				}
				return readMethod.invoke(object);
			}
		}
		
		throw new IllegalArgumentException("No property with name " + propertyName + " exist on class " + object.getClass());
	}
	
	public void setPropertyOnObject(Object target, String propertyName, Object value) throws IntrospectionException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		BeanInfo info = Introspector.getBeanInfo(target.getClass());
		PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			PropertyDescriptor descriptor = descriptors[i];
			if (descriptor.getName().equals(propertyName)) {
				Method writeMethod = descriptor.getWriteMethod();
				if (writeMethod == null) {
					throw new IllegalArgumentException("The object " + target.getClass() + " does not have a writable property called " + propertyName);
				}
				if (writeMethod.getParameterTypes().length != 1) {
					continue;
				}

				// For example, the value "42" for a setter taking int becomes Integer 42, which
				// invoke unboxes.
				Object newValue = coerceType(value, writeMethod.getParameterTypes()[0]);
				writeMethod.invoke(target, new Object[] { newValue } );
				if (log.isDebugEnabled()) {
					log.debug("Set " + propertyName + " to " + newValue + " on " + target);
				}
				return;
			}
		}
		
		throw new IllegalArgumentException("No property with name " + propertyName + ", taking a " + (value == null ? null : value.getClass()) + " exists on class " + target.getClass());
	}


	/**
	 * Only String values are converted, and any other value passes through unchanged. Null is
	 * rejected here only for a primitive int parameter; null for another primitive, such as long,
	 * reaches invoke, which throws IllegalArgumentException.
	 */
	Object coerceType(Object value, Class expectedType) throws IllegalAccessException {
		
		if (value instanceof String) {
			return coerceStringToType( value.toString(), expectedType);
		}
		
		if (value == null && expectedType.equals(Integer.TYPE)) {
			throw new IllegalArgumentException("The value cannot be null");
		}
		return value;
	}
	/**
	 * Null or empty text becomes 0 for the four numeric types, and non-numeric text throws
	 * NumberFormatException from the wrapper constructor. For example, "12" to long gives 12L, ""
	 * to Double gives 0.0, and "abc" to int throws. Any other type, such as boolean, gets the raw
	 * String back.
	 */
	Object coerceStringToType(String value, Class expectedType) {
		if (expectedType.equals(String.class)) return value;
		
		log.debug("Attempting to coerce the String " + value + " to " + expectedType);
		if (expectedType.equals(Integer.class) || expectedType.equals(Integer.TYPE)) {
			return new Integer(ensureIsNumber(value));
		} else if (expectedType.equals(Long.class) || expectedType.equals(Long.TYPE)) {
			return new Long(ensureIsNumber(value));
		} else if (expectedType.equals(Float.class) || expectedType.equals(Float.TYPE)) {
			return new Float(ensureIsNumber(value));
		} else if (expectedType.equals(Double.class) || expectedType.equals(Double.TYPE)) {
			return new Double(ensureIsNumber(value));
		} else {
			log.debug("Didn't coerce, it's not a int, long, float or double");
			return value;
		}
	}
	private String ensureIsNumber(String value) {
		if (value == null || value.equals("") ) return "0";
		return value;
	}
	
	/**
	 * Logs the results of equals and hashCode, then compares every readable property of both
	 * objects and logs an ERROR line for each one that differs. Null arguments or differing
	 * classes are logged and end the method early, and reflective failures are logged rather than
	 * thrown.
	 */
	public void dumpDifferenceBetweenObjects(Object sought, Object key) {
		if (sought == null || key == null) {
			log.debug(sought + " !- " + key);
			return;
		}
		if (!sought.getClass().equals(key.getClass())) {
			log.debug(sought.getClass().getName() + " !- " + key.getClass().getName());
			return;		
		}
			
		
		if (sought != null) {
			log.debug("What does .equals() yield?  : " + sought.equals(key));
			log.debug("LHS Hashcode " + sought.hashCode() + ", RHS Hashcode " + key.hashCode());	
		}
		
		try {
			BeanInfo info = Introspector.getBeanInfo(sought.getClass());
			PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				PropertyDescriptor descriptor = descriptors[i];
				if (descriptor.getReadMethod() != null) {
				Object lhs = descriptor.getReadMethod().invoke(sought);
				Object rhs = descriptor.getReadMethod().invoke(key);
				log.debug("Does " + lhs + " == " + rhs + "?");
				
					// Two nulls count as equal; a null against a non-null value, or values that
					// fail equals, are reported.
					if (!((lhs==null && rhs == null) || (lhs != null && rhs != null && lhs.equals(rhs)))) {
						log.debug("ERROR ::: " + descriptor.getName() + ":"+ lhs + " != " + rhs);
					} 
				}
			}
		} catch (Exception e) {
			log.error("Error dumping the difference between two objects",e);
		} 
		
	}

	
}
