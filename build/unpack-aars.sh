#!/usr/bin/env bash
# Maven puts no AAR on a classpath: this unpacks the jars and AARs that maven-dependency-plugin
# copied into $1 into the class folder $2 (META-INF kept, for the .kotlin_module files), and
# compiles an R class for each AAR from its R.txt (sources in $3), since AAR classes read R when
# they load. Plain entries get distinct non-zero ids; zero entries of styleable arrays too.
set -euo pipefail
aars=$1 classes=$2 r=$3
rm -rf "$r" && mkdir -p "$classes" "$r"
tmp=$(mktemp -d) && trap 'rm -rf "$tmp"' EXIT
base=$((0x7f000000))
for f in "$aars"/*; do
  case "$f" in
  *.jar) unzip -qo "$f" -d "$classes" ;;
  *.aar)
    rm -rf "${tmp:?}"/* && unzip -qo "$f" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$classes"
    [ -s "$tmp/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | cut -d'"' -f2)
    out="$r/${pkg//./\/}/R.java" && mkdir -p "$(dirname "$out")"
    base=$((base + 0x10000))
    sort -s -k2,2 "$tmp/R.txt" | awk -v pkg="$pkg" -v base="$base" '
      function next_id() { return sprintf("0x%x", base + ++n) }
      BEGIN { print "package " pkg ";\npublic final class R {" }
      $2 != kind { if (kind) print "}"; kind = $2; print "public static final class " kind " {" }
      $1 == "int" { print "public static final int " $3 " = " ($2 == "styleable" ? $4 : next_id()) ";" }
      $1 == "int[]" {
        s = ""
        for (i = 5; i < NF; i++) { v = $i; sub(/,/, "", v); if (v ~ /^(0x)?0+$/) v = next_id(); s = s (s == "" ? "" : ", ") v }
        print "public static final int[] " $3 " = { " s " };"
      }
      END { if (kind) print "}"; print "}" }' > "$out"
    ;;
  esac
done
javac -nowarn -d "$classes" $(find "$r" -name R.java)
