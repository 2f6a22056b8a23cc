#!/usr/bin/env bash
# Starts Debian's smbd for the tests on 127.0.0.1 ports 4445 and 445 (jcifs lists the shares of a
# server on 445 whatever the port) with a guest share "guest" and a share
# "user" for user camup (password camup), everything kept under the folder $1. Prints smbd's pid.
set -e
d=$(realpath -m "$1"); mkdir -p "$d"/{run,lock,state,cache,private,log,guest,user}
chmod 0777 "$d/guest" "$d/user"
id camup >/dev/null 2>&1 || useradd --system camup
cat > "$d/smb.conf" <<CONF
[global]
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 4445 445
disable netbios = yes
server min protocol = SMB2_02
map to guest = Bad User
guest account = nobody
ntlm auth = ntlmv2-only
load printers = no
printing = bsd
printcap name = /dev/null
disable spoolss = yes
pid directory = $d/run
lock directory = $d/lock
state directory = $d/state
cache directory = $d/cache
private dir = $d/private
ncalrpc dir = $d/run/ncalrpc
binddns dir = $d/private/bind-dns
passdb backend = tdbsam:$d/private/passdb.tdb
log file = $d/log/smbd.log
[guest]
path = $d/guest
guest ok = yes
guest only = yes
read only = no
force create mode = 0666
[user]
path = $d/user
valid users = camup
read only = no
CONF
printf 'camup\ncamup\n' | smbpasswd -c "$d/smb.conf" -s -a camup >/dev/null
/usr/sbin/smbd --foreground --debug-stdout --configfile="$d/smb.conf" </dev/null >"$d/log/stdout" 2>&1 &
echo $!
