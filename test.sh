#!/bin/bash
# The project's test command: bash test.sh [extra Maven args, e.g. -Dtest=SomeTest]
# Installs what the tests need (Debian packages, test user, Maven dependencies), then, in a private network,
# mount and pid namespace, starts the test hosts of TestHosts.java (two snmpd, sshd, telnetd) and runs mvn -o test.
set -euo pipefail
cd "$(dirname "$0")"
RES=$PWD/src/test/resources

prepare() {
    local missing=() p
    for p in snmpd snmp openssh-server inetutils-telnetd socat nmap iproute2; do
        dpkg-query -W -f '${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing+=("$p")
    done
    if ((${#missing[@]})); then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
    fi
    id itomtest >/dev/null 2>&1 || useradd -m -s /bin/bash itomtest
    echo 'itomtest:itomTest123' | chpasswd
    ssh-keygen -A >/dev/null
    # Surefire resolves its JUnit Platform provider only when it runs: run it online on TestHosts (no tests).
    { mvn -B -q dependency:go-offline && mvn -B -q test -Dtest=TestHosts -Dsurefire.failIfNoSpecifiedTests=false
    } >/dev/null 2>&1 || echo "test.sh: the online Maven run failed, the offline one below tells why" >&2
}

wait_listen() { # tcp|udp PORT
    for _ in $(seq 100); do
        ss -Hln "--$1" "sport = :$2" | grep -q . && return 0
        sleep 0.2
    done
    echo "test.sh: nothing listens on $1 port $2; logs in $T:" >&2
    tail -n 20 "$T"/*.log >&2
    return 1
}

stop_hosts() {
    kill $(jobs -p) 2>/dev/null || true
    wait 2>/dev/null || true
    rm -rf "$T"
}

start_hosts() {
    T=$(mktemp -d /tmp/itom-hosts.XXXXXX)
    trap stop_hosts EXIT
    trap 'exit 143' INT TERM
    mount -t sysfs sysfs /sys # so that /sys/class/net shows this namespace's interfaces
    ip link set lo up
    ip link add veth0 type veth peer name veth1
    ip addr add 192.0.2.1/24 dev veth0
    ip addr add 192.0.2.2/24 dev veth1
    ip link set veth0 up
    ip link set veth1 up
    MIBS= SNMP_PERSISTENT_DIR=$T /usr/sbin/snmpd -f -I -smux -C -c "$RES/snmpd.conf" -Lf "$T/snmpd.log" &
    mkdir "$T/fujitsu"
    MIBS= SNMP_PERSISTENT_DIR=$T/fujitsu /usr/sbin/snmpd -f -I -smux -C -c "$RES/snmpd-fujitsu.conf" -Lf "$T/fujitsu.log" &
    mkdir -p /run/sshd
    /usr/sbin/sshd -D -f "$RES/sshd_config" -E "$T/sshd.log" &
    socat TCP-LISTEN:2323,bind=127.0.0.1,reuseaddr,fork EXEC:"/usr/sbin/telnetd -h",nofork 2>"$T/socat.log" &
    wait_listen udp 1161 && wait_listen udp 1162 && wait_listen tcp 2222 && wait_listen tcp 2323
}

if [[ ${ITOM_NETNS:-} != 1 ]]; then
    prepare
    # The pid namespace ends every process started there when the script ends.
    ITOM_NETNS=1 exec unshare -n -p -f --mount-proc --kill-child bash "$PWD/test.sh" "$@"
fi
start_hosts
status=0
if [[ -n ${ITOM_RUN:-} ]]; then # a command to run against the test hosts instead of the tests (README's example)
    bash -c "$ITOM_RUN" || status=$?
else
    mvn -o -B test "$@" || status=$?
fi
exit "$status"
