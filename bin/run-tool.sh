#!/bin/bash
# Runs one of the tools of src/main/java/test from bin/: LoadDCARefObj, LoadDCARataObj or GetDCATest.
cd "$(dirname "$0")"
[ -d ../target/lib ] || (cd .. && mvn -B -q package -DskipTests)
exec java $JAVA_OPTS -cp "../conf:../target/classes:../target/lib/*" "test.$1"
