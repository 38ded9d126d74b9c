#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, phase initialize), in place of Android's Gradle plugin.

For every AAR that maven-dependency-plugin copied to target/aar it unpacks classes.jar and libs/*.jar
into target/classes and res/ into target/aar-res, rewritten for Debian's aapt (AAPT1); then aapt
links the app's resources with them into target/resources.ap_ and writes R.java for the app and for
every library package; last it writes Robolectric's test_config.properties.
Usage: android-resources.py TARGET_DIR
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
classes = os.path.join(target, "classes")
aar_res = os.path.join(target, "aar-res")
os.makedirs(classes, exist_ok=True)


def rewrite_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    # AAPT1 rejects a format on an android: attribute that a declare-styleable redeclares
    return re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:)|(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]*\"",
                  lambda m: "<attr " + m.group(1) if m.group(1) else m.group(2), text)


packages, res_dirs, ids = [], [], set()
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar_path = os.path.join(target, "aar-jars", name + "-" + os.path.basename(entry))
                os.makedirs(os.path.dirname(jar_path), exist_ok=True)
                with open(jar_path, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    jar.extractall(classes, [e for e in jar.namelist() if not e.startswith("META-INF/")])
            elif entry == "AndroidManifest.xml":
                packages.append(re.search(r'package="([^"]+)"', z.read(entry).decode()).group(1))
            elif entry.startswith("res/") and not entry.endswith("/"):
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    if entry.startswith("res/values"):
                        text = rewrite_values(text)
                    elif entry.startswith(("res/layout", "res/menu")):
                        ids.update(re.findall(r"@\+id/([A-Za-z0-9_]+)", text))
                    data = text.encode("utf-8")
                path = os.path.join(aar_res, name, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
    if os.path.isdir(os.path.join(aar_res, name, "res")):
        res_dirs.append(os.path.join(aar_res, name, "res"))

# Libraries use ids before they declare them: declare all of them once
ids_res = os.path.join(target, "aar-ids", "res", "values")
os.makedirs(ids_res, exist_ok=True)
with open(os.path.join(ids_res, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res"), "-S", os.path.dirname(ids_res)]
for res in res_dirs:
    command += ["-S", res]
command += ["--extra-packages", ":".join(sorted(set(packages)) ), "-J", r_dir,
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velsafen.app\n"
            % (manifest, os.path.join(target, "resources.ap_")))
