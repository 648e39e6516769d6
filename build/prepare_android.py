#!/usr/bin/env python3
"""Android steps that Maven can't do by itself (see README, "Build").

1. Unpack every AAR that maven-dependency-plugin copied to target/aars: its
   classes.jar and libs/*.jar go into target/classes, its res into
   target/aar-res/<name>.  AARs built on android.support are first rewritten
   to androidx with Jetifier when its jars are in target/jetifier.
2. Compile src/main/res with the AARs' res using Debian's aapt (v1) into
   R.java (target/generated-sources/r) and target/resources.ap_ with assets.
3. Write com/android/tools/test_config.properties so Robolectric finds them.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
CLASSES = os.path.join(TARGET, 'classes')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
APK = os.path.join(TARGET, 'resources.ap_')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
MERGED_MANIFEST = os.path.join(TARGET, 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# packages of the project's own code that have an R of their own
OWN_EXTRA_PACKAGES = ['com.wellador.tutorial']


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return r.stdout


def jetify(aar):
    """Rewrites an android.support AAR to androidx, when Jetifier is at hand."""
    jars = glob.glob(os.path.join(TARGET, 'jetifier', '*.jar'))
    if not jars:
        return aar
    out = os.path.join(TARGET, 'jetified', os.path.basename(aar))
    if not os.path.exists(out):
        os.makedirs(os.path.dirname(out), exist_ok=True)
        run(['java', '-cp', os.pathsep.join(jars), os.path.join(ROOT, 'build', 'Jetify.java'), aar, out])
    return out


def uses_support_library(aar):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return False
        from io import BytesIO
        with zipfile.ZipFile(BytesIO(z.read('classes.jar'))) as c:
            return any(b'android/support/' in c.read(n) for n in c.namelist() if n.endswith('.class'))


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(UNPACKED, name)
    stamp = os.path.join(dest, '.stamp')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    src = aar
    if not os.path.basename(aar).startswith('androidx.') and uses_support_library(aar):
        src = jetify(aar)
    with zipfile.ZipFile(src) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for n in j.namelist():
                    if n.endswith('.class') and not n.startswith('META-INF/'):
                        j.extract(n, CLASSES)
    fix_values(os.path.join(dest, 'res'))
    open(stamp, 'w').close()
    return dest


def fix_values(res):
    """aapt v1 can't read <id name=".."/> nor the API 31 attr android:lStar."""
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        t = open(f, encoding='utf-8').read()
        n = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        n = re.sub(r'<attr name="android:lStar"\s*/>', '', n)
        n = re.sub(r'<attr format="float" name="lStar"/>', '<attr name="lStar" format="float"/>', n)
        if n != t:
            open(f, 'w', encoding='utf-8').write(n)
    for f in glob.glob(os.path.join(res, 'color*', '*.xml')):
        t = open(f, encoding='utf-8').read()
        n = re.sub(r'\s+android:lStar="[^"]*"', '', t)
        if n != t:
            open(f, 'w', encoding='utf-8').write(n)


def aar_package(dest):
    m = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read())
    return m.group(1)


def merge_manifest(libs):
    """Adds the AARs' <provider> entries (androidx.startup) to the app's manifest,
    one provider a name with the meta-data of all."""
    text = open(MANIFEST, encoding='utf-8').read()
    providers = {}
    for dest in libs:
        t = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
        t = re.sub(r'\s+tools:\w+="[^"]*"', '', t).replace('${applicationId}', 'com.dalsabex.pelnedex')
        for p in re.findall(r'<provider\b.*?(?:/>|</provider>)', t, re.S):
            name = re.search(r'android:name="([^"]+)"', p).group(1)
            head = re.match(r'<provider\b[^>]*?/?>', p, re.S).group(0).rstrip('/>').rstrip() + '>'
            entry = providers.setdefault(name, [head, []])
            for m in re.findall(r'<meta-data\b[^>]*/>', p, re.S):
                if m not in entry[1]:
                    entry[1].append(m)
    blocks = [head + ''.join(metas) + '</provider>' for head, metas in providers.values()]
    if blocks:
        text = text.replace('</application>', '\n'.join(blocks) + '\n    </application>', 1)
    open(MERGED_MANIFEST, 'w', encoding='utf-8').write(text)


def main():
    if not os.path.exists(FRAMEWORK) or not shutil.which('aapt'):
        sys.exit('aapt and android-framework-res are needed: apt-get install aapt android-framework-res')
    os.makedirs(CLASSES, exist_ok=True)
    libs = [unpack(a) for a in sorted(glob.glob(os.path.join(AARS, '*.aar')))]
    res_dirs = [os.path.join(ROOT, 'src', 'main', 'res')]
    packages = list(OWN_EXTRA_PACKAGES)
    for dest in libs:
        res = os.path.join(dest, 'res')
        rtxt = os.path.join(dest, 'R.txt')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = aar_package(dest)
            if pkg not in packages:
                packages.append(pkg)
    merge_manifest(libs)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MERGED_MANIFEST]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', GEN, '-F', APK]
    run(cmd)
    add_lstar_index()
    cfg = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalsabex.pelnedex\n'
                % (MERGED_MANIFEST, APK))


def add_lstar_index():
    """androidx.core reads ColorStateListItem_android_lStar, which aapt drops with the attr."""
    for f in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        t = open(f, encoding='utf-8').read()
        m = re.search(r'public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);', t)
        if m and 'ColorStateListItem_android_lStar' not in t:
            t = t.replace(m.group(0), m.group(0) + '\n        public static %sint ColorStateListItem_android_lStar = %s;' % (m.group(1) or '', m.group(2)))
            open(f, 'w', encoding='utf-8').write(t)


if __name__ == '__main__':
    main()
