#!/bin/sh
# aar-prep.sh TARGET_DIR: Maven puts no AAR on a class path. dependency:build-classpath wrote the
# paths of the type=aar dependencies to TARGET/aar-main.path (compile) and aar-test.path (test,
# with transitive ones). This unzips each AAR's classes.jar into target/classes (main) or
# target/test-classes (test only), and writes its R.java from R.txt into generated-sources/aar-r.
set -e
t="$1"; gen="$t/generated-sources/aar-r"; work="$t/aar"
rm -rf "$work"; mkdir -p "$work" "$gen" "$t/classes" "$t/test-classes"
main=$(tr ':' '\n' < "$t/aar-main.path")
for aar in $(tr ':' '\n' < "$t/aar-test.path"); do
  [ -f "$aar" ] || continue
  if echo "$main" | grep -qxF "$aar"; then cls="$t/classes"; else cls="$t/test-classes"; fi
  d="$work/$(basename "$aar" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar" classes.jar R.txt AndroidManifest.xml)
  [ -f "$d/classes.jar" ] && (cd "$cls" && jar xf "$d/classes.jar" && rm -rf META-INF)
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out="$gen/$(echo "$pkg" | tr . /)"; mkdir -p "$out"
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {"; cur="" }
    { if ($2 != cur) { if (cur != "") print "  }"; print "  public static final class " $2 " {"; cur=$2 }
      if ($1 == "int[]") { v=$0; sub(/^[^{]*/, "", v); print "    public static int[] " $3 " = " v ";" }
      else print "    public static int " $3 " = " $4 ";" }
    END { if (cur != "") print "  }"; print "}" }' "$d/R.txt" > "$out/R.java"
done
