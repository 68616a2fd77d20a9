#!/usr/bin/perl
# Prints the mount point of each local file system, one a line: the root, then every
# folder mounted from a block device.
use strict;
use warnings;

my %seen = ('/' => 1);
print "/\n";
open(my $mounts, '<', '/proc/mounts') or die "Unable to read /proc/mounts: $!\n";
while (my $line = <$mounts>) {
	my ($device, $mountPoint) = split(/\s+/, $line);
	next unless $device =~ m{^/dev/};
	$mountPoint =~ s/\\([0-7]{3})/chr(oct($1))/ge;
	next unless -d $mountPoint;
	print "$mountPoint\n" unless $seen{$mountPoint}++;
}
close($mounts);
exit 0;
