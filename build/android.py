#!/usr/bin/env python3
"""The Android part of the build, run by Maven in `initialize` from the project root.

- unzips each AAR's classes (classes.jar, libs/*.jar) into target/classes (test AARs into target/test-classes);
- copies the app's and the AARs' resources, rewrites what Debian's aapt v1 (API 29) can't read, and links them
  with aapt against /usr/share/android-framework-res/framework-res.apk into target/resources.ap_ (assets included);
- writes org.syrovik.R and an R class for each AAR package (its symbols with the app's final ids);
- writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(T, "generated-sources", "android")
RES = os.path.join(T, "res")
APP_PACKAGE = "org.syrovik"
LSTAR = "compat_android_lStar"


def read_paths(name):
    f = os.path.join(T, name)
    txt = open(f).read().strip() if os.path.exists(f) else ""
    return [p for p in txt.split(os.pathsep) if p]


def unzip_classes(aar, dest, n):
    with zipfile.ZipFile(aar) as z:
        jars = [e for e in z.namelist() if e == "classes.jar" or re.match(r"libs/[^/]+\.jar$", e)]
        for i, e in enumerate(jars):
            with zipfile.ZipFile(z.open(e)) as j:
                for m in j.infolist():
                    name = m.filename
                    if m.is_dir() or name.endswith("module-info.class") or name.startswith("META-INF/versions/"):
                        continue
                    if re.match(r"META-INF/.*\.(SF|RSA|DSA|EC|MF)$", name):
                        continue
                    if name.endswith(".kotlin_module"):
                        name = name[:-len(".kotlin_module")] + f"_aar{n}_{i}.kotlin_module"
                    out = os.path.join(dest, name)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as o:
                        o.write(j.read(m))


def rewrite_values(txt, macros):
    txt = re.sub(r"<!--.*?-->", "", txt, flags=re.S)
    txt = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
    txt = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', txt)
    txt = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', txt)
    txt = re.sub(r'<macro name="[^"]+">.*?</macro>', "", txt, flags=re.S)
    txt = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", txt)

    def styleable(m):
        body, seen = m.group(2), set()

        def attr(a):
            name = a.group(1) or a.group(2)
            if name == "android:lStar":
                name = LSTAR
            if name in seen:
                return ""
            seen.add(name)
            if name.startswith("android:") or name == LSTAR:
                return f'<attr name="{name}"/>'
            return a.group(0)
        body = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?/>|<attr\b[^>]*?\bname="([^"]+)"[^>]*?>.*?</attr>', attr, body, flags=re.S)
        return m.group(1) + body + m.group(3)
    txt = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', styleable, txt, flags=re.S)
    for name, value in macros.items():
        txt = txt.replace(f"@macro/{name}", value)
    return txt


def rewrite_xml(txt, macros):
    txt = re.sub(r'"@id/', '"@+id/', txt)
    for name, value in macros.items():
        txt = txt.replace(f"@macro/{name}", value)
    if "android:lStar=" in txt:
        txt = txt.replace("android:lStar=", f"app:{LSTAR}=")
        if 'xmlns:app="' not in txt:
            txt = re.sub(r"(<selector|<[A-Za-z-]+)(\s)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"\2', txt, count=1)
    return txt


def collect_macros(res_dirs):
    macros = {}
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, "values*", "*.xml")):
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), re.S):
                macros[m.group(1)] = m.group(2).strip()
    for _ in range(5):
        for k, v in macros.items():
            for k2, v2 in macros.items():
                v = v.replace(f"@macro/{k2}", v2)
            macros[k] = v
    return macros


def copy_res(src, dest, macros):
    for d in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(src, d)):
            s, o = os.path.join(src, d, f), os.path.join(dest, d, f)
            os.makedirs(os.path.dirname(o), exist_ok=True)
            if f.endswith(".xml"):
                txt = open(s, encoding="utf-8").read()
                txt = rewrite_values(txt, macros) if d.startswith("values") else rewrite_xml(txt, macros)
                open(o, "w", encoding="utf-8").write(txt)
            else:
                shutil.copyfile(s, o)


def parse_rtxt(path):
    syms = []
    for line in open(path):
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            syms.append((m.group(1), m.group(2), m.group(3), m.group(4)))
    return syms


def write_r(package, syms, final):
    types = {}
    for kind, typ, name, value in syms:
        if (typ, name) not in final:
            alias = name.replace("_android_lStar", "_" + LSTAR)
            value = final.get((typ, alias), ("{ }" if kind == "int[]" else "0"))
        else:
            value = final[(typ, name)]
        types.setdefault(typ, []).append((kind, name, value))
    out = [f"package {package};\n", "public final class R {"]
    for typ, entries in types.items():
        out.append(f"  public static final class {typ} {{")
        for kind, name, value in entries:
            out.append(f"    public static final {kind} {name} = {'new int[]' if kind == 'int[]' else ''}{value};")
        out.append("  }")
    out.append("}\n")
    d = os.path.join(GEN, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(out))


def main():
    aars = read_paths("aars.txt")
    test_aars = [a for a in read_paths("aars-test.txt") if a not in aars]
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    for n, aar in enumerate(aars):
        unzip_classes(aar, classes, n)
    for n, aar in enumerate(test_aars):
        unzip_classes(aar, test_classes, 1000 + n)

    shutil.rmtree(RES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    assets = os.path.join(T, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    libs = []  # (package, res dir or None, R.txt path)
    for n, aar in enumerate(aars):
        d = os.path.join(T, "aars", f"{n:03d}")
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            wanted = [e for e in z.namelist() if e.startswith(("res/", "assets/")) or e in ("R.txt", "AndroidManifest.xml")]
            z.extractall(d, wanted)
        if os.path.isdir(os.path.join(d, "assets")):
            shutil.copytree(os.path.join(d, "assets"), assets, dirs_exist_ok=True)
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        libs.append((pkg, os.path.join(d, "res") if os.path.isdir(os.path.join(d, "res")) else None, os.path.join(d, "R.txt")))
    if os.path.isdir("src/main/assets"):
        shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)

    sources = (["src/main/res"] if os.path.isdir("src/main/res") else []) + [r for _, r, _ in libs if r]
    macros = collect_macros(sources)
    res_args = []
    for i, s in enumerate(sources):
        dest = os.path.join(RES, f"{i:03d}")
        os.makedirs(dest)
        copy_res(s, dest, macros)
        res_args += ["-S", dest]
    extra = os.path.join(RES, "zzz", "values")
    os.makedirs(extra)
    open(os.path.join(extra, "compat.xml"), "w").write(
        f'<?xml version="1.0" encoding="utf-8"?>\n<resources><attr name="{LSTAR}" format="float"/></resources>\n')
    res_args += ["-S", os.path.dirname(extra)]

    symbols = os.path.join(T, "symbols")
    os.makedirs(symbols, exist_ok=True)
    ap = os.path.join(T, "resources.ap_")
    manifest = os.path.abspath("src/main/AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "--no-version-vectors",
           "-M", manifest, *res_args, "-A", assets, "-I", FRAMEWORK,
           "-J", symbols, "--output-text-symbols", symbols, "-F", ap]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")
    syms = parse_rtxt(os.path.join(symbols, "R.txt"))
    final = {(typ, name): value for _, typ, name, value in syms}
    write_r(APP_PACKAGE, syms, final)
    done = {APP_PACKAGE}
    for pkg, _, rtxt in libs:
        if pkg in done or not os.path.exists(rtxt):
            continue
        done.add(pkg)
        write_r(pkg, parse_rtxt(rtxt), final)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, "test_config.properties"), "w").write(
        f"android_merged_manifest={manifest}\nandroid_resource_apk={ap}\nandroid_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
