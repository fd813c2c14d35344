#!/usr/bin/env python3
"""Write the placeholder resources into src/main/resources (big-endian; formats as the Java code
reads them). Art and sound are blank; texts are plain English. Run: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):  # truecolor RGBA, one flat opaque colour
    rows = (b'\0' + bytes(rgb + (255,)) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sheet(frames, seqs=((0, 1, [[(0, 0, 0)]]),)):
    """frames: (x, y, w, h) as u8; seqs: (seqFlags, duration, rows of parts (frame, px, py))."""
    d = bytes([0, len(frames)]) + b''.join(bytes(f[a] for f in frames) for a in range(4))
    d += bytes([0, len(seqs)]) + struct.pack('>ii', sum(len(r) for s in seqs for r in s[2]), 0)
    for flags, duration, rows in seqs:
        d += struct.pack('>BHBB', flags, duration, len(rows[0]), len(rows))
        d += b''.join(struct.pack('>Bbb', *p) for r in rows for p in r)
    return d


# IMGZ entry -> (PNG index, frames[, sequences]); entries not listed get a 1x1 frame of PNG 2.
# The game's sheets (Camera2.SHEETS): 0 enemies and 5 the walker (109 sequences, the highest asked
# for is 108), 1 effects (0 hit, 1 explosion, 2 ring, 3 dust, 8..10 overlays), 2 map objects and
# ground decals (sequences 0..25), 3 pickups (frame = item + 2) and 4 map tiles (frame = tile type).
ACTOR = ([(0, 0, 12, 24)], [(2, 400, [[(0, -6, -24)]])] * 109)
IMGZ = {
    0: (6,) + ACTOR, 5: (14,) + ACTOR,
    1: (7, [(0, 0, 26, 26), (0, 0, 6, 6), (0, 0, 4, 4)],
        [(0, 150, [[(1, -3, -3)]]), (0, 600, [[(0, -13, -13)]]), (0, 300, [[(1, -3, -3)]]),
         (0, 300, [[(2, -2, -2)]])] + [(2, 400, [[(2, -2, -30)]])] * 7),
    2: (8, [(0, 0, 20, 20), (0, 0, 16, 8)],
        [(2, 400, [[(1, -8, -4)] if 19 <= s <= 23 else [(0, -10, -20)]]) for s in range(26)]),
    3: (12, [(0, 0, 8, 8)] * 18),
    4: (13, [(0, 0, 26, 26), (0, 0, 26, 26), (0, 0, 1, 1)]),  # floor, water, wall (shows black)
    11: (3, [(0, 0, 3, 3), (0, 0, 2, 2), (0, 0, 2, 2), (0, 0, 1, 1)]),  # particles
    18: (5, [(0, 0, 8, 8)] + [(0, 0, 6, 6)] * 4 + [(0, 0, 8, 6)] * 2 + [(0, 0, 6, 8)] * 2
         + [(0, 0, 8, 8)] * 3 + [(0, 0, 4, 12)] * 2),  # menu panel: 1..4 corners, 5..8 edges, 12/13 caps
}
# PNG index -> colour; size is width x height, or (for sheets) the extent of the frames cut from it.
PNGS = {1: (70, 80, 100), 2: (128, 128, 128), 3: (200, 180, 120), 4: (150, 110, 70),
        6: (170, 60, 50), 7: (250, 160, 40), 8: (120, 85, 50), 12: (230, 210, 60), 13: (50, 90, 45),
        14: (60, 110, 200),
        5: (110, 90, 60), 9: (235, 230, 210), 10: (235, 230, 210), 11: (235, 230, 210), 20: (90, 60, 60)}
SIZES = {1: (180, 240), 2: (1, 1), 4: (30, 65), 20: (180, 240)}
FONTS = [(10, 20), (7, 12), (4, 6)]  # fixed advance (also the line height, via '*') and cell height

os.makedirs(OUT, exist_ok=True)
entries = [IMGZ.get(i, (2, [(0, 0, 1, 1)])) for i in range(max(IMGZ) + 1)]
descs = [sheet(*e[1:]) for e in entries]
pos, index = 1 + 5 * len(entries), bytes([len(entries)])
for e, d in zip(entries, descs):
    index, pos = index + struct.pack('>Bi', e[0], pos), pos + len(d)
    w, h = SIZES.get(e[0], (1, 1))
    SIZES[e[0]] = (max([w] + [f[0] + f[2] for f in e[1]]), max([h] + [f[1] + f[3] for f in e[1]]))
for i, (adv, cell) in enumerate(FONTS):
    SIZES[9 + i] = (adv, cell)
    put('FON%d.fnt' % i, bytes([95]) + b''.join(bytes([c, 0, 0, adv, 0]) for c in range(32, 127)))

put('IMGZ', index + b''.join(descs))
for n, rgb in PNGS.items():
    put('PNG_%d' % n, png(*SIZES[n], rgb))
put('TBR1.png', png(184, 80, (60, 60, 60)))
put('TBR2.png', png(184, 80, (90, 90, 115)))
put('MENU.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0')
for name in 'LOGO JUN1 JUN2 CIT1 CIT2 BOSS YWIN YLOS'.split():
    put(name + '.dat', bytes(8))

# Menu labels get ids 1..27 (they are also the action codes handleAction receives).
PAGES = ['CONTROLS', 'MOVING', 'COVER', 'WEAPONS', 'AMMO', 'ENEMIES', 'PICKUPS', 'POWER-UPS', 'STAGES']
LABELS = ['MAIN MENU', 'HELP', 'OPTIONS', 'HOW TO PLAY', 'RECORDS', 'CREDITS', 'LANGUAGE', 'NAME',
          'DIFFICULTY', 'SELECT SLOT', 'MORE GAMES', 'PLAY', 'EXIT', 'CONTINUE', 'NEW GAME', 'EASY',
          'NORMAL', 'HARD'] + PAGES
L = {s: i + 1 for i, s in enumerate(LABELS)}
TEXT = {L[s]: s for s in LABELS}
TEXT.update({76: 'EMPTY', 167: 'LOADING', 225: 'PRESS A KEY', 238: 'SOUND OFF', 239: 'SOUND ON',
             274: 'VIBRATION OFF', 275: 'VIBRATION ON',
             94: 'A small band of rebels waits in the hills. You lead them through '
                 'the jungle and into the city, one stage at a time. Keep your head down, count your '
                 'bullets and bring everyone home.',
             131: 'Move with the arrow keys or with 2, 4, 6 and 8. Fire with 5 or the centre key. '
                  'Walk next to a wall, a crate or a car to take cover behind it; enemies cannot hit '
                  'you while you hide, but you can still shoot back. Push light objects to open a '
                  'path, or jump over low ones. Each weapon has its own ammunition, shown at the '
                  'bottom of the screen; pick up boxes to refill it. Medals give points and the two '
                  'power-ups help for a short time. A stage is won when every enemy has fallen. Your '
                  'game is saved after each stage, so you can continue it later from the menu.'})
TEXT.update(zip(range(134, 152), ['FIRST AID', 'MEDIKIT', 'PISTOL'] + ['WEAPON %d' % n for n in range(2, 8)]
                + ['EXTRA LIFE'] + ['AMMO FOR WEAPON %d' % n for n in range(3, 7)]
                + ['BOOBY TRAP!', 'MEDAL', 'POWER-UP: SPEED', 'POWER-UP: SHIELD']))
LANGS = ['English', 'Spanish', 'Portuguese', 'French', 'Italian', 'German']
TEXT.update(zip(range(154, 160), LANGS))
TEXT.update(zip(range(172, 181), [
    'Arrow keys or 2, 4, 6, 8 move. 5 or the centre key fires. The left soft key changes weapon '
    'and 0 rolls. The right soft key saves and leaves.',
    'Walk around walls and water. Enemies close in when they see you.',
    'Stand next to an object to hide behind it. Shots cannot reach you there.',
    'Pick up new weapons on the way and switch between the ones you own.',
    'Every weapon but the pistol needs ammunition. Ammo boxes refill it.',
    'Soldiers shoot from afar, others rush at you. Bosses take many hits.',
    'Walk over an item to take it. Watch out for booby traps.',
    'Speed makes you run fast and the shield keeps you safe, both for a short time.',
    'Clear every enemy to finish a stage. There are five stages in all.']))

C, TOP = 100, 276  # ids below C go in the f file, the rest in the s file
enc = lambda s: struct.pack('>H', len(s.encode('latin-1'))) + s.encode('latin-1')
for n, lang in enumerate(LANGS):
    t = [TEXT.get(i, '') for i in range(TOP)]
    if n:
        t[94] = '(%s) %s' % (lang, t[94])
    put('FLANG_%df' % n, struct.pack('>H', C) + b''.join(map(enc, t[:C])))
    body, offs = b'', []
    for s in t[C:]:
        offs.append(2 + 2 * (TOP - C) + len(body))
        body += enc(s)
    put('FLANG_%ds' % n, struct.pack('>%dH' % (1 + len(offs)), len(offs), *offs) + body)

# main.mnu: per state 0..23 (title, parent, [(item, target)]); -1 = none, -2 = the player's name.
HOW, PG = L['HOW TO PLAY'], [L[p] for p in PAGES]
MENU = [(L['MAIN MENU'], 25, [(L['PLAY'], 10), (L['OPTIONS'], 2), (L['HELP'], 1), (L['RECORDS'], 4),
                              (L['CREDITS'], 5), (L['MORE GAMES'], 23), (L['EXIT'], 26)]),
        (L['HELP'], 0, [(HOW, 3)] + [(p, 14 + i) for i, p in enumerate(PG)]),
        (L['OPTIONS'], 0, [(238, -1), (274, -1), (L['LANGUAGE'], 6)]),
        (HOW, 1, []), (L['RECORDS'], 0, []), (L['CREDITS'], 0, []),
        (L['LANGUAGE'], 2, [(i, -1) for i in range(154, 160)]), (-1, 0, []),
        (L['NAME'], 10, []), (-2, 8, [(L[d], 31) for d in ('EASY', 'NORMAL', 'HARD')]),
        (L['SELECT SLOT'], 0, [(76, 8)] * 3), (-2, 10, [(L['CONTINUE'], 32), (L['NEW GAME'], 29)]),
        (-1, 0, []), (-1, 0, [])] + [(p, 1, []) for p in PG] + [(L['MORE GAMES'], 0, [])]
put('main.mnu', bytes([len(MENU)]) + b''.join(
    struct.pack('>hhB', t, p, len(it)) + b''.join(struct.pack('>ih', *x) for x in it) for t, p, it in MENU))

# /LVL<n>: u8 width, u8 height, the tiles column by column as u16 (low byte the tile type: 0 floor,
# 1 water, 2 wall; bits 8..15 the blocked 2 x 2 sub-cells), the walker's s16 x, s16 y, then u8 U
# units (7 x s32, the arguments of Actor's full constructor; s16 x, s16 y; u8 setAnim id; u8 D,
# D x u8 items dropped) and u8 O objects (u8 type id, s16 x, s16 y). Positions are pixels.
SOLDIER = 0x1001013  # Actor.spriteIds[19]
UNITS = {'E': (SOLDIER, 30, 1, 5), 'P': (SOLDIER, 30, 1, 8), 'X': (SOLDIER | 0x40000, 200, 3, 5)}
OBJECTS = {'C': 42, 'W': 4, 'A': 10, 'L': 9, 'T': 14, 'g': 19}  # cover, pickups, a decal
TILES = {'#': 0xff02, '~': 1, 'C': 0x0f00}  # cover blocks the upper sub-cells of its tile
DROPS = [[3, 15], [0, 15], [16], [17]]  # pistol, medal, first aid, the two power-ups
LEVELS = [
    ['..E...E.', '........', '..g.....', '....C...', '~~~.....', '~~~...T.', '........', '.A....L.',
     '...C....', '........', '.W.S....'],
    ['.E....E.', '...~~...', '...~~...', '.C....C.', '........', '..P.....', '........', '.g..A...',
     '...C....', '........', '...S..L.'],
    ['.E..E.E.', '........', '.##..##.', '........', '.C..C...', '.....T..', '...P....', '..A..g..',
     '...C....', '........', '...S....'],
    ['.E.E..E.', '..~~~...', '........', '.C....C.', '.P......', '........', '.##..##.', '..A..T..',
     '...C....', '........', '...S..L.'],
    ['...X....', '........', '.E....E.', '........', '.C....C.', '........', '..A..A..', '........',
     '...C....', '........', '...S..L.'],
]
for n, inner in enumerate(LEVELS):
    rows = ['#' * 10] + ['#%s#' % r for r in ['........'] + inner] + ['#' * 10]
    at = [(c, x * 26 + 13, y * 26 + 13) for y, r in enumerate(rows) for x, c in enumerate(r)]
    d = bytes([10, len(rows)]) + b''.join(struct.pack('>H', TILES.get(r[x], 0)) for x in range(10) for r in rows)
    d += struct.pack('>hh', *[p[1:] for p in at if p[0] == 'S'][0])
    units = [p for p in at if p[0] in UNITS]
    d += bytes([len(units)])
    for i, (c, x, y) in enumerate(units):
        flags, health, weapon, anim = UNITS[c]
        drops = DROPS[i % len(DROPS)]
        d += struct.pack('>7ihhBB', 0, flags, i + 1, health, 0, weapon, 0, x, y, anim, len(drops)) + bytes(drops)
    objects = [p for p in at if p[0] in OBJECTS]
    d += bytes([len(objects)]) + b''.join(struct.pack('>Bhh', OBJECTS[c], x, y) for c, x, y in objects)
    put('LVL%d' % n, d)
