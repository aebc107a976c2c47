#!/usr/bin/env python3
"""Android steps of the Maven build, done with Debian's aapt (v1) and framework-res (API 29).

  android.py libs TARGET   unpacks each AAR in TARGET/aar: classes.jar into TARGET/classes (androidx.test's
                           monitor into TARGET/test-jars), res/ into TARGET/res/<aar> with the changes aapt v1 needs,
                           and the AARs' package names into TARGET/packages.txt.
  android.py aapt LIBS OUT links the app's manifest and res (../src/main) with the libraries' res: R for every
                           package in OUT/generated-sources/r, the compiled resources in OUT/app.ap_.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


def fix_values(text, known):
    # <id name="x"/> -> <item type="id" name="x"/>
    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    # Percent dimens are fractions for aapt v1.
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # <attr format=".." name="android:x"/> -> <attr name="android:x"/>
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:\w+\")", r"<attr \1", text)
    text = re.sub(r"<attr (name=\"android:\w+\") format=\"[^\"]*\"", r"<attr \1", text)
    return text


def drop_unknown(text, known):
    unknown = lambda m: m.group(1) not in known
    text = re.sub(r"\s*<item name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                  lambda m: "" if unknown(m) else m.group(0), text)
    text = re.sub(r"\s*<attr name=\"android:(\w+)\"\s*/>",
                  lambda m: "" if unknown(m) else m.group(0), text)
    text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                  lambda m: "" if unknown(m) else m.group(0), text)
    return text


def unpack_libs(target):
    known = framework_attrs()
    packages = []
    for name in sorted(os.listdir(os.path.join(target, "aar"))):
        aar = zipfile.ZipFile(os.path.join(target, "aar", name))
        base = name[:-4]
        package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        jar_dir = os.path.join(target, "test-jars" if base.startswith("monitor-") else "jars")
        os.makedirs(jar_dir, exist_ok=True)
        if "classes.jar" in aar.namelist():
            jar = os.path.join(jar_dir, base + ".jar")
            with open(jar, "wb") as out:
                out.write(aar.read("classes.jar"))
            if jar_dir.endswith("jars") and not base.startswith("monitor-"):
                zipfile.ZipFile(jar).extractall(os.path.join(target, "classes"))
        if base.startswith("monitor-"):
            continue
        packages.append(package)
        res_names = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res_names:
            continue
        res_dir = os.path.join(target, "res", base)
        shutil.rmtree(res_dir, ignore_errors=True)
        macros = {}
        for n in res_names:
            if n.startswith("res/values") and n.endswith(".xml"):
                macros.update(re.findall(r"<macro name=\"(\w+)\">([^<]*)</macro>", aar.read(n).decode()))
        for n in res_names:
            folder = n.split("/")[1]
            level = re.search(r"-v(\d+)$", folder)
            if level and int(level.group(1)) >= 30:
                continue
            data = aar.read(n)
            if n.endswith(".xml"):
                text = data.decode()
                text = re.sub(r"\s*<macro name=\"\w+\">[^<]*</macro>", "", text)
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
                if folder.startswith("values"):
                    text = fix_values(text, known)
                else:
                    text = re.sub(r"\"@id/", "\"@+id/", text)
                data = drop_unknown(text, known).encode()
            path = os.path.join(res_dir, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(data)
    with open(os.path.join(target, "packages.txt"), "w") as out:
        out.write(":".join(p for p in packages if p != "my.com.jallevo.pkopitiam.elite"))


def link_app(libs_target, out):
    main = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")
    gen = os.path.join(out, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(main, "AndroidManifest.xml"), "-S", os.path.join(main, "res")]
    res_root = os.path.join(libs_target, "res")
    for lib in sorted(os.listdir(res_root)):
        command += ["-S", os.path.join(res_root, lib)]
    with open(os.path.join(libs_target, "packages.txt")) as f:
        command += ["--extra-packages", f.read().strip()]
    command += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(out, "app.ap_")]
    subprocess.run(command, check=True)
    # core's ColorStateListInflaterCompat reads android_lStar, which framework-res 29 lacks: give it the library's own.
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path).read()
            lstar = re.search(r"public static( final)? int ColorStateListItem_lStar\s*=\s*(\w+);", text)
            if lstar and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(lstar.group(0), lstar.group(0) +
                                    "\n    public static int ColorStateListItem_android_lStar = " + lstar.group(2) + ";")
                open(path, "w").write(text)


if __name__ == "__main__":
    if sys.argv[1] == "libs":
        unpack_libs(sys.argv[2])
    else:
        link_app(sys.argv[2], sys.argv[3])
