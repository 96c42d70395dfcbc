#!/bin/bash
# Regenerates the game's data files in src/main/assets from the generator in tools/src, which
# writes them with the engine's own BinaryWriter.
#   bash tools/generate-assets.sh
# The engine classes come from target/classes (mvn compile); before that they are compiled from
# src/main/java into the same temporary folder as the generator.
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
ASSETS="$ROOT/src/main/assets"
BUILD=$(mktemp -d)
trap 'rm -rf "$BUILD"' EXIT

SOURCES=$(find "$ROOT/tools/src" -name '*.java')
ENGINE="${ENGINE:-$ROOT/target/classes}"

if [ -f "$ENGINE/com/syvolor/odin/io/BinaryWriter.class" ] && \
   [ -f "$ENGINE/com/syvolor/odin/io/MemoryStream.class" ] && \
   [ -f "$ENGINE/com/syvolor/odin/io/Stream.class" ]; then
	javac -nowarn -encoding UTF-8 -d "$BUILD" -cp "$ENGINE" $SOURCES
	CP="$BUILD:$ENGINE"
else
	javac -nowarn -encoding UTF-8 -d "$BUILD" -sourcepath "$ROOT/src/main/java" $SOURCES
	CP="$BUILD"
fi

mkdir -p "$ASSETS"
java -Djava.awt.headless=true -cp "$CP" com.syvolor.tanks.tools.AssetGenerator "$ASSETS"
