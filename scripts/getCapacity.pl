#!/usr/bin/perl
# getCapacity.pl capacity|free <mountpoint>: prints the capacity or the free space of the
# file system holding the mount point, in bytes.
use strict;
use warnings;

my ($what, $mountPoint) = @ARGV;
die "Usage: getCapacity.pl capacity|free <mountpoint>\n"
	unless defined $mountPoint && $what =~ /^(capacity|free)$/;
open(my $df, '-|', 'df', '-Pk', $mountPoint) or die "Unable to run df: $!\n";
my @lines = <$df>;
close($df) or die "df failed for $mountPoint\n";
my @fields = split(/\s+/, $lines[-1]);
print(($what eq 'capacity' ? $fields[1] : $fields[3]) * 1024, "\n");
exit 0;
