#!/bin/sh
# Runs examples/com/lanviza/example/ExampleActivity against the stub service (a stand-in for the
# LanviZa service, started here as its own process) and prints the session URL and what the
# service recorded. Usage: examples/run.sh [port]
set -e
cd "$(dirname "$0")/.."
PORT=${1:-18443}
APP_TOKEN=example-app-token
PATH="$PWD/stubs/bin:$PATH"
export PATH

mkdir -p target
java stubs/com/lanviza/stub/StubService.java "$PORT" "$APP_TOKEN" > target/stub-service.log 2>&1 &
STUB=$!
trap 'kill $STUB' EXIT
until grep -q "stub service" target/stub-service.log; do
    kill -0 $STUB || { cat target/stub-service.log; exit 1; }
    sleep 0.5
done

EXAMPLE_PORT=$PORT EXAMPLE_APP_TOKEN=$APP_TOKEN \
    mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false

echo "--- requests the stub service received:"
cat target/stub-service.log
