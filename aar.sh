#!/usr/bin/env bash
# Run by mvn: unpacks each AAR copied to target/aar, puts its classes into target/classes and
# compiles there the R classes that they load, made by Debian's aapt.
set -euo pipefail
out=target/r
mkdir -p $out target/classes
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir && mkdir $dir && (cd $dir && jar xf ../../../$aar)
    [ -d $dir/res ] && res+=(-S $dir/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
    [ -f $dir/classes.jar ] && (cd target/classes && jar xf ../../$dir/classes.jar)
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $out -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $(IFS=:; echo "${packages[*]}")
javac -d target/classes $(find $out -name R.java)
