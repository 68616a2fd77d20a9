/*
 * Combines Directory and File so one entry type can serve as either.
 */
package tcdc.common.beans.device;

public interface FileOrDirectory extends Directory, File {
}
