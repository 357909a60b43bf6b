#!/usr/bin/env bash
# Stand-in for the agent's SSH endpoint and the instance server (neither is to be had): Debian's
# OpenSSH server on 127.0.0.1 at elvevik.callback.port of stubs/example-host.properties, taking the
# keys in stubs/run/authorized_keys; and a D-Bus session bus at /run/user/0/bus for the agent.
set -euo pipefail
cd "$(dirname "$0")/.."
run=$PWD/stubs/run
port=$(sed -n 's/^elvevik.callback.port=//p' stubs/example-host.properties)
mkdir -p "$run" /run/sshd /run/user/0
[ -f "$run/host_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$run/host_key"
touch "$run/authorized_keys"
cat > "$run/sshd_config" <<EOF
ListenAddress 127.0.0.1
Port $port
HostKey $run/host_key
PidFile $run/sshd.pid
AuthorizedKeysFile $run/authorized_keys
PermitRootLogin prohibit-password
PasswordAuthentication no
StrictModes no
AllowTcpForwarding yes
AllowStreamLocalForwarding yes
Subsystem sftp internal-sftp
EOF
[ -f "$run/sshd.pid" ] && kill "$(cat "$run/sshd.pid")" 2>/dev/null && sleep 1 || true
/usr/sbin/sshd -f "$run/sshd_config"
[ -f "$run/dbus.pid" ] && kill "$(cat "$run/dbus.pid")" 2>/dev/null || true
rm -f /run/user/0/bus
dbus-daemon --session --address=unix:path=/run/user/0/bus --fork --print-pid > "$run/dbus.pid"
echo "SSH endpoint on 127.0.0.1:$port, session bus at /run/user/0/bus"
