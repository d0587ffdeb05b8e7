#!/bin/sh
# Stand-in for the backend, written for this project: puts the stand-in server on its own test host,
# a network namespace joined to this machine by a veth pair, so the app's address checks (which
# refuse loopback and private addresses) see a host of their own. Traffic stays on this machine.
#   stubs/netns.sh up HOST_CIDR PEER_CIDR   e.g. a documentation range not routed here: 198.51.100.10/24 198.51.100.1/24
#   stubs/netns.sh run HOST_ADDR [port]     runs the stand-in inside the namespace (background it)
#   stubs/netns.sh down
#   stubs/netns.sh lo [HOST_ADDR]         puts the address (default 198.51.100.10) on this machine's lo, for
#                                         the stand-in that the launcher and the tests run in-process
# The addresses are settings given here, never defaults in code; use a documentation range
# (RFC 5737) so that nothing outside this machine is ever meant.
set -e
NS=standin
case "$1" in
up)
  [ -n "$2" ] && [ -n "$3" ] || { echo "usage: $0 up HOST_CIDR PEER_CIDR" >&2; exit 2; }
  # refuse a range this machine already reaches through another link (e.g. its own eth0 subnet)
  if ip route show | grep -v '^default' | grep -q "^$(echo "$2" | cut -d. -f1-3)\."; then
    echo "range of $2 is already routed here: pick another documentation range" >&2; exit 1
  fi
  ip netns add $NS
  ip link add standin0 type veth peer name standin1
  ip link set standin1 netns $NS
  ip addr add "$3" dev standin0
  ip link set standin0 up
  ip netns exec $NS ip addr add "$2" dev standin1
  ip netns exec $NS ip link set standin1 up
  ip netns exec $NS ip link set lo up
  # the test host must be reached through the veth only
  if ! ip route get "${2%/*}" | grep -q "dev standin0"; then
    echo "route to ${2%/*} does not use standin0; tearing down" >&2; "$0" down; exit 1
  fi
  ;;
run)
  [ -n "$2" ] || { echo "usage: $0 run HOST_ADDR [port]" >&2; exit 2; }
  cd "$(dirname "$0")/.."
  mkdir -p target/standin && javac -d target/standin stubs/java/stubs/server/*.java
  exec ip netns exec $NS java -Djava.awt.headless=true -Dstandin.bind="$2" -Dstandin.host=api.standin.test \
    -Dstandin.port="${3:-443}" -cp target/standin stubs.server.StandInServer
  ;;
lo)
  addr="${2:-198.51.100.10}"
  ip addr show dev lo | grep -q "inet $addr/" || ip addr add "$addr/32" dev lo
  ;;
down)
  ip link del standin0 2>/dev/null || true
  ip netns del $NS 2>/dev/null || true
  ;;
*) echo "usage: $0 up|run|down|lo" >&2; exit 2 ;;
esac
