#!/usr/bin/env bash
# Starts a Samba server on loopback for the CIFS tests, with the share and user named in
# samba.properties. Its config, state and share live under ${SAMBA_DIR:-/tmp/tcdc-samba}.
# Running it again stops the server it started before and starts a fresh one.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
prop() { sed -n "s/^$1=//p" "$here/samba.properties"; }
share=$(prop smb.share); user=$(prop smb.username); password=$(prop smb.password)
dir="${SAMBA_DIR:-/tmp/tcdc-samba}"

listening() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
if [ -f "$dir/pid/smbd.pid" ] && kill "$(cat "$dir/pid/smbd.pid")" 2>/dev/null; then
	for i in $(seq 50); do listening || break; sleep 0.2; done
fi
rm -rf "$dir"
mkdir -p "$dir"/{pid,lock,state,cache,private,ncalrpc,share}
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
chown "$user" "$dir/share"

cat > "$dir/smb.conf" <<CONF
[global]
	server min protocol = NT1
	interfaces = lo
	bind interfaces only = yes
	disable netbios = yes
	smb ports = 445
	pid directory = $dir/pid
	lock directory = $dir/lock
	state directory = $dir/state
	cache directory = $dir/cache
	private dir = $dir/private
	ncalrpc dir = $dir/ncalrpc
	passdb backend = tdbsam:$dir/private/passdb.tdb
	log file = $dir/smbd.log
	load printers = no
	# DOS attributes live in the mode bits: read-only is the owner's write bit, hidden the
	# others' execute bit, archive the owner's execute bit.
	store dos attributes = no
	map readonly = yes
	map hidden = yes
	map archive = yes
	create mask = 0777
	directory mask = 0777

[$share]
	path = $dir/share
	read only = no
	valid users = $user
CONF

printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -a -s "$user" >/dev/null
# In a session of its own, as smbd signals its whole process group when it stops.
setsid smbd --foreground --no-process-group -s "$dir/smb.conf" </dev/null >>"$dir/smbd.log" 2>&1 &
for i in $(seq 50); do
	listening && exit 0
	sleep 0.2
done
echo "smbd did not start; see $dir/smbd.log" >&2
exit 1
