#!/usr/bin/env bash
# The agent stand-in (com.elvevik.agent.Agent), run from the repository root.
cd "$(dirname "$0")/.." && exec java $AGENT_OPTS -cp "stubs/target/classes:$(cat stubs/target/classpath)" com.elvevik.agent.Agent "$@"
