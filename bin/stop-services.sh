#!/usr/bin/env bash
# Stops the RocketMQ broker and name server that bin/start-services.sh started (by their pid files; MariaDB and Redis are left alone).
set -e
T="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)/target"
mkdir -p "$T" && exec 9>"$T/.services.lock" && flock -w 300 9   # not while start-services.sh runs

# stop NAME MAINCLASS: TERM the pid in target/NAME.pid if it still runs MAINCLASS, KILL after 60 s (the broker takes ~20 s)
stop() {
  local name=$1 cls=$2 pidf="$T/$1.pid" pid
  [ -f "$pidf" ] || { echo "[stop-services] $name: no pid file"; return 0; }
  pid=$(cat "$pidf")
  if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q "$cls"; then
    echo "[stop-services] stopping $name (pid $pid)"
    kill "$pid"
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && { echo "[stop-services] $name still up, killing"; kill -9 "$pid"; }
  else
    echo "[stop-services] $name (pid $pid) not running"
  fi
  rm -f "$pidf"
}
stop broker com.alibaba.rocketmq.broker.BrokerStartup
stop namesrv com.alibaba.rocketmq.namesrv.NamesrvStartup
