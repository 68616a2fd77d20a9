#!/bin/sh
# Stand-in device commands for the tests: device.sh mount|umount|isMounted|eject <mountpoint>, or
# device.sh free <capacity> <mountpoint>, which prints the capacity less the bytes of the files
# under the mount point. The mount state is kept in the file "<mountpoint>.mounted".
case $1 in
mount) touch "$2.mounted" ;;
umount) rm "$2.mounted" ;;
isMounted) if [ -e "$2.mounted" ]; then echo true; else echo false; fi ;;
eject) rm -f "$2.mounted" && touch "$2.ejected" ;;
free) echo $(($2 - $(find "$3" -type f -exec cat {} + | wc -c))) ;;
*) exit 2 ;;
esac
