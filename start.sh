#!/usr/bin/env bash
# Starts the game through the launcher (host.launch.Launcher) with the mixin agent; one verb a line
# on standard input; "--without-mod" starts the client without the mod. Builds first when the build is
# missing or older than the sources.
set -euo pipefail
cd "$(dirname "$0")"
. .ci/java-home
agent=$(ls target/*-agent.jar 2>/dev/null | head -1 || true)
if [ -z "$agent" ] || [ ! -f target/classpath.txt ] || [ -n "$(find src/main stubs pom.xml -newer "$agent" -print -quit)" ]; then
  mvn -B -q package -DskipTests >&2
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2
  agent=$(ls target/*-agent.jar | head -1)
fi
exec java -javaagent:"$agent" -cp "target/classes:$(cat target/classpath.txt)" host.launch.Launcher "$@"
