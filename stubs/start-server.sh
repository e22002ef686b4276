#!/usr/bin/env bash
# Stand-in host (stubs/): starts one server of the domain (default: its admin server) in its own
# JVM, with the domain directory ($DOMAIN_HOME, default stubs/domain) as working directory and
# $JAVA_OPTS passed on. Deploys target/bea-guardian-agent.war: run `mvn package` first.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
domain=$(cd "${DOMAIN_HOME:-$root/stubs/domain}" && pwd)
[ -f "$root/target/server.classpath" ] || { echo "run mvn package first" >&2; exit 1; }
cd "$domain"
mkdir -p logs
"$root/stubs/make-keystores.sh"
exec java ${JAVA_OPTS:-} -cp "$root/target/classes:$(cat "$root/target/server.classpath")" \
  standin.Launcher "$domain" ${1:+"$1"}
