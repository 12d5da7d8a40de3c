#!/usr/bin/env python3
"""Android half of the Maven build, run by exec-maven-plugin before compiling.

Maven can neither resolve the androidx AARs transitively (exact version pins clash) nor put an AAR on a class path, so
this script fetches the AARs and jars listed in build/deps.txt through a throw-away pom, expands their classes into
target/classes, makes R for the app and each library with Debian's aapt (after the rewrites its old resource compiler
needs) and writes the resource apk and the config that Robolectric reads.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
EXCLUDE_ALL = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"


def fetch():
    """Copies every listed artifact, without its transitive dependencies, to target/libs."""
    libs = os.path.join(T, "libs")
    if os.path.exists(os.path.join(libs, ".done")):
        return libs
    deps = []
    for line in open(os.path.join(ROOT, "build/deps.txt")):
        g, a, v, kind = line.strip().split(":")
        deps.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<type>{kind}</type>{EXCLUDE_ALL}</dependency>")
    os.makedirs(os.path.join(T, "deps"), exist_ok=True)
    pom = os.path.join(T, "deps/pom.xml")
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>"
                f"<version>1</version><dependencies>{''.join(deps)}</dependencies></project>")
    subprocess.run(["mvn", "-q", "-B", "-f", pom, "dependency:copy-dependencies", f"-DoutputDirectory={libs}"], check=True)
    open(os.path.join(libs, ".done"), "w").close()
    return libs


def expand(jar, into):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            # Kotlin finds top-level functions through META-INF/*.kotlin_module, so only signatures are left out.
            if not re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", n) and not n.endswith("/"):
                z.extract(n, into)


def rewrite(res):
    """The rewrites Debian's aapt needs before it accepts the AARs' resources."""
    for d in glob.glob(os.path.join(res, "*-v3?")) + glob.glob(os.path.join(res, "*-v4?")):
        shutil.rmtree(d)
    files = glob.glob(os.path.join(res, "*/*.xml"))
    macros = {}
    for p in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(p).read()):
            macros[name] = value
    for p in files:
        s = open(p).read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
        t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if "/values" not in p:
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(p, "w").write(t)


def main():
    libs = fetch()
    classes = os.path.join(T, "classes")
    aars = os.path.join(T, "aar")
    stamp = os.path.join(aars, ".done")
    packages, res_dirs = [], []
    for f in sorted(os.listdir(libs)):
        path = os.path.join(libs, f)
        if f.endswith(".jar") and not os.path.exists(stamp):
            expand(path, classes)
        if not f.endswith(".aar"):
            continue
        out = os.path.join(aars, f[:-4])
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(path) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
                if os.path.exists(jar):
                    expand(jar, classes)
            if os.path.isdir(os.path.join(out, "res")):
                rewrite(os.path.join(out, "res"))
        rtxt = os.path.join(out, "R.txt")
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))
    open(stamp, "w").close()

    gen = os.path.join(T, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + glob.glob(gen + "/**/*.java", recursive=True),
                   check=True)

    config = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={T}/resources.ap_\n"
                "android_custom_package=com.lorraren.app\n")


main()
