#!/usr/bin/env bash
# Stand-in for Amazon SNS/SQS: installs and starts server.mjs (fauxqs behind a proxy) on localhost:4566,
# unless something already answers there, and waits until it does.
set -euo pipefail
cd "$(dirname "$0")"

answers() { curl -s -o /dev/null http://localhost:4566/; }

if answers; then
    exit 0
fi
[ -d node_modules/fauxqs ] || npm ci --no-audit --no-fund
if ! getent hosts sqs.us-east-1.localhost > /dev/null; then
    apt-get install -y libnss-myhostname || { apt-get update && apt-get install -y libnss-myhostname; }
fi
nohup node server.mjs > server.log 2>&1 &
for _ in $(seq 1 60); do
    answers && exit 0
    sleep 0.5
done
echo "The SNS/SQS stand-in did not start; see stubs/aws/server.log" >&2
exit 1
