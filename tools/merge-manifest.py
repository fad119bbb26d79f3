#!/usr/bin/env python3
"""Merges the libraries' manifests into the app's, as the Android build's manifest merger does:
each library's <application> components and <uses-permission> go into the app's manifest, with
${applicationId} set to the app's package; a component whose class is not on the class path
(part of a library not served here) is left out.
Usage: merge-manifest.py app.xml out.xml classes-dir lib.xml..."""
import os, re, sys
app, out, classes, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
def present(element):
    m = re.search(r'android:name="([^"]+)"', element)
    return not m or os.path.exists(os.path.join(classes, m.group(1).replace(".", "/") + ".class"))
text = open(app).read()
pkg = re.search(r'package="([^"]+)"', text).group(1)
comps, perms = {}, []
for lib in libs:
    s = re.sub(r"<!--.*?-->", "", open(lib).read(), flags=re.S)
    perms += [p for p in re.findall(r"<uses-permission\b[^>]*/>", s) if p not in text and p not in perms]
    m = re.search(r"<application\b[^>]*>(.*)</application>", s, re.S)
    if m:
        inner = re.sub(r"<(activity|service|receiver|provider)\b[^>]*?(?:/>|>.*?</\1>)", "", m.group(1), flags=re.S)
        for meta in re.findall(r"<meta-data\b[^>]*/>", inner):
            comps.setdefault(re.search(r'android:name="([^"]+)"', meta).group(1), meta)
        for e in re.finditer(r"<(activity|service|receiver|provider)\b[^>]*?(?:/>|>(.*?)</\1>)", m.group(1), re.S):
            name = re.search(r'android:name="([^"]+)"', e.group(0)).group(1)
            if not present(e.group(0)):
                continue
            if name in comps and comps[name].endswith("/>"):  # declared by two libraries: keep the children
                comps[name] = e.group(0)
            elif name in comps:
                comps[name] = comps[name].replace("</" + e.group(1) + ">", (e.group(2) or "") + "</" + e.group(1) + ">")
            else:
                comps[name] = e.group(0)
body = "\n        ".join(comps.values()).replace("${applicationId}", pkg)
body = re.sub(r'\s+tools:\w+="[^"]*"', "", body)
text = text.replace("</application>", body + "\n    </application>", 1)
text = re.sub(r"(<application\b)", "\n    ".join(perms) + "\n    \\1", text, count=1)
open(out, "w").write(text)
