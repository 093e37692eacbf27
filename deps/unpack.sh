#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aars: res/ and AndroidManifest.xml to $1/aar/<name>/ for aapt,
# classes.jar and libs/*.jar into $1/classes for the class paths. The support-library AARs in $1/support-aars
# give their classes.jar only: their resources have the names of androidx's and would clash in aapt.
set -euo pipefail
target=$1
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x "META-INF/*" || [ $? -eq 1 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads neither <id name=".."/> nor a format on android: attributes.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  fi
done
for aar in "$target"/support-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$target/support-classes.jar"
  unzip -qo "$target/support-classes.jar" -d "$target/classes" -x "META-INF/*" || [ $? -eq 1 ]
done
rm -f "$target/support-classes.jar"
