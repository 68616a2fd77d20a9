/*
 * Decides on an entry from its path name and whether it is a directory. ALL accepts every entry,
 * and DIRECTORIES_ONLY accepts directories alone.
 */
package tcdc.common.beans.device;

import java.io.Serializable;

public interface EntryFilter extends Serializable {
	boolean filter(String pathName, boolean isDirectory);

	EntryFilter ALL = new EntryFilter() {
		private static final long serialVersionUID = 1L;
		public boolean filter(String pathName, boolean isDirectory) {
			return true;
		}
	};

	EntryFilter DIRECTORIES_ONLY = new EntryFilter() {
		private static final long serialVersionUID = 1L;
		public boolean filter(String pathName, boolean isDirectory) {
			return isDirectory;
		}
	};
}
