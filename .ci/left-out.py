# Writes README.md's section "Left out of the build" from the pom's exclusion list: for each excluded
# file, the absent packages (../shared/gaps/missing-classes.txt) that it still waits on.
import re, os, collections
missing = set(l.split()[0] for l in open('../shared/gaps/missing-classes.txt') if l.strip())
pom = open('pom.xml').read()
ex = re.findall(r'<exclude>(.*?)</exclude>', pom)
exset = set(p[:-5].replace('/', '.') for p in ex)
groups = collections.OrderedDict()
for p in ex:
    src = open('src/main/java/' + p, encoding='utf-8', errors='replace').read()
    imps = set(re.findall(r'^import\s+(?:static\s+)?([\w.]+)\s*;', src, re.M))
    fq = set(re.findall(r'\b((?:iaik|pl|pelritec|javax|org|com)\.(?:\w+\.)+[A-Z]\w*)', src))
    pkg = os.path.dirname(p).replace('/', '.')
    need = set()
    for i in imps | fq:
        parts = i.split('.')
        for k in range(len(parts), 1, -1):
            c = '.'.join(parts[:k])
            if c in missing:
                need.add('.'.join(parts[:k-1])); break
            if c in exset:
                break
    same = [m for m in missing if m.rsplit('.', 1)[0] == pkg and re.search(r'\b%s\b' % m.rsplit('.', 1)[1], src)]
    if same: need.add(pkg)
    reason = ', '.join(sorted(need)) if need else 'other excluded files of the tree'
    groups.setdefault(pkg, []).append((os.path.basename(p), reason))
out = []
for pkg, files in groups.items():
    byr = collections.OrderedDict()
    for f, r in files: byr.setdefault(r, []).append(f[:-5])
    for r, fs in byr.items():
        out.append('- `%s`: %s. Waits on absent classes of: %s.' % (pkg, ', '.join(fs), r))
readme = open('README.md').read()
start = readme.index('<!-- left-out -->') + len('<!-- left-out -->')
end = readme.index('<!-- /left-out -->')
open('README.md', 'w').write(readme[:start] + '\n' + '\n'.join(out) + '\n' + readme[end:])
