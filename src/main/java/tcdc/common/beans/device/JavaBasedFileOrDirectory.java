/*
 * Exposes the java.io.File backing an entry and lets callers replace it.
 */
package tcdc.common.beans.device;

public interface JavaBasedFileOrDirectory extends FileOrDirectory {
    java.io.File getDelegate();

    void setDelegate(java.io.File newDelegate);
}
