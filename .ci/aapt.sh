# Unzips the support AARs' classes into target/classes and links src/main/res with their res into R classes.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res); pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -x "META-INF/*" -d $t/classes || [ $? = 11 ]; fi
  if [ -d $d/res ]; then res+=(-S $d/res); pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
