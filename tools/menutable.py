#!/usr/bin/env python3
"""Writes the menu table (resource 65552) from its text source.

Usage: python3 tools/menutable.py [tools/menu.txt] [src/main/resources/65552]
Layout as DCScissors.loadState, buildState, loadSecondaryData and loadTertiaryData read it.
"""
import struct, sys

src = sys.argv[1] if len(sys.argv) > 1 else "tools/menu.txt"
out = sys.argv[2] if len(sys.argv) > 2 else "src/main/resources/65552"
counts, events, first, records, groups = None, [], 0, {}, {}

def pic(p):
    """- none; N image; Ns sprite image; Na animated frame."""
    if p == "-":
        return struct.pack(">iB", -1, 255)
    kind = {"s": 1, "a": 2}.get(p[-1], 0)
    return struct.pack(">iB", int(p.rstrip("sa")), kind)

def command(v):
    cmd, _, event = v.partition(":")
    return struct.pack(">bB", int(cmd), int(event) if event else 255)

panel = None
for line in open(src, encoding="utf-8"):
    w = line.split("#")[0].split()
    if not w:
        continue
    if w[0] == "counts":
        counts = [int(x) for x in w[1:4]]
    elif w[0] == "events":
        events = [-1] * int(w[1])
    elif w[0] == "first":
        first = int(w[1])
    elif w[0] == "event":
        events[int(w[1])] = int(w[2])
    elif w[0] == "panel":
        kv = dict(x.split("=") for x in w[3:])
        sid = int(w[1])
        groups[sid] = int(w[2])
        panel = [kv, []]
        records[sid] = panel
    elif w[0] in ("links", "check"):
        sid = int(w[1])
        groups[sid] = int(w[2])
        vals = [int(x) & 0xFF for x in w[3:]]
        records[sid] = bytes(([len(vals)] if w[0] == "links" else []) + vals)
    elif w[0] == "text":
        panel[1].append(struct.pack(">Bi", 4, int(w[1])) + pic(w[2] if len(w) > 2 else "-"))
    elif w[0] == "item":
        panel[1].append(struct.pack(">Bi", 0, int(w[1])) + pic(w[3] if len(w) > 3 else "-") + pic("-") * 2 + struct.pack(">B", int(w[2]) & 0xFF))
    elif w[0] == "value":
        panel[1].append(struct.pack(">Bi", 2, int(w[1])) + pic("-") * 4 + struct.pack(">BBB", int(w[2]), int(w[3]), int(w[4]) & 0xFF))
    elif w[0] == "option":
        opts = [int(x) for x in w[3].split(",")]
        panel[1].append(struct.pack(">Bi", 1, int(w[1])) + pic("-") * 4 + struct.pack(">B", len(opts))
                        + b"".join(struct.pack(">i", o) for o in opts) + pic("-") * len(opts) + struct.pack(">B", int(w[2]) & 0xFF))
    elif w[0] == "skip":
        panel[1].append(struct.pack(">BBii", 3, 0, int(w[1]), int(w[2])) + pic("-") * 3 + b"\0\0")
    else:
        raise SystemExit("unknown line: " + line)

total = sum(counts)
head = struct.pack(">B", len(events)) + b"".join(struct.pack(">h", e) for e in events) + b"\0" + bytes(counts)
head += b"".join(struct.pack(">b", groups.get(i, -1)) for i in range(total))
body, offsets = b"", []
start = len(head) + 2 * total + 1
for i in range(total):
    rec = records.get(i)
    if isinstance(rec, list):
        kv, items = rec
        rec = (struct.pack(">Bbbi", len(items), int(kv.get("type", 1)), int(kv.get("align", 1)), int(kv.get("title", -1)))
               + pic(kv.get("pic", "-")) + struct.pack(">B", int(kv.get("talign", 1)))
               + command(kv.get("left", "-1")) + command(kv.get("right", "-1")) + struct.pack(">b", int(kv.get("style", 0)))
               + b"".join(items))
    elif rec is None:
        rec = bytes(5) if i < counts[0] else (b"\0" if i < counts[0] + counts[1] else b"\xff\xff")
        if i < counts[0]:
            rec = struct.pack(">Bbbi", 0, 1, 1, -1) + pic("-") + b"\1" + command("-1") + command("-1") + b"\0"
    offsets.append(start + len(body))
    body += rec
data = head + b"".join(struct.pack(">H", o) for o in offsets) + bytes([first]) + body
assert start + len(body) < 32768
open(out, "wb").write(data)
print(out, len(data), "bytes")
