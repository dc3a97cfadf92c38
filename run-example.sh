#!/bin/bash
# Builds the library, starts the BTC and LTC wallet stand-ins and the ticker stand-in (stubs/) on
# this machine at the addresses of src/test/resources/config.properties, runs coin.example.Example
# against them, and stops them again.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
CP="target/test-classes:target/classes:$(cat target/classpath)"
setting() { grep "^$1=" src/test/resources/config.properties | cut -d= -f2; }
wallet() {
	java -cp "$CP" coin.stubs.WalletDaemonStub "$(setting ${1}WalletServerPort)" "$(setting ${1}WalletRpcUsername)" \
		"$(setting ${1}WalletRpcPassword)" WALLET_PASSPHRASE "$2" "$3" &
	PIDS="$PIDS $!"
}
wallet btc 0 50
wallet ltc 48 200
TICKER_PORT=$(setting okCoinTickerUrl | sed 's#.*:\([0-9]*\)/.*#\1#')
NOW=$(date +%s)
java -cp "$CP" coin.stubs.TickerStub "$TICKER_PORT" "$((NOW - 120)):4210.50" "$NOW:4230.10" "$((NOW - 60)):4199.90" &
PIDS="$PIDS $!"
trap 'kill $PIDS' EXIT
for PORT in $(setting btcWalletServerPort) $(setting ltcWalletServerPort) $TICKER_PORT; do
	for i in $(seq 50); do
		(echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
		sleep 0.2
	done
done
java -cp "$CP" coin.example.Example
