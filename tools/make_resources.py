#!/usr/bin/env python3
"""Writes the placeholder resources the game opens (src/main/resources): the archives "/1".."/21"
and the string tables "/EN", "/EN2", in the formats the game's own readers parse (GameCanvas
loadArchive/readObject/loadStringTable, Sprite.load). Blank art, placeholder strings and the
smallest data tables that let each job run on more than one item. Run: python3 tools/make_resources.py"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def archive(entries):
    """Single-segment archive; every entry stored raw (flag byte 0)."""
    n = len(entries)
    header = struct.pack('<HHH', n, 1, 0)
    base = len(header) + 4 * (n + 1)
    body, offs = b'', []
    for payload in entries:
        offs.append(base + len(body))
        body += b'\0' + payload
    offs.append(base + len(body))
    return header + b''.join(struct.pack('<I', o) for o in offs) + body


def arr(kind, values):
    """Flat typed array: byte[] (b), short[] (s, i16) or int[] (i, i32)."""
    t, size = {'b': (0, 0), 's': (1, 1), 'i': (2, 2)}[kind]
    n = len(values)
    wide = n > 255
    hdr = bytes([(size << 4) | (8 if wide else 0) | t]) + (struct.pack('<H', n) if wide else bytes([n]))
    fmt = {'b': '<b', 's': '<h', 'i': '<i'}[kind]
    return hdr + b''.join(struct.pack(fmt, v) for v in values)


def arr2(kind, rows):
    """T[][] of flat rows."""
    t = {'b': 4, 's': 5, 'i': 6}[kind]
    n = len(rows)
    wide = n > 255
    hdr = bytes([(2 << 4) | (8 if wide else 0) | t]) + (struct.pack('<H', n) if wide else bytes([n]))
    return hdr + b''.join(arr(kind, r) for r in rows)


def strtable(strings):
    data = [s.encode('utf-8') for s in strings]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return struct.pack('<I', len(data)) + b''.join(struct.pack('<I', e) for e in ends) + b''.join(data)


def sheet(frames=400, anims=64, w=8, h=8, font=False, modules=None, parts=None):
    """A blank sheet in Sprite.load's layout: `frames` frames, `anims` two-step animations and eight
    palettes. By default one plain w x h module that every frame shows; `modules` = [(type, w, h,
    colour index)] and `parts` = {frame: [(module, x, y)]} give frames of their own. A font sheet
    has a glyph frame per char code."""
    modules = modules or [(0, w, h, 2 if font else 1)]
    parts = parts or {}
    out = bytes([1 if font else 0]) + struct.pack('<H', len(modules))
    out += b''.join(struct.pack('<BHH', t, mw, mh) for t, mw, mh, _ in modules)
    out += struct.pack('<H', frames)
    for f in range(frames):
        placed = parts.get(f, [(0, 0, 0)])
        xs = [x for _, x, _ in placed] or [0]
        ys = [y for _, _, y in placed] or [0]
        x0, y0 = min(xs), min(ys)
        x1 = max(x + modules[m][1] for m, x, _ in placed)
        y1 = max(y + modules[m][2] for m, _, y in placed)
        out += struct.pack('<hhHH', x0, y0, x1 - x0, y1 - y0) + bytes([len(placed)])
        out += b''.join(struct.pack('<HhhB', m, x, y, 0) for m, x, y in placed)
        out += bytes([1]) + struct.pack('<hhHH', x0, y0, x1 - x0, y1 - y0)
    out += struct.pack('<H', anims)
    for a in range(anims):
        out += bytes([2])
        for s in range(2):
            out += struct.pack('<HBhhB', (a + s) % frames, 2, 0, 0, 0)
    colours = [0x00000000, 0xFF808080, 0xFFFFFFFF, 0xFF000000]
    out += bytes([8]) + struct.pack('<H', len(colours))
    for _ in range(8):
        out += b''.join(struct.pack('<I', c) for c in colours)
    for t, mw, mh, colour in modules:
        if t == 0:
            out += bytes([colour]) * (mw * mh)
    if font:
        out += bytes([h + 2, 2]) + struct.pack('<b', 1)
    return out


# The stage (city) points of the world map, one per stage id, spread over its 400-px strip.
STAGES = 40
POINTS = [((i * 97) % 400, 20 + (i * 53) % 160) for i in range(STAGES)]


def world_map():
    """"/15" entry 0 (slot 19): frame 0 = a 4x4 dot at each stage's point (getPoints(0) = x, y per
    stage id), frame 1 = the 400x195 map behind them."""
    return sheet(modules=[(0, 4, 4, 2), (0, 400, 195, 1)],
                 parts={0: [(0, x, y) for x, y in POINTS], 1: [(1, 0, 0)]})


# The chase's goals: "/15" entry 5 (slot 57) frame 0 holds type-5 modules on the 400x195 strip, one
# module per scene width (initFindGame takes the modules whose width is itemCodes[scene]), seven
# goals per scene; "/6" object 10 gives each part of that frame its name text (column 0).
GOAL_WIDTHS = [4, 6, 7, 8, 9, 10]
GOALS = [((k * 61 + 13) % 400, 10 + (k * 37) % 170) for k in range(7 * len(GOAL_WIDTHS))]


def goal_sheet():
    return sheet(modules=[(0, 8, 8, 1)] + [(5, w, 6, 0) for w in GOAL_WIDTHS],
                 parts={0: [(1 + k // 7, x, y) for k, (x, y) in enumerate(GOALS)]})


# The eight regions of the memory-pad map, relative to the map's anchor (120, 145).
PADS = [(-85 + (i % 4) * 44, -65 + (i // 4) * 34) for i in range(8)]


def pad_sheets():
    """"/9" entries 5 and 6 (slots 30 and 68): frame 0 of the map sheet is the map, frames 1..8 its
    regions in grey; frame i of the pad sheet is region i lit (white), its module 0 the pad rect."""
    region = [(0, x, y) for x, y in PADS]
    area = sheet(modules=[(0, 8, 8, 1), (0, 180, 70, 3), (0, 40, 30, 1)],
                 parts=dict([(0, [(1, -90, -70)])] + [(i + 1, [(2, x, y)]) for i, (_, x, y) in enumerate(region)]))
    pads = sheet(modules=[(0, 40, 30, 2)], parts=dict((i, [p]) for i, p in enumerate(region)))
    return [area, pads]


def stage_row(i):
    """"/6" object 0 row of stage i: c0 name text, c1 group row of object 1 (ten groups), c3 the
    distance value, c4 a count, c11 -1 (random start rotation), c12/c13 its picture in "/13", from
    c20 the filter rows (object 5) of its witnesses, -9999, one variant offset."""
    row = [0] * 20 + [i % 5, -9999, 0]
    row[0], row[1], row[3], row[4], row[11], row[12] = 1100 + i, i % 10, 1000 + 250 * i, 100 + i, -1, i
    return row


def item_row(i):
    """"/6" object 2 row of item i: c0 its sheet in "/10", c1 its animation, c4/c5 texts, from c6 the
    filter rows (object 5) it may take witnesses from (all five), -9999, then the slot kinds it
    allows (values v give bit 1 << v in setupStage's handleCommand: 1..7, and 9 - the witness
    location of kind 22, where a case's week starts - for the witness, item 6, alone)."""
    return [i % 16, i % 8, 0, 0, 1400 + i, 1480 + i, 0, 1, 2, 3, 4, -9999, 1, 2, 3, 4, 5, 6, 7] + ([9] if i == 6 else [])


def link_row(l):
    """"/6" object 3 row l: the items a location of link l may show. Even rows hold the witness
    (item 6, the only item the hub lets the player enter), odd rows four other items."""
    return [6] if l % 2 == 0 else [(4 * l + j) % 64 + 1 for j in range(5) if (4 * l + j) % 64 + 1 != 6][:4]


def suspect_row(i):
    """"/6" object 7 row of suspect i (250 rows: the culprit is one of 0..249): c0..c4 the traits as
    text ids 508/512/519/524/531 + value (value ranges 2, 5, 3, 5, 5 as the search edits them; no
    two suspects alike), c5/c6 texts, c7..c18 (animation, palette) of portrait layers 0..5 ("/12"
    chunks 0..5), c19 -1 (no second animation)."""
    traits = [509 + i % 2, 513 + i // 2 % 5, 520 + i // 10 % 3, 525 + i // 30 % 5, 532 + i // 150 % 5]
    return traits + [600 + i, 1560 + i] + [i % 8, i % 4] * 6 + [-1]


# "/6" object 8, the script table (opcodes: 0 w wait code w, 1 t s message text t in style s and wait
# until dismissed, 7 n markDone(n), 29/30 pointer off/on); the rest are pairs of zero waits. Row 0 is
# the first case's tutorial at HQ, row 4 the prompt at HQ while event 1 is undone (practice; like row 0
# it leaves the pointer on and marks event 50, which a loaded case reads), rows 24..26 the
# hint prompts of events 33..35, row 21 the memory-pads challenge the hub runs at stage 1 in case 11
# until event 28 (wait code 12 until the scene's area 1 is tapped, then op 41), rows 28/29 its result
# lost/won. The case end at HQ
# (8 tally screen 11, wait 4 for its key, 14 rank + 1, 9 rank-up panel, 10 unlock panel, 61 save):
# row 1, then row 2 when the rank points pass the next rank, row 3 at the close. The
# story's end (case 12 solved): row 38 opens the rank page (34), whose ending step then runs row 31
# (50 credits prompt, 57 practice unlocked, 61 save). Row 0 marks event 50 (the pointer shown), so a
# loaded case starts with the pointer on, and event 1 (in story play the tutorial stands for row 4's
# prompt), so the first case's end runs rows 1..3 too (row 4 there as the first case's story row).
# The special cases' rows mark the events that the hub's travel guard and the HQ machine wait for:
# row 9, case 6's row at HQ after case 5's end, event 37 (travel from HQ); row 17, case 4 at stage 1,
# waits on code 11 (the full stack of area 0 tapped) and marks event 12 (travel from stage 1); row 22,
# case 8 at stage 3, waits on code 33 (stage 3's area 2) and marks event 27. Back at HQ (phase 2) rows
# 18 (case 4) and 20 (case 8) mark events 13 and 25, after which phase 3 runs row 3.
SCRIPTS = {0: [29, 1, 300, 0, 30, 7, 50, 7, 0, 7, 1], 1: [8, 0, 4], 2: [14, 9, 10, 61], 3: [61],
           4: [1, 304, 0, 30, 7, 50, 7, 1], 31: [50, 57, 61], 38: [34],
           24: [1, 301, 0, 7, 33], 25: [1, 302, 0, 7, 34], 26: [1, 303, 0, 7, 35],
           21: [0, 12, 41], 28: [1, 305, 0, 7, 28], 29: [1, 306, 0, 7, 28, 7, 29],
           9: [7, 37], 17: [0, 11, 7, 12], 18: [7, 13], 20: [7, 25], 22: [0, 33, 7, 27]}


# The spots of a city's locations on its screen (tag-4 records of "/19"), all in the scene (x under
# 240: the pointer hovers no location in the panel column).
SPOTS = [(20 + 33 * k, 100 + 30 * (k % 3)) for k in range(7)]


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def png(w, h):
    import zlib
    raw = b''.join(b'\0' + b'\0\0\0' * w for _ in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def level_chunk(i):
    """Records of i16: tag, ?, x, y, len, then len values: a screen clip, the home position and, in
    every city but 0, the locations (tag 4: s5 link row of "/6" object 3, s7 flag, s8 kind): seven of
    kind 0 (story placement) and five of kind 4 (the scripted first case) on the same spots; the
    scene's areas (tag 5: x, y, s5 width, s6 height, s7 label text), above the spots: HQ's four tools,
    a city's first two activities (at stage 1 area 0 is the stack, object 0, and area 1 its task;
    stage 3 has a third, area 2, which the hub answers there).
    Cities 1 and 3 have one object (tag 3: s5 row 0 of "/6" object 4, no link, chance 100 of 100,
    always, standing): stage 1's stack under area 0, which the hub's area 0 raises, and the visitor
    whose animation the hub's travel guard at stage 3 reads."""
    recs = [0, 0, 0, 0, 2, 320, 210] + [6, 0, 160, 200, 3, 0, 0, 0]
    for k in range(4 if i == 0 else 3 if i == 3 else 2):
        recs += [5, 0, 20 + 50 * k, 20, 3, 40, 30, 1300 + k]
    if i == 1:
        recs += [3, 0, 40, 50, 12, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0]
    if i > 0:
        for kind, spots in ((0, SPOTS), (4, SPOTS[:5])):
            for k, (x, y) in enumerate(spots):
                recs += [4, 0, x, y, 4, (i + k) % 40, 0, -1, kind]
    if i == 3:
        recs += [3, 0, 200, 180, 12, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0]
    return b''.join(struct.pack('<h', v) for v in recs)


def main():
    os.makedirs(OUT, exist_ok=True)
    sine = [int(round(256 * math.sin(i * math.pi / 128))) for i in range(65)]
    files = {
        '1': [arr('i', sine), arr('i', sine)],
        '2': [sheet(font=True, frames=128, w=5, h=7) for _ in range(4)] + [arr('s', [c if 32 < c < 128 else -1 for c in range(256)])],
        '3': [midi() for _ in range(23)],
        '4': [sheet()],
        '5': [png(320, 222), png(12, 12)],
        '6': [arr2('s', [stage_row(i) for i in range(STAGES)]),
              arr2('s', [[1150 + g, 0, 1200 + g, 1250 + g, 0, 0, 0, 0] for g in range(50)]),
              arr2('s', [item_row(i) for i in range(70)]),
              arr2('s', [link_row(l) for l in range(40)]),
              # object 4: an object kind's animation choices (buildLayout picks one by the seed): 0 only
              arr2('s', [[0] for _ in range(40)]),
              arr2('s', [[10 * r + j for j in range(12)] for r in range(5)] + [[-1] for _ in range(35)]),
              arr2('s', [[0] * 11 + [-9999, 0, -9998, 0, 0, 0, 0] for _ in range(90)]),
              arr2('s', [suspect_row(i) for i in range(250)]),
              arr2('s', [SCRIPTS.get(r, [0] * 8) for r in range(40)]),
              arr2('s', [[-1] * 40 for _ in range(11)]),
              arr2('s', [[1100 + k % STAGES] for k in range(len(GOALS))])],
        # "/8" chunk 0 frames 70/71: the tally's rank bar (empty/filled), which grows by its width per 1.8 s.
        '8': [sheet(modules=[(0, 8, 8, 1), (0, 180, 6, 1)], parts={70: [(1, 0, 0)], 71: [(1, 0, 0)]})]
             + [sheet() for _ in range(4)],
        # "/9" entry 14 (slot 70): the flight's and the activities' tap effect's sprite, 16x16 so the
        # effect shows around the 8x8 pointer it starts under.
        '9': [sheet() for _ in range(5)] + pad_sheets() + [sheet() for _ in range(7)] + [sheet(w=16, h=16)],
        '10': [sheet() for _ in range(24)],
        '12': [sheet() for _ in range(11)],
        '13': [sheet() for _ in range(STAGES)],
        '14': [sheet()],
        '15': [world_map()] + [sheet() for _ in range(4)] + [goal_sheet(), sheet()],
        '16': [sheet() for _ in range(8)],
        '17': [sheet() for _ in range(8)],
        '18': [sheet() for _ in range(8)],
        '19': [level_chunk(i) for i in range(40)],
        '20': [sheet() for _ in range(7)],
        '21': [sheet() for _ in range(8)],
    }
    # String 100 (about line 0) is formatted with the MIDlet-Version: it carries the "%s0" slot.
    strings = strtable(['S%04d' % i + (' %s0' if i == 100 else '') for i in range(2048)])
    files['EN'] = [strings, strings, strings]
    files['EN2'] = [strings, strings, strings]
    for name, entries in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(archive(entries))


if __name__ == '__main__':
    main()
