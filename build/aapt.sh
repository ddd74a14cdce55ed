#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes,
# their res/ folders and packages go to one aapt run that writes every R class and the resource table.
set -e
fw="$1"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar-res
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "../../../$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true)
  [ -f "$dir/classes.jar" ] && (cd $t/classes && unzip -q -o "../aar-res/$name/classes.jar" -x 'META-INF/*')
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g; /android:lStar/d' {} +
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" -I "$fw" \
  -J $t/generated-sources/r -F $t/resources.ap_ --auto-add-overlay ${extra:+--extra-packages $extra}
