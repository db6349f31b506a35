#!/bin/bash
# Starts the LBS calc topology (TopologyMain) on an in-process LocalCluster and keeps it running;
# runs from bin/ so that ../conf/lbs_calc.properties resolves. Optional argument: topology name.
cd "$(dirname "$0")"
[ -d ../target/lib ] || (cd .. && mvn -B -q package -DskipTests)
exec java $JAVA_OPTS -cp "../conf:../target/classes:../target/lib/*" com.zenronix.lbs.calc.jstorm.TopologyMain "$@"
