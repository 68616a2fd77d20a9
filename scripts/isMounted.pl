#!/usr/bin/perl
# isMounted.pl <mountpoint>: prints true when a file system is mounted on the mount point,
# else false.
use strict;
use warnings;

my $mountPoint = shift or die "Usage: isMounted.pl <mountpoint>\n";
$mountPoint =~ s{(.)/+$}{$1};
my $mounted = 'false';
open(my $mounts, '<', '/proc/mounts') or die "Unable to read /proc/mounts: $!\n";
while (my $line = <$mounts>) {
	my (undef, $point) = split(/\s+/, $line);
	$point =~ s/\\([0-7]{3})/chr(oct($1))/ge;
	$mounted = 'true' if $point eq $mountPoint;
}
close($mounts);
print "$mounted\n";
exit 0;
