/*
 * Octal POSIX mode bit constants, package-private, used by the attribute classes to mask
 * permission words returned from native calls.
 */
package tcdc.common.beans.device.attributes;

public class UnixFileModes {
	static final int	USR_READ		= 00400;
	static final int	USR_WRITE		= 00200;
	static final int	USR_EXECUTE		= 00100;

	static final int	GRP_READ		= 00040;
	static final int	GRP_WRITE		= 00020;
	static final int	GRP_EXECUTE		= 00010;

	static final int	OTH_READ		= 00004;
	static final int	OTH_WRITE		= 00002;
	static final int	OTH_EXECUTE		= 00001;

	static final int	S_IFLNK			= 000120000;	/* symbolic link */
}
