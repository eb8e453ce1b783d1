#!/usr/bin/env python3
"""Computes left-out.txt: the mod's files that don't compile yet.

Compiles every file of src/main/java against the stand-ins (stubs/) and the libraries, drops
the files with errors and repeats until the rest compiles. No -sourcepath is given, so a
dropped file can't come back in through a file that names it. Each line of left-out.txt is
"path<TAB>first error".

    python3 tools/left_out.py              # recompute left-out.txt
    python3 tools/left_out.py --errors F   # one pass over all files; every error into F
    python3 tools/left_out.py --check F    # the same, with stubs/ compiled from source in the
                                           # same pass (no mvn; errors of stand-ins too)
"""
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src", "main", "java")
ERROR = re.compile(r"^(/[^:]+\.java):(\d+): error: (.*)$")


def run(*args):
    subprocess.run(args, cwd=ROOT, check=True)


def classpath():
    run("mvn", "-B", "-q", "-DskipTests", "install", "-pl", "stubs", "-am")
    out = os.path.join(ROOT, "mod", "target", "classpath.txt")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    run("mvn", "-B", "-q", "dependency:build-classpath", "-pl", "mod", "-Dmdep.outputFile=" + out)
    with open(out) as f:
        return os.path.join(ROOT, "stubs", "target", "classes") + os.pathsep + f.read().strip()


def compile_once(files, cp):
    """Returns {file: [(line, message), ...]} for the files that have errors."""
    with tempfile.TemporaryDirectory() as tmp:
        listing = os.path.join(tmp, "files.txt")
        with open(listing, "w") as f:
            f.write("\n".join('"%s"' % p for p in files))
        proc = subprocess.run(
            ["javac", "-J-Xmx8g", "-d", os.path.join(tmp, "out"), "-cp", cp, "-proc:none",
             "-implicit:none", "-encoding", "UTF-8", "-nowarn", "-Xmaxerrs", "1000000",
             "-XDshould-stop.ifError=FLOW", "-XDshould-stop.ifNoError=FLOW", "@" + listing],
            capture_output=True, text=True)
    errors = {}
    for line in (proc.stdout + proc.stderr).splitlines():
        m = ERROR.match(line)
        if m:
            errors.setdefault(m.group(1), []).append((int(m.group(2)), m.group(3)))
    if proc.returncode != 0 and not errors:
        sys.exit("javac failed without file errors:\n" + proc.stderr[-4000:])
    return errors


def main():
    files = sorted(os.path.join(dp, n) for dp, _, ns in os.walk(SRC) for n in ns if n.endswith(".java"))
    if len(sys.argv) == 3 and sys.argv[1] == "--check":
        saved = os.path.join(ROOT, "mod", "target", "classpath.txt")
        if not os.path.exists(saved):
            classpath()
        with open(saved) as f:
            cp = f.read().strip()
        stubs = os.path.join(ROOT, "stubs", "src", "main", "java")
        files += sorted(os.path.join(dp, n) for dp, _, ns in os.walk(stubs) for n in ns if n.endswith(".java"))
    else:
        cp = classpath()
    if len(sys.argv) == 3 and sys.argv[1] in ("--errors", "--check"):
        errors = compile_once(files, cp)
        with open(sys.argv[2], "w") as f:
            for path in sorted(errors):
                for line, message in errors[path]:
                    f.write("%s:%d: %s\n" % (os.path.relpath(path, ROOT), line, message))
        print("%d files with errors of %d" % (len(errors), len(files)))
        return
    left = {}
    remaining = files
    while True:
        errors = compile_once(remaining, cp)
        print("pass: %d files, %d with errors" % (len(remaining), len(errors)), flush=True)
        if not errors:
            break
        for path, found in errors.items():
            line, message = found[0]
            left[path] = "%d: %s" % (line, message)
        remaining = [p for p in remaining if p not in errors]
    with open(os.path.join(ROOT, "left-out.txt"), "w") as f:
        for path in sorted(left):
            f.write("%s\t%s\n" % (os.path.relpath(path, ROOT), left[path]))
    print("%d of %d files left out" % (len(left), len(files)))


if __name__ == "__main__":
    main()
