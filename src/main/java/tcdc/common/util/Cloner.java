/*
 * Declares reflective bean utilities. It covers a deep copy made through serialization, copying
 * readable properties from one object onto another, reading or writing a single named property,
 * and logging how two objects differ property by property.
 */
package tcdc.common.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

public interface Cloner {
public Object deepClone(Serializable object) throws IOException;
void copyFields(Object source, Object target, Class clazz) throws IntrospectionException;
void copySingleProperty(Object source, Object target, PropertyDescriptor descriptor);
Object getPropertyFromObject(Object object, String propertyName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IntrospectionException;
void setPropertyOnObject(Object target,String propertyName, Object value) throws IntrospectionException,IllegalArgumentException, IllegalAccessException, InvocationTargetException;
void dumpDifferenceBetweenObjects(Object sought, Object key);
}
