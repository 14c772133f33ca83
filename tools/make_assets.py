#!/usr/bin/env python3
"""Writes the game's data files and placeholder art under src/main/assets.

Run from anywhere: python3 tools/make_assets.py. Python 3 standard library only.
Byte layouts follow the reading code (Stage.load, Entity.read, Scene.loadStageData,
Actor.load, Animation.loadAll and Animation(String,int), Fighter/PlayerCharacter/Monster.load,
Party.load, GameData.readTable, EnemyTeam.loadTeamFile); all numbers are big-endian as
DataInputStream reads them, except the frame commands of an animation (low byte first).
"""
import os
import struct
import zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


class Out:
    """A DataOutputStream: big-endian numbers, writeUTF strings."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.b += struct.pack('>B', v)
        return self

    def bool(self, v):
        return self.ubyte(1 if v else 0)

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def long(self, v):
        self.b += struct.pack('>q', v)
        return self

    def utf(self, s):
        # Modified UTF-8 equals UTF-8 for BMP text without NUL, which is all these strings hold.
        data = s.encode('utf-8')
        assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
        self.short(len(data))
        self.b += data
        return self

    def shorts(self, values):
        for v in values:
            self.short(v)
        return self

    def raw(self, data):
        self.b += data
        return self


def write(path, data):
    full = os.path.join(ASSETS, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- placeholder art (indexed PNG)

# 3x5 capitals for the words on the touch pad and the splash image.
FONT = {
    'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
    'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
    'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
    'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
    'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
    'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
    'Y': '101101010010010', 'Z': '111001010100111', ' ': '000000000000000',
}


class Canvas:
    """Palette-indexed pixels; index 0 is transparent."""

    def __init__(self, w, h, palette, fill=0):
        self.w, self.h, self.palette = w, h, palette
        self.px = bytearray([fill]) * (w * h)

    def rect(self, x, y, w, h, c):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = c

    def frame(self, x, y, w, h, c):
        self.rect(x, y, w, 1, c)
        self.rect(x, y + h - 1, w, 1, c)
        self.rect(x, y, 1, h, c)
        self.rect(x + w - 1, y, 1, h, c)

    def oval(self, x, y, w, h, c):
        cx, cy = x + (w - 1) / 2, y + (h - 1) / 2
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if ((xx - cx) / (w / 2)) ** 2 + ((yy - cy) / (h / 2)) ** 2 <= 1:
                    self.rect(xx, yy, 1, 1, c)

    def text(self, x, y, s, c, scale):
        for ch in s:
            glyph = FONT[ch]
            for i, bit in enumerate(glyph):
                if bit == '1':
                    self.rect(x + (i % 3) * scale, y + (i // 3) * scale, scale, scale, c)
            x += 4 * scale

    def label(self, x, y, w, h, s, c):
        """Centres the word in the box at the largest scale that leaves a margin."""
        scale = 1
        while (len(s) * 4 - 1) * (scale + 1) <= w - 6 and 5 * (scale + 1) <= h - 6:
            scale += 1
        tw, th = (len(s) * 4 - 1) * scale, 5 * scale
        self.text(x + (w - tw) // 2, y + (h - th) // 2, s, c, scale)

    def png(self):
        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        rows = b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        plte = b''.join(bytes(rgb) for rgb in self.palette)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows, 9))
                + chunk(b'IEND', b''))


def rgb(v):
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255)


# Touch pad: position and size of buttons 0..8 relative to the panel (TouchMenu.buttonPositions),
# in menuImageNames order, with their words; then the panel size and its see-through top strip.
# getPanelTop() is the panel height less 40 (480) or 20 (320): 160 leaves 640 of an 800-high screen for the
# 480x640 picture, 110 leaves 360 of a 470-high one (Robolectric's default) for the 270x360 picture.
PAD_NAMES = ['fly', 'menu', 'option', 'task', 'rocker', 'two', 'four', 'six', 'eight']
PAD_WORDS = ['FLY', 'MENU', 'OPT', 'TASK', 'OK', 'UP', 'LEFT', 'RIGHT', 'DOWN']
PADS = {
    '480': ([(40, 135, 60, 50), (0, 0, 80, 40), (450, 0, 30, 40), (40, 55, 60, 50), (390, 95, 70, 70),
             (190, 41, 80, 40), (102, 82, 80, 40), (282, 85, 80, 40), (190, 125, 80, 40)], (480, 200), 40),
    '320': ([(25, 95, 40, 26), (0, 0, 50, 20), (300, 0, 20, 20), (25, 35, 40, 26), (255, 60, 50, 50),
             (130, 35, 56, 24), (70, 60, 56, 24), (190, 60, 56, 24), (130, 92, 56, 24)], (320, 130), 20),
}
PAD_PALETTE = [rgb(0), rgb(0x303038), rgb(0x5a5a70), rgb(0xe8e8f0), rgb(0xf0c040), rgb(0x202020)]


def touch_pad():
    for folder, (buttons, (pw, ph), strip) in PADS.items():
        panel = Canvas(pw, ph, PAD_PALETTE)
        panel.rect(0, strip, pw, ph - strip, 1)
        for name, word, (x, y, w, h) in zip(PAD_NAMES, PAD_WORDS, buttons):
            panel.rect(x, y, w, h, 2)
            panel.frame(x, y, w, h, 3)
            panel.label(x, y, w, h, word, 3)
            pressed = Canvas(w, h, PAD_PALETTE, 4)
            pressed.frame(0, 0, w, h, 5)
            pressed.label(0, 0, w, h, word, 5)
            write('menu/%s/%s.png' % (folder, name), pressed.png())
        write('menu/%s/panel.png' % folder, panel.png())


def splash():
    c = Canvas(240, 320, [rgb(0), rgb(0x183048), rgb(0xf0c040), rgb(0xffffff)], 1)
    c.oval(60, 70, 120, 120, 2)
    c.label(0, 200, 240, 60, 'GAME', 3)
    write('ui/chuping.png', c.png())


# Tile sheet: 16x16 tiles in one row: 0 grass, 1 wall, 2 path, 3 water, 4 wooden floor.
TILE = 16
TILE_COLOURS = [(0x3c8c3c, 0x2f702f), (0x808080, 0x505050), (0xc8b078, 0xa08850), (0x3060c0, 0x2048a0),
                (0x9a6a3a, 0x7a5028)]


def tiles():
    palette = [rgb(0)] + [rgb(c) for pair in TILE_COLOURS for c in pair]
    c = Canvas(TILE * len(TILE_COLOURS), TILE, palette)
    for i in range(len(TILE_COLOURS)):
        c.rect(i * TILE, 0, TILE, TILE, 1 + 2 * i)
        c.frame(i * TILE, 0, TILE, TILE, 2 + 2 * i)
    c.rect(1 * TILE, 7, TILE, 1, 4)   # a mortar line on the wall
    c.rect(1 * TILE + 7, 0, 1, 7, 4)
    write('map/tiles.png', c.png())


# Field people: 16x24 frames, facings up, down, left, right, two steps each.
def person_sheet(path, body, head, steps):
    c = Canvas(16 * 4 * steps, 24, [rgb(0), rgb(0x101010), rgb(body), rgb(head), rgb(0xffffff)])
    for d in range(4):
        for s in range(steps):
            x = (d * steps + s) * 16
            c.rect(x + 3, 9, 10, 11, 2)                       # body
            c.rect(x + 4 + (4 if s else 0), 20, 3, 4, 1)      # legs: one steps out
            c.rect(x + 9 - (4 if s else 0), 20, 3, 3, 1)
            c.oval(x + 3, 0, 10, 10, 3)                       # head
            if d == 0:
                c.oval(x + 3, 0, 10, 7, 1)                    # back of the head
            elif d == 1:
                c.rect(x + 5, 4, 2, 2, 1)                     # eyes
                c.rect(x + 9, 4, 2, 2, 1)
            else:
                ex = x + 4 if d == 2 else x + 10              # one eye on the facing side
                c.rect(ex, 4, 2, 2, 1)
                c.rect(x + (1 if d == 2 else 13), 12, 2, 4, 4)  # hand sticking out
    write(path, c.png())


def wolf_field():
    c = Canvas(48, 16, [rgb(0), rgb(0x101010), rgb(0x8a8a8a), rgb(0xd04040)])
    for s in range(2):
        x = s * 24
        c.oval(x + 2, 3, 18, 9, 2)
        c.oval(x + 14, 0, 9, 8, 2)
        c.rect(x + 19, 3, 2, 2, 3)
        c.rect(x + 4 + (2 if s else 0), 11, 2, 5, 1)
        c.rect(x + 15 - (2 if s else 0), 11, 2, 5, 1)
    write('ani/wolf.png', c.png())


# Battle art: 32x32 frames 0 stand, 1 attack, 2 hurt, 3 down.
def fighter_sheet(path, colour, facing_left, shape):
    c = Canvas(128, 32, [rgb(0), rgb(0x101010), rgb(colour), rgb(0xffffff), rgb(0xe04040)])
    for f in range(4):
        x = f * 32
        col = 4 if f == 2 else 2
        if f == 3:
            c.oval(x + 2, 20, 28, 11, col)
            continue
        lean = (-5 if facing_left else 5) if f == 1 else 0
        if shape == 'man':
            c.rect(x + 11 + lean, 12, 10, 16, col)
            c.oval(x + 10 + lean, 2, 12, 11, col)
            c.rect(x + 11, 28, 3, 4, 1)
            c.rect(x + 18, 28, 3, 4, 1)
            sx = x + (2 if facing_left else 22) + lean
            c.rect(sx, 15, 8, 2, 3)                           # sword arm
        elif shape == 'wolf':
            c.oval(x + 3 + lean, 13, 24, 13, col)
            c.oval(x + (18 if not facing_left else 2) + lean, 7, 12, 11, col)
            c.rect(x + 6, 25, 3, 7, 1)
            c.rect(x + 21, 25, 3, 7, 1)
        else:  # tree
            c.rect(x + 13, 16, 6, 16, 1)
            c.oval(x + 3 + lean, 1, 26, 20, col)
        ex = x + (10 if facing_left else 20) + lean
        c.rect(ex, 6 if shape != 'wolf' else 10, 3, 3, 3)
    write(path, c.png())


EFFECT_COLOURS = [0xa0a0a0, 0xf08020, 0xf0e040, 0x80e0ff, 0x50e070, 0xe03030]


def effect_sheet():
    c = Canvas(32 * len(EFFECT_COLOURS), 32, [rgb(0)] + [rgb(v) for v in EFFECT_COLOURS] + [rgb(0xffffff)])
    for i in range(len(EFFECT_COLOURS)):
        x = i * 32
        if i == 1:
            c.oval(x + 8, 8, 16, 24, 2)                       # flame
            c.oval(x + 12, 16, 8, 14, 3)
        elif i == 2:
            for sx, sy in ((4, 4), (20, 6), (12, 18)):        # stars
                c.rect(x + sx + 3, sy, 2, 8, 3)
                c.rect(x + sx, sy + 3, 8, 2, 3)
        elif i == 3:
            c.rect(x + 6, 6, 20, 20, 4)                       # ice block
            c.frame(x + 6, 6, 20, 20, 7)
        elif i == 4:
            c.rect(x + 13, 4, 6, 24, 5)                       # green plus
            c.rect(x + 4, 13, 24, 6, 5)
        else:
            c.oval(x + 2, 2, 28, 28, 1 + i)                   # puff (0) and burst (5)
            c.oval(x + 10, 10, 12, 12, 7)
    write('ani/effect.png', c.png())


def marker_sheet():
    c = Canvas(16, 12, [rgb(0), rgb(0xf0d020)])
    c.rect(5, 0, 6, 4, 1)                                     # a down arrow
    for r in range(8):
        c.rect(r, 4 + r, 16 - 2 * r, 1, 1)
    write('ani/zhishi.png', c.png())


# ---------------------------------------------------------------- animations

def cmd(frame, ticks):
    return frame | (ticks << 10)


def animation_body(anims, image, frames, rects, repeatable=None):
    """anims: lists of (frame, ticks); frames: lists of (rect, flags, dx, dy) cells; rects: (x, y, w, h).
    repeatable is written only in /b2 records (Animation.loadAll)."""
    o = Out().ubyte(len(anims))
    for commands in anims:
        o.ubyte(0).ubyte(len(commands))
        for frame, ticks in commands:
            v = cmd(frame, ticks)
            o.ubyte(v & 255).ubyte(v >> 8)
        o.short(0).short(0)
    o.utf(image).ubyte(len(frames))
    for cells in frames:
        o.ubyte(0).ubyte(0).ubyte(len(cells))
        for rect, flags, dx, dy in cells:
            o.shorts([rect, flags, dx, dy])
    if repeatable is not None:
        o.bool(repeatable)
    o.int(len(rects))
    for r in rects:
        for v in r:
            o.int(v)
    return o.b


def strip(n, w, h, dx, dy):
    """n frames of one cell each, taken from a horizontal strip of w x h rectangles."""
    return [[(i, 0, dx, dy)] for i in range(n)], [(i * w, 0, w, h) for i in range(n)]


# /b2 sprite kinds (actor kind = record index)
KIND_HERO, KIND_ELDER, KIND_WOLF = 0, 1, 2
KIND_CHEST, KIND_SAVE, KIND_SPARK, KIND_MERCHANT, KIND_GAMBLER, KIND_VILLAGER = 3, 4, 5, 6, 7, 8
KIND_BANDIT = 10                # the bandit who challenges the hero on the road (a script battle)
B2_COUNT = 135


def field_sprites():
    records = {}
    frames, rects = strip(8, 16, 24, -8, -22)
    idle = [[(2 * d, 8)] for d in range(4)]                   # 0-3 stand facing up, down, left, right
    walk = [[(2 * d, 3), (2 * d + 1, 3)] for d in range(4)]   # 4-7 walk; 8-11 the same for "fly" mode
    records[KIND_HERO] = animation_body(idle + walk + walk, '/hero.png', frames, rects, True)
    frames, rects = strip(4, 16, 24, -8, -22)
    records[KIND_ELDER] = animation_body([[(d, 8)] for d in range(4)], '/elder.png', frames, rects, True)
    frames, rects = strip(2, 24, 16, -12, -14)
    records[KIND_WOLF] = animation_body([[(0, 4), (1, 4)]], '/wolf.png', frames, rects, True)
    records.update(event_sprites(idle, walk))
    frames, rects = strip(4, 16, 24, -8, -22)
    records[KIND_BANDIT] = animation_body([[(d, 8)] for d in range(4)], '/bandit.png', frames, rects, True)
    o = Out()
    for i in range(B2_COUNT):
        body = records.get(i, b'')
        o.short(len(body)).raw(body)
    write('b2', o.b)
    person_sheet('ani/hero.png', 0x3070e0, 0xf0c8a0, 2)
    person_sheet('ani/elder.png', 0xe07020, 0xf0e0c0, 1)
    wolf_field()
    person_sheet('ani/bandit.png', 0x802020, 0x604030, 1)


def event_sprites(idle, walk):
    """/b2 records and sheets of the field event actors: chest (0 shut, 1 open), save point, its
    sparkle (one pass, then it goes), the shopkeeper, the gambler and the villager (idle and walk)."""
    records = {}
    frames, rects = strip(2, 16, 16, -8, -14)
    records[KIND_CHEST] = animation_body([[(0, 8)], [(1, 8)]], '/chest.png', frames, rects, True)
    records[KIND_SAVE] = animation_body([[(0, 4), (1, 4)]], '/savepoint.png', frames, rects, True)
    frames, rects = strip(3, 16, 16, -8, -8)
    records[KIND_SPARK] = animation_body([[(0, 2), (1, 2), (2, 2)]], '/spark.png', frames, rects, False)
    frames, rects = strip(4, 16, 24, -8, -22)
    for kind, image in ((KIND_MERCHANT, '/merchant.png'), (KIND_GAMBLER, '/gambler.png')):
        records[kind] = animation_body([[(d, 8)] for d in range(4)], image, frames, rects, True)
    frames, rects = strip(8, 16, 24, -8, -22)
    records[KIND_VILLAGER] = animation_body(idle + walk, '/villager.png', frames, rects, True)
    c = Canvas(32, 16, [rgb(0), rgb(0x101010), rgb(0x9a6a3a), rgb(0xf0c040)])
    for f in range(2):
        x = f * 16
        c.rect(x + 1, 5, 14, 10, 2)                           # the box
        c.frame(x + 1, 5, 14, 10, 1)
        if f == 0:
            c.rect(x + 1, 2, 14, 4, 2)                        # lid shut, with its lock
            c.frame(x + 1, 2, 14, 4, 1)
            c.rect(x + 7, 5, 2, 3, 3)
        else:
            c.rect(x + 3, 6, 10, 3, 3)                        # lid up, gold inside
            c.rect(x + 1, 0, 14, 2, 1)
    write('ani/chest.png', c.png())
    c = Canvas(32, 16, [rgb(0), rgb(0x2040c0), rgb(0x60c0ff), rgb(0xffffff)])
    for f in range(2):
        c.oval(f * 16, 6, 16, 10, 1)
        c.oval(f * 16 + 2 + f, 8, 12 - 2 * f, 6, 2)
        c.rect(f * 16 + 7, 9 - 2 * f, 2, 3, 3)
    write('ani/savepoint.png', c.png())
    c = Canvas(48, 16, [rgb(0), rgb(0xfff080), rgb(0xffffff)])
    for f in range(3):
        r = 2 + 2 * f
        c.rect(f * 16 + 8 - r, 7, 2 * r, 2, 1)
        c.rect(f * 16 + 7, 8 - r, 2, 2 * r, 1)
        c.rect(f * 16 + 7, 7, 2, 2, 2)
    write('ani/spark.png', c.png())
    person_sheet('ani/merchant.png', 0x30a040, 0xf0c8a0, 1)
    person_sheet('ani/gambler.png', 0x8030b0, 0xf0c8a0, 1)
    person_sheet('ani/villager.png', 0xc03030, 0xf0c8a0, 2)
    return records


# Battle animation ids: 0 stand, 1 stand, 2 hurt, 3 dodge, 4 use item, 5 weak, 6 down, 7 cast,
# 8 stand, 9 attack, 10 critical attack, 11-12 stand (heroes use 0,2-10; monsters 0-3,6,9).
FIGHTER_ANIMS = [[(0, 8)], [(0, 8)], [(2, 4)], [(0, 4)], [(1, 4), (0, 2)], [(2, 8)], [(3, 8)], [(1, 6)],
                 [(0, 4)], [(1, 4), (0, 2)], [(1, 6), (0, 2)], [(0, 4)], [(0, 4)]]
# effect.bin: frame 0 is empty; 1 death puff, 2 burn, 3 confused, 4 frozen, 9 item on self,
# 10 skill on caster, 11 skill on target, 12 item on target.
EFFECT_ANIMS = [[(0, 1)], [(1, 4), (1, 4)], [(2, 4)], [(3, 4)], [(4, 4)], [(0, 2)], [(0, 2)], [(0, 2)],
                [(0, 2)], [(5, 4), (5, 4)], [(6, 4), (6, 4)], [(2, 4), (6, 4)], [(5, 4), (5, 4)]]


def battle_animations():
    for name, colour, left, shape in (('hero_b', 0x3070e0, True, 'man'), ('wolf_b', 0x8a8a8a, False, 'wolf'),
                                      ('tree_b', 0x308030, False, 'tree'), ('bandit_b', 0x802020, False, 'man')):
        frames, rects = strip(4, 32, 32, -16, -32)
        write('ani/%s.bin' % name, animation_body(FIGHTER_ANIMS, '/' + name, frames, rects))
        fighter_sheet('ani/%s.png' % name, colour, left, shape)
    frames, rects = strip(len(EFFECT_COLOURS), 32, 32, -16, -16)
    write('ani/effect.bin', animation_body(EFFECT_ANIMS, '/effect', [[]] + frames, rects))
    effect_sheet()
    write('ani/zhishi.bin', animation_body([[(0, 4), (1, 4)]], '/zhishi', [[(0, 0, -8, -14)], [(0, 0, -8, -11)]],
                                           [(0, 0, 16, 12)]))
    marker_sheet()


# ---------------------------------------------------------------- maps (/b0)

OPEN, WALL = 8, 0       # attribute layer: 8 walkable (terrain 0), 0 blocks everything


def level(cols, rows, background, tile_at):
    """One /b0 level: a packed tile layer and an attribute layer. tile_at(c, r) -> tile id."""
    cells = [tile_at(c, r) for r in range(rows) for c in range(cols)]
    packed = bytearray()
    for g in range(0, len(cells), 8):
        group = cells[g:g + 8]
        packed += bytes(group) + b'\0'      # no mirror bits: every extra byte is 0
    o = Out().byte(0).int(background).byte(TILE).byte(TILE).byte(cols).byte(rows).short(2)
    o.byte(2).utf('/map/tiles.png').bool(False).raw(packed)
    o.byte(3).utf('').bool(False)
    for t in cells:
        o.byte(WALL if t in (1, 3) else OPEN)
    return o.b


def village(c, r):
    if 12 <= c <= 17 and r == 29:
        return 2                            # the gap in the south wall is the way out
    if c in (0, 29) or r in (0, 29):
        return 1
    if r == 10 and 4 <= c <= 13 or c == 20 and 12 <= r <= 22 or 23 <= c <= 26 and 12 <= r <= 14:
        return 1                            # a wall, a fence and a house
    if 6 <= c <= 9 and 20 <= r <= 23:
        return 3                            # a pond
    if c in (14, 15) and r >= 6 or r == 6 and 5 <= c <= 15:
        return 2                            # the path to the gap
    return 0


def road(c, r):
    if 6 <= c <= 13 and r == 0:
        return 2                            # the gap in the north wall leads back
    if c in (0, 19) or r in (0, 23):
        return 1
    if 4 <= c <= 7 and r == 12 or 13 <= c <= 15 and 16 <= r <= 18:
        return 1
    return 2 if c in (9, 10) else 0


def maps():
    levels = [level(30, 30, 0x204020, village), level(20, 24, 0x203020, road)]
    o = Out().byte(len(levels))
    for lv in levels:
        o.short(len(lv))
    for lv in levels:
        o.raw(lv)
    write('b0', o.b)
    tiles()


# ---------------------------------------------------------------- stages (/b1)

def lit(v):
    return [0, v]


def var(n):
    return [1, n]               # built-in: 1..3 event actor kind, slot, anim; 4..6 the same for the other actor; 7..9 scriptVar7..9, 10+k key 1<<k just pressed


def eq(a, b):
    return [0] + a + [0] + b


def all_of(*conds):
    return [1, len(conds)] + [w for c in conds for w in c]


def op(code, *values):
    words = [code] + [w for v in values for w in v]
    return [2 * len(words)] + words     # lead word: 2 x the words after it


def script(cond, *cmds):
    return cond + [len(cmds)] + [w for c in cmds for w in c]


# actor flags
ACTIVE, ENABLED, SOLID, PARTY, ROAMER = 4, 8, 0x200, 0x20, 0x800
CHEST, CHILD, SAVE_POINT = 0x1000, 0x4000, 0x8000
KEY_OK = 18                     # var(18): key 256 (centre) just pressed
IDLE_UP, IDLE_DOWN = 0, 1


def actor(x, y, flags, kind, anim, hit=(-8, -12, 16, 14), atk=(0, 0, 0, 0), args=(), layer=1):
    o = Out().short(x).short(y).byte(layer).int(flags).ubyte(kind).ubyte(anim)
    o.shorts(hit).shorts(atk).short(len(args)).shorts(args)
    return o.b


def stage(title, kinds, triggers, strings, actors, map_id, scenes=()):
    """scenes: cutscenes as (tracks, aux script); a track is [actor index] + keyframes of
    (frame, x, y, flags with the animation in the low byte, script marker)."""
    o = Out().utf(title).short(len(scenes))
    for tracks, _ in scenes:
        o.byte(len(tracks))
        for t in tracks:
            o.short(len(t)).shorts(t)
    for _, aux in scenes:
        o.short(len(aux)).shorts(aux)
    mask = [0, 0, 0]                         # loadAll reads mask[134 / 64], so 3 longs
    for k in kinds:
        mask[k // 64] |= 1 << (k % 64)
    o.byte(len(mask))
    for m in mask:
        o.long(m - (1 << 64) if m >= 1 << 63 else m)
    o.short(len(triggers))
    for keys, words in triggers:
        o.byte(len(keys))
        for k in keys:
            o.byte(k)
        o.short(len(words)).shorts(words)
    o.byte(2).byte(0).byte(1)               # splits: tile layer 0, then actors on layer 0; layer 1, actors on layer 1
    o.short(map_id).short(len(strings))
    for s in strings:
        o.utf(s)
    o.short(len(actors))
    for a in actors:
        o.raw(a)
    return o.b


# The bandit who blocks the road (actor 3 of the road): OK next to him starts a script battle (op 63)
# with enemy team 2, titled by string 1; he stays, so he can be fought again.
BANDIT_STRINGS = ['山贼', '山贼拦路', '此路是我开！|要想过此路，留下买路钱！', '']
BANDIT = actor(160, 128, ACTIVE | ENABLED | SOLID, KIND_BANDIT, IDLE_DOWN, atk=(-24, -28, 48, 44))


def bandit_trigger():
    # op 63: 2 spare words, team, mode, 9 option flags (all off), title, subtitle, 2 values
    battle = op(63, [0, 0], lit(2), lit(0), *[lit(0)] * 9, lit(1), lit(3), lit(0), lit(0))
    return ([5], script(all_of(eq(var(2), lit(3)), eq(var(KEY_OK), lit(1))),
                        op(26, lit(0), lit(0), lit(0), lit(2)), battle))


# Where the exits put the hero: (x, y, facing animation)
TO_ROAD = (160, 64, IDLE_DOWN)
TO_VILLAGE = (240, 430, IDLE_UP)

# Village actors by index (scripts name them by index: var(2) is the touching actor's index).
V_HERO, V_ELDER, V_EXIT, V_HERB_CHEST, V_SHOP, V_GOLD_CHEST, V_GAMBLER, V_LOCKED_CHEST, V_SAVE, V_SPARK, V_VILLAGER = \
    range(11)
# The walls stop the hero at x 24 (west), x 456 (east) and y 28 (north). Along them the things
# to visit stand 60 apart from the corners, their boxes reaching to him, so that counted steps
# from a corner find them: under the north wall the herb chest and the gambler (west), the
# shopkeeper and the gold chest (east); along the west wall the locked chest and the save point;
# along the east wall the villager. The two people under the north wall are not solid, so the
# hero can pass them on his way up.
ROW_Y, WEST_X = 56, 52
ROW_X = {V_HERB_CHEST: 84, V_GAMBLER: 144, V_SHOP: 336, V_GOLD_CHEST: 396}
COLUMN_Y = {V_LOCKED_CHEST: 88, V_SAVE: 148}
GOLD_IN_CHEST = 500
VILLAGER_AT = (428, 88)
UP_TO_ROW = (-20, -36, 40, 40)          # hit box from the row's y up to the hero's
TALK_BOX = (-20, -44, 40, 48)           # attack box of the row's people


def talk(index, *cmds):
    """Trigger 5 (an actor's attack box touches the hero) with OK just pressed, for actor index."""
    return [5], script(all_of(eq(var(2), lit(index)), eq(var(KEY_OK), lit(1))), *cmds)


def village_events():
    """Triggers, strings, actors and the cutscene of the village."""
    strings = ['村长', '年轻人，欢迎来到青石村。|村外的小路上常有野狼出没，|它们成群结队，专咬落单的人。|'
               '出门前记得备好药草，|打不过就用烟雾弹逃走。', '村长：路上小心！',
               '店主', '欢迎光临，药草和烟雾弹都有。', '赌徒', '押四百两，赢了有宝贝！',
               '阿牛', '我去河边打水，马上回来！']
    triggers = [
        talk(V_ELDER, op(26, lit(0), lit(0), lit(0), lit(1)), op(27, lit(20), lit(2))),
        # 4: the hero walks into the gap in the south wall
        ([4], script(eq(var(2), lit(V_EXIT)), op(25, lit(1), *[lit(v) for v in TO_ROAD]))),
        talk(V_SHOP, op(26, lit(3), lit(0), lit(0), lit(4)), op(48)),
        talk(V_GAMBLER, op(26, lit(5), lit(0), lit(0), lit(6)), op(72, lit(0))),
        talk(V_VILLAGER, op(26, lit(7), lit(0), lit(0), lit(8)), op(24, lit(1), lit(0))),
    ]
    actors = [
        actor(120, 120, ACTIVE | ENABLED | PARTY, KIND_HERO, IDLE_DOWN, args=(0,)),
        actor(200, 152, ACTIVE | ENABLED | SOLID, KIND_ELDER, IDLE_DOWN, atk=(-24, -28, 48, 44)),
        # exit, never drawn: the hero meets it walking into the gap or along the south wall over it
        actor(240, 472, ACTIVE, KIND_ELDER, IDLE_DOWN, hit=(-48, -16, 96, 16)),
        # chests: args kind (1 item, 2 gold), item id, lock (1 needs quick hands), gold
        actor(ROW_X[V_HERB_CHEST], ROW_Y, ACTIVE | ENABLED | CHEST, KIND_CHEST, 0, hit=UP_TO_ROW, args=(1, HERB, 0, 0, 0)),
        actor(ROW_X[V_SHOP], ROW_Y, ACTIVE | ENABLED, KIND_MERCHANT, IDLE_UP, atk=TALK_BOX),
        actor(ROW_X[V_GOLD_CHEST], ROW_Y, ACTIVE | ENABLED | CHEST, KIND_CHEST, 0, hit=UP_TO_ROW,
              args=(2, 0, 0, GOLD_IN_CHEST, 0)),
        actor(ROW_X[V_GAMBLER], ROW_Y, ACTIVE | ENABLED, KIND_GAMBLER, IDLE_UP, atk=TALK_BOX),
        actor(WEST_X, COLUMN_Y[V_LOCKED_CHEST], ACTIVE | ENABLED | CHEST, KIND_CHEST, 0, hit=(-40, -20, 44, 40),
              args=(1, SMOKE, 1, 0, 0)),
        # save point: OK (or menu) while the hero stands on it offers a save; its sparkle shows
        actor(WEST_X, COLUMN_Y[V_SAVE], ACTIVE | ENABLED | SAVE_POINT, KIND_SAVE, 0, hit=(-44, -24, 48, 48)),
        actor(WEST_X, COLUMN_Y[V_SAVE], CHILD, KIND_SPARK, 0),
        actor(VILLAGER_AT[0], VILLAGER_AT[1], ACTIVE | ENABLED | SOLID, KIND_VILLAGER, IDLE_DOWN,
              atk=(-8, -32, 56, 64)),
    ]
    # Cutscene 0: the villager walks left to the path and back; the camera follows him.
    x, y = VILLAGER_AT
    track = [V_VILLAGER, 0, x, y, 6, -1, 8, x - 64, y, 7, -1, 16, x, y, IDLE_DOWN, -1]
    return triggers, strings, actors, [([track], [0])]


def stages():
    triggers, strings, actors, scenes = village_events()
    village_stage = stage(
        '青石村', [KIND_HERO, KIND_ELDER, KIND_CHEST, KIND_SAVE, KIND_SPARK, KIND_MERCHANT, KIND_GAMBLER, KIND_VILLAGER],
        triggers, strings, actors, 0, scenes)
    road_stage = stage(
        '村外小路', [KIND_HERO, KIND_WOLF, KIND_BANDIT],
        [([4], script(eq(var(2), lit(1)), op(25, lit(0), *[lit(v) for v in TO_VILLAGE]))),
         bandit_trigger()],
        BANDIT_STRINGS,
        [
            actor(160, 64, ACTIVE | ENABLED | PARTY, KIND_HERO, IDLE_DOWN, args=(0,)),
            actor(160, 8, ACTIVE, KIND_HERO, IDLE_DOWN, hit=(-64, -8, 128, 28)),     # exit, never drawn
            # roaming wolf: args[0] 1 = comes back after a while, args[1..] enemy teams
            actor(96, 280, ACTIVE | ENABLED | ROAMER, KIND_WOLF, 0, hit=(-10, -10, 20, 12), args=(1, 0, 1)),
            BANDIT,
        ], 1)
    records = [village_stage, road_stage]
    o = Out().byte(len(records))
    for r in records:
        o.short(len(r))
    for r in records:
        o.raw(r)
    write('b1', o.b)


# ---------------------------------------------------------------- heroes, monsters, party, tables

def fighter(name, title, type_id, dmg_min, dmg_max, def_bonus, dodge, crit, hp_cap, armor, level, exp,
            anim, tint, cry, abilities):
    """The shared prefix (Fighter.load). Field names are the reader's: baseHp..baseRage feed damage
    min/max, defence bonus, dodge and crit chance (per 10000); magicStat multiplies the defence bonus."""
    o = Out().utf(name).utf(title).short(type_id).short(0)
    o.int(dmg_min).int(dmg_max).int(def_bonus).int(dodge).int(crit).int(hp_cap)
    o.short(0).short(0).short(armor).short(1).short(0).short(0)   # -, hpPercentStat, armorStat, magicStat, -, -
    o.shorts([0] * 9)                       # evade..freezeRes
    o.short(level).short(exp)               # currentLevel; exp (hero) or exp reward (monster)
    o.utf(anim).short(tint).utf(cry).short(0).short(0).short(32).short(32)
    o.short(len(abilities)).shorts(abilities)
    return o


def hero(name, title, type_id, tint, abilities):
    o = fighter(name, title, type_id, 8, 12, 2, 500, 500, 120, 5, 1, 0, 'hero_b', tint, '喝！', abilities)
    o.short(30).short(100).short(0).short(0)        # mpCap, rageCap, -, -
    o.short(3).short(0).short(2).short(3).short(1)  # mp growth, -, damage min / max / defence growth
    o.short(0).short(0).short(15)                   # -, -, hp growth
    o.short(0).short(0).utf('')                     # no extra shorts, no classes, spare string
    return o.b


def monster(name, type_id, dmg_min, dmg_max, def_bonus, hp_cap, exp, anim, gold, abilities, chances,
            item_drops, equip_drops):
    o = fighter(name, '', type_id, dmg_min, dmg_max, def_bonus, 300, 300, hp_cap, 0, 1, exp, anim, 0, '', abilities)
    o.short(gold).short(0)
    for ids_chances in (item_drops, equip_drops):
        o.short(len(ids_chances)).shorts([i for i, _ in ids_chances])
        o.short(len(ids_chances)).shorts([c for _, c in ids_chances])
    o.short(len(chances)).shorts(chances).short(0).short(0).short(0)
    return o.b


def container(records):
    o = Out().short(len(records))
    for r in records:
        o.short(len(r)).raw(r)
    return o.b


# table rows (GameData ids are row indexes)
WEAPON, ARMOUR, IRON_SWORD, IRON_HELM = 0, 1, 2, 3   # table 0, equipment
HERB, SMOKE = 0, 1                      # table 1, items
FIREBALL, REVIVE, RALLY = 0, 1, 2       # table 2, skills (id 1 is also the revive passive's code)
EFFECT_SELF, EFFECT_TARGET, EFFECT_ITEM = 10, 11, 12


def row(o, name, desc, row_id, kind, strings=(), extra=(), short_rows=(), flags=(), shorts=(), byte_rows=(),
        bytes_=()):
    o.byte(len(strings))
    for s in strings:
        o.utf(s)
    o.utf(name).utf(desc).byte(len(extra))
    for v in extra:
        o.byte(v)
    o.byte(len(short_rows))
    for r in short_rows:
        o.byte(len(r)).shorts(r)
    o.short(row_id).byte(len(flags))
    for f in flags:
        o.bool(f)
    o.byte(len(shorts)).shorts(shorts).byte(kind).byte(len(byte_rows))
    for r in byte_rows:
        o.byte(len(r))
        for v in r:
            o.byte(v)
    o.byte(len(bytes_))
    for v in bytes_:
        o.byte(v)
    o.byte(0)                               # no ints


def tables():
    o = Out()
    # Table 0, equipment (kind 0). shorts: hp+, mp+, rage+, price, sell price, damage min+, damage max+,
    # defence+, dodge+, crit+; bytes: level needed, speed+, 9 unused; extra: -, -, slot (0 weapon, 1 armour,
    # 2 helm). 铁剑 and 铁盔 make the set Game.equipGroups[0] (two pieces: PlayerCharacter's set bonus).
    o.short(4)
    row(o, '木剑', '一把结实的木剑', WEAPON, 0, extra=(0, 0, 0), byte_rows=((),),
        shorts=(0, 0, 0, 50, 25, 3, 5, 0, 0, 0), bytes_=(1,) + (0,) * 10)
    row(o, '布衣', '普通的布衣', ARMOUR, 0, extra=(0, 0, 1), byte_rows=((),),
        shorts=(20, 0, 0, 40, 20, 0, 0, 1, 0, 0), bytes_=(1,) + (0,) * 10)
    row(o, '铁剑', '精铁打造的长剑', IRON_SWORD, 0, extra=(0, 0, 0), byte_rows=((),),
        shorts=(0, 0, 0, 120, 60, 6, 10, 0, 0, 0), bytes_=(1,) + (0,) * 10)
    row(o, '铁盔', '沉重的铁盔，三级可戴', IRON_HELM, 0, extra=(0, 0, 2), byte_rows=((),),
        shorts=(40, 0, 0, 100, 50, 0, 0, 2, 0, 0), bytes_=(3,) + (0,) * 10)
    # Table 1, items. Kind 0 heal: bytes count, mp %, hp %, rage %; shorts price, sell price, mp, hp, rage;
    # flags turn spent, revive, permanent; extra target scope (0 one of ours), -.
    # Kind 4 cure/flee: flags cure freeze, burn, confusion, flee, turn spent; extra scope.
    o.short(2)
    row(o, '药草', '恢复三成生命另加30点', HERB, 0, extra=(0, 0), flags=(True, False, False),
        shorts=(20, 10, 0, 30, 0), bytes_=(1, 0, 30, 0))
    row(o, '烟雾弹', '战斗中使用，全队逃跑', SMOKE, 4, extra=(0,), flags=(False, False, False, True, True),
        shorts=(30, 15), bytes_=(0,))
    # Table 2, skills. The last two bytes are the effect ids on target and caster (effect.bin).
    o.short(3)
    # kind 0 damage: shorts hp, mp, rage cost, damage +%, delay; bytes 1 upgrades (-1 none), 2-4 cost %,
    # 13/14 burn chance/turns, 18 level needed; extra target scope (3 one enemy), effect codes.
    dmg = (-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 20, 2, 0, 0, 0, 1, EFFECT_TARGET, EFFECT_SELF)
    row(o, '火球术', '火焰伤害，可能灼烧', FIREBALL, 0, strings=('火球', ''), extra=(3,) + (0,) * 8,
        flags=(False,) * 5, shorts=(0, -6, 0, 50, 0), bytes_=dmg)
    # kind 2 passive (the code treats ability code 1 as "revive"): 9 shorts of bonuses, 2 short rows.
    row(o, '回生', '倒下后复活一次', REVIVE, 2, strings=('', ''), extra=(0, 0), short_rows=((), ()),
        shorts=(0,) * 9, bytes_=(-1, 0, 0, 0, 0, 99, 0, 0))
    # kind 1 buff: shorts hp and mp regen, hp, mp and rage cost, -, delay; bytes 9 turns, 10 attack %,
    # 11 defence %, 12 level needed; extra target scope (0 one of ours).
    buff = (-1, 0, 0, 0, 0, 0, 1, 0, 3, 30, 30, 1, EFFECT_ITEM, EFFECT_SELF)
    row(o, '鼓舞', '三回合内攻防提升三成', RALLY, 1, strings=('鼓舞', ''), extra=(0,) * 6,
        flags=(False,) * 6, shorts=(0, 0, 0, -5, 0, 0, 0), bytes_=buff)
    write('data/tables.bin', o.b)


def people():
    write('data/hero.bin', container([
        hero('云风', '剑客', 0, 0, [FIREBALL, RALLY]),
        hero('小青', '侠女', 1, 3, [RALLY]),
        hero('石头', '力士', 2, 9, []),
        hero('阿紫', '术士', 3, 2, [FIREBALL]),
    ]))
    write('data/monster.bin', container([
        monster('野狼', 0, 4, 7, 0, 40, 12, 'wolf_b', 8, [], [], [(HERB, 40)], []),
        monster('树精', 1, 6, 9, 1, 60, 20, 'tree_b', 15, [FIREBALL], [30], [(SMOKE, 20)], [(WEAPON, 10)]),
        monster('山贼', 2, 7, 10, 1, 70, 40, 'bandit_b', 30, [], [], [(HERB, 60)], [(ARMOUR, 30)]),
    ]))
    # Party template (Party.load): Battle part (version, member count, member ids), then a spare short
    # (the starting gold here) and four lists Party.load skips: item ids, item counts, equipment ids,
    # equipment counts (the new game's stock, which Party.load takes from Game.initial*).
    o = Out().short(0).short(1).short(0).short(100)
    o.short(2).shorts([HERB, SMOKE]).short(2).shorts([3, 1]).short(4).shorts([WEAPON, ARMOUR, IRON_SWORD, IRON_HELM]).short(4).shorts([1] * 4)
    write('data/party.bin', o.b)
    # EnemyTeam.bin: GameData.enemyTeamOffsets puts team 0 at 2 (10 bytes) and team 1 at 12 (8 bytes).
    teams = Out().short(3)
    teams.short(0).short(1).short(0).short(0).short(0)        # team 0: one wolf (padded to 10 bytes)
    teams.short(1).short(2).short(0).short(1)                  # team 1: a wolf and a tree spirit
    teams.short(2).short(1).short(2).short(0)                  # team 2 (at 20): the bandit (padded to 8 bytes)
    write('EnemyTeam.bin', teams.b)


# ---------------------------------------------------------------- music (/b3)

def midi(program, notes, ticks):
    """A format-0 MIDI file: one instrument, the notes one after another, each ticks long."""
    events = bytes([0, 0xC0, program])
    for n in notes:
        events += bytes([0, 0x90, n, 96, ticks, 0x80, n, 0])    # ticks < 128: one-byte delta
    events += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def music():
    """TextUtil.playMusic: int count, count int offsets (the last marks the end), the blobs."""
    tracks = [midi(0, [60, 64, 67, 64, 62, 65, 69, 65], 96),       # 0 field
              midi(30, [45, 45, 52, 45, 48, 47, 45, 40], 48),      # 1 battle
              midi(56, [60, 64, 67, 72], 48)]                      # 2 level-up
    o = Out().int(len(tracks) + 1)
    at = 0
    for t in tracks + [b'']:
        o.int(at)
        at += len(t)
    for t in tracks:
        o.raw(t)
    write('b3', o.b)


def main():
    touch_pad()
    splash()
    maps()
    field_sprites()
    stages()
    battle_animations()
    tables()
    people()
    music()


if __name__ == '__main__':
    main()
