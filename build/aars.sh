#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their
# resources are compiled by aapt with src/main/res into target/resources.ap_ and the R classes.
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# The app's own ids are constants, as the code switches on them (the libraries' R classes stay as aapt writes them).
sed -i 's/public static int /public static final int /' $T/generated-sources/r/com/zalrebex/wisp/R.java
