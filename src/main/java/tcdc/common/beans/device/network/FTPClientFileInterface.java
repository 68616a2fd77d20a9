/*
 * Describes one entry of an FTP directory listing: its raw list line, name, permissions, link,
 * type, date with per-part presence flags, length, user and group.
 */
package tcdc.common.beans.device.network;

import java.util.Calendar;

public interface FTPClientFileInterface {
	public String getListLine();
	public String getName();
	public String getPermissions();
	public String getLink();
	public boolean isDirectory();
	public boolean isFile();
	public boolean isLink();
	public Calendar getDate();
	public boolean isHourPresent();
	public boolean isMinutePresent();
	public boolean isSecondPresent();
	public boolean isDayPresent();
	public boolean isMonthPresent();
	public boolean isYearPresent();
	public long getLength();
	public String getUser();
	public String getGroup();
	public void assignFrom(FTPClientFileInterface from);
}
