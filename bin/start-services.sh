#!/usr/bin/env bash
# Brings up MariaDB, Redis, the lbs_calc schema and a RocketMQ 3.2.6 name server + broker with the topics of conf/lbs_calc.properties (idempotent).
set -e
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$ROOT"
T="$ROOT/target"
LIB="$T/rocketmq-lib"
NAMESRV=127.0.0.1:9876
log() { echo "[start-services] $*"; }
die() { echo "[start-services] ERROR: $*" >&2; exit 1; }
mkdir -p "$T"
exec 9>"$T/.services.lock" && { flock -w 300 9 || die "lock target/.services.lock busy"; }   # one run at a time (no duplicate starts); the servers get fd 9 closed

# wait_until SECONDS WHAT CMD...: retry CMD once a second until it succeeds, fail after SECONDS
wait_until() {
  local secs=$1 what=$2; shift 2
  for _ in $(seq "$secs"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  die "$what did not come up within ${secs}s"
}
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# --- MariaDB -----------------------------------------------------------------
ADMIN=$(command -v mariadb-admin || command -v mysqladmin)
mysql_up() { "$ADMIN" --silent ping; }
if mysql_up >/dev/null 2>&1; then log "MariaDB already running"; else
  log "starting MariaDB"
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  wait_until 60 MariaDB mysql_up
fi

# --- Redis -------------------------------------------------------------------
redis_up() { [ "$(redis-cli -h 127.0.0.1 ping 2>/dev/null)" = PONG ]; }
if redis_up; then log "Redis already running"; else
  log "starting Redis"
  mkdir -p /var/lib/redis /var/log/redis
  redis-server --daemonize yes --bind 127.0.0.1 -::1 --port 6379 --save "" --appendonly no \
    --dir /var/lib/redis --logfile /var/log/redis/ci.log
  wait_until 30 Redis redis_up
fi

# --- database lbs_calc ----------------------------------------------------------
mariadb -e "CREATE DATABASE IF NOT EXISTS lbs_calc"
if [ -f conf/lbs_calc.sql ]; then
  log "loading conf/lbs_calc.sql into lbs_calc"
  mariadb lbs_calc < conf/lbs_calc.sql
else
  log "conf/lbs_calc.sql not found yet: schema not loaded"
fi

# --- RocketMQ jars (Maven Central, via bin/rocketmq/pom.xml) ----------------------
if ! ls "$LIB"/rocketmq-broker-3.2.6.jar "$LIB"/rocketmq-namesrv-3.2.6.jar "$LIB"/rocketmq-tools-3.2.6.jar >/dev/null 2>&1; then
  log "fetching RocketMQ 3.2.6 into target/rocketmq-lib"
  mvn -B -q -f bin/rocketmq/pom.xml package
fi

# ROCKETMQ_HOME=project root: namesrv/broker read conf/logback_{namesrv,broker}.xml there.
# user.home under target/ keeps their ~/namesrv, ~/store/config and ~/logs out of the real home.
export ROCKETMQ_HOME="$ROOT"
mkdir -p "$T/rocketmq-home" "$T/rocketmq-store"
# JDK 17: the store unmaps files through DirectByteBuffer.cleaner() and netty touches NIO internals
RMQ_OPTS=(--add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED
  --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/jdk.internal.ref=ALL-UNNAMED
  "-Duser.home=$T/rocketmq-home" -cp "$LIB/*")

# start_java NAME PORT MAINCLASS ARGS...: run in the background unless PORT already listens
start_java() {
  local name=$1 port=$2 pidf="$T/$1.pid"; shift 2
  if listening "$port"; then log "$name already listening on $port"; return 0; fi
  if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then
    log "$name (pid $(cat "$pidf")) is starting"
  else
    log "starting $name (log target/$name.log)"
    nohup java -Xms128m -Xmx512m -XX:MaxDirectMemorySize=256m "${RMQ_OPTS[@]}" "$@" < /dev/null > "$T/$name.log" 2>&1 9>&- &
    echo $! > "$pidf"
  fi
  for _ in $(seq 90); do
    listening "$port" && { log "$name up on $port"; return 0; }
    kill -0 "$(cat "$pidf")" 2>/dev/null || break
    sleep 1
  done
  tail -n 30 "$T/$name.log" >&2
  die "$name did not come up on port $port"
}
start_java namesrv 9876 com.alibaba.rocketmq.namesrv.NamesrvStartup
start_java broker 10911 com.alibaba.rocketmq.broker.BrokerStartup -c "$ROOT/conf/broker.conf" -n "$NAMESRV"

# --- topics ---------------------------------------------------------------------
# the admin tool reads $rocketmq.home.dir/conf/logback_tools.xml, generated here under target/
mkdir -p "$T/rocketmq-home/conf"
cp conf/logback_namesrv.xml "$T/rocketmq-home/conf/logback_tools.xml"
# mqadmin ARGS...: the admin tool always exits 0, so callers check its output
mqadmin() { java -Xmx128m -XX:TieredStopAtLevel=1 -Drocketmq.home.dir="$T/rocketmq-home" "${RMQ_OPTS[@]}" \
  com.alibaba.rocketmq.tools.command.MQAdminStartup "$@" 2>&1 || true; }

TOPICS=$(sed -n 's/^[^#=]*TopicName[[:space:]]*=[[:space:]]*\([^[:space:]]*\).*/\1/p' conf/lbs_calc.properties | sort -u)
# create_topic TOPIC: retried, as right after its start the broker may not have registered yet
create_topic() {
  local out
  for _ in $(seq 15); do
    out=$(mqadmin updateTopic -n "$NAMESRV" -c DefaultCluster -t "$1")
    grep -q "create topic to .* success" <<<"$out" && { log "topic $1 created"; return 0; }
    sleep 2
  done
  echo "$out" >&2; return 1
}
existing=$(mqadmin topicList -n "$NAMESRV")
pids=()
for topic in $TOPICS; do   # in parallel: each admin JVM lingers ~2 s in netty's shutdown
  if grep -qx "$topic" <<<"$existing"; then log "topic $topic exists"; else create_topic "$topic" & pids+=($!); fi
done
for p in "${pids[@]}"; do wait "$p" || die "could not create a topic"; done
existing=$(mqadmin topicList -n "$NAMESRV")
for topic in $TOPICS; do
  grep -qx "$topic" <<<"$existing" || die "topic $topic missing from topicList"
done
log "all services up; topics: $(echo $TOPICS)"
