#!/usr/bin/env python3
"""Writes the binary placeholder assets into src/main/resources/a/ (one file per asset id).

PNG images (one colour each; the digit game's two), sprite tables (ResourceLoader.parseSprites'
format) and silent MIDI tunes. The sheets (animations) and the text table 1037 are text files
kept by hand.
Run from anywhere: python3 tools/make_assets.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'a')


def write(asset_id, data):
    with open(os.path.join(OUT, str(asset_id)), 'wb') as f:
        f.write(data)


def png(w, h, rgb, marks=(), mark_rgb=0):
    """A w x h image of the single colour rgb: 8-bit indexed PNG with a one-entry palette; where
    marks (x, y, w, h rects) are given, a second entry colours them mark_rgb."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = [bytearray(w + 1) for _ in range(h)]  # every row: filter 0, then a palette index a pixel
    for x, y, mw, mh in marks:
        for row in rows[y:y + mh]:
            row[x + 1:x + 1 + mw] = b'\1' * mw
    palette = struct.pack('>I', rgb)[1:] + (struct.pack('>I', mark_rgb)[1:] if marks else b'')
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', palette) + chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
            + chunk(b'IEND', b''))


def table(image_id, frames):
    """Sprite table: header, then all ten slots as two-byte values, slot by slot (column-major).
    frames: (offX, offY, srcX, srcY, w, h, boxX, boxY, boxW, boxH) per entity."""
    payload = b''.join(struct.pack('>%dh' % len(frames), *[f[s] for f in frames]) for s in range(10))
    # flagsLow 0: every slot present and two bytes wide; flagsHigh: the entity count.
    return struct.pack('>HBhHH', image_id & 0x3FF, 0, len(payload) + 4, 0, len(frames)) + payload


def sheet_image(table_id, image_id, rgb, frames):
    """Writes a table and its one-colour image, big enough for every frame's region."""
    assert image_id & 0xFC00 == table_id & 0xFC00
    write(table_id, table(image_id, frames))
    write(image_id, png(max([f[2] + f[4] for f in frames] + [1]), max([f[3] + f[5] for f in frames] + [1]), rgb))


def rect(x, y, w, h, box=False):
    """A frame showing the image's top-left w x h region at offset x, y (its box the same rect)."""
    return (x, y, 0, 0, w, h) + ((x, y, w, h) if box else (0, 0, 0, 0))


EMPTY = rect(0, 0, 0, 0)


def font(w, h):
    """95 glyphs for chars 32..126 as blocks: narrow, wide, short lowercase, descenders."""
    glyphs = []
    for c in map(chr, range(32, 127)):
        gw = 3 if c == ' ' else 2 if c in "!'.,:;|iIl" else w + 1 if c in 'MWmw' else w
        gh, top = (0, 0) if c == ' ' else (h - 2, 4) if c in 'acemnorsuvwxz' else (h, 2)
        if c in 'gjpqy':
            top = 4
        glyphs.append(rect(0, top, gw, gh))
    return glyphs


def main():
    os.makedirs(OUT, exist_ok=True)

    # Images: id -> (width, height, colour)
    images = {
        1028: (10, 6, 0xFFFFFF), 1034: (10, 6, 0xFFFFFF),            # scroll markers
        1035: (160, 60, 0x204080),                                   # title logo
        27650: (240, 320, 0x101830),                                 # screen background
        0x808: (12, 12, 0xFFE000), 0x80f: (12, 12, 0xFFE000),        # pan target markers
        0x80e: (16, 16, 0x808080),                                   # loaded, never drawn
        0x80b: (5, 3, 0xC0C0C0), 0x80c: (5, 3, 0xC0C0C0),            # horizontal laser caps
        2058: (3, 5, 0xC0C0C0), 0x80d: (3, 5, 0xC0C0C0),             # vertical laser caps
        3080: (80, 24, 0x303040),                                    # digit game timer box
        17408: (190, 160, 0x304050), 20480: (190, 160, 0x305040),    # screen pictures
        21504: (190, 160, 0x403050), 22528: (190, 160, 0x504030),
        18432: (190, 160, 0x502020), 19456: (190, 160, 0x205020),
    }
    for asset_id, (w, h, rgb) in images.items():
        write(asset_id, png(w, h, rgb))

    # Fonts: 1024 selected entries, 1025 other entries, 1026 everything else.
    sheet_image(1024, 1029, 0xFFD040, font(6, 9))
    sheet_image(1025, 1030, 0xA0B0C8, font(6, 9))
    sheet_image(1026, 1031, 0xFFFFFF, font(5, 8))

    # Player 2053 and guard 2052: 16 x 24 figures on a 16 x 16 foot box.
    walk = [rect(0, -8, 16, 24) if s == 0 else rect(1, -7, 14, 23) for d in range(4) for s in range(2)]
    box = lambda frames: [f[:6] + (0, 0, 16, 16) for f in frames]
    disguised = [rect(-1, -10, 18, 26) if s == 0 else rect(0, -9, 16, 25) for d in range(4) for s in range(2)]
    sheet_image(2053, 2055, 0x40C040, box(walk + disguised))
    sheet_image(2052, 2054, 0xC04040, box(walk + [rect(0, -8, 16, 24)] * 4 + [rect(-2, -8, 20, 24)] * 4))

    # Gates 15362 (stages 0-5) and 11266 (6-8): frames 0-8 a door passed left-right, 48 x 32, its
    # panel shrinking from 48 to 8 wide, 9-17 one passed up-down; the collision box is the doorway.
    gate = [(0, 0, 0, 0, 48 - 5 * k, 32, 0, 0, 48, 32) for k in range(9)] + [(0, 0, 0, 0, 32, 48 - 5 * k, 0, 0, 32, 48) for k in range(9)]
    sheet_image(15362, 15363, 0xA0A0A0, gate)
    sheet_image(11266, 11267, 0xC0A060, gate)

    # Clock 0x4001: 0 icon, 1-3 icon growing, 4 warning icon, 5 nothing, 6 message panel, 9 crystal mark.
    sheet_image(0x4001, 0x4002, 0x205060, [
        rect(176, 300, 10, 10), rect(179, 303, 4, 4), rect(178, 302, 7, 7), rect(176, 300, 10, 10),
        rect(174, 298, 14, 14), EMPTY, rect(0, 0, 240, 70), EMPTY, EMPTY, rect(8, 300, 2, 10)])

    # Story cutscene 25601: 0-3 a panel growing in four steps.
    sheet_image(25601, 25602, 0x806040, [rect(20, 60, 200, 40 * (k + 1)) for k in range(4)])

    # Menu 27649: 0-3 header strip growing, 23 level-complete header, 28-30 page tabs, 31-39 slot
    # cursor (31 + 3 * page + slot), 41 list bar, 42 page-locked cover, 43-51 locked slot, 52 cursor bar.
    menu = [rect(120 - 55 * (k + 1) // 2, 8, 55 * (k + 1), 40) for k in range(4)] + [EMPTY] * 49
    menu[23] = rect(10, 8, 220, 24)
    for c in range(3):
        menu[28 + c] = rect(15 + 70 * c, 14, 70, 16)
        for i in range(3):
            menu[31 + 3 * c + i] = rect(15 + 75 * i, 112, 60, 6)
            menu[43 + 3 * c + i] = rect(15 + 75 * i, 48, 60, 60)
    menu[41] = rect(-90, -4, 180, 18)
    menu[42] = rect(15, 48, 210, 60)
    menu[52] = rect(-96, -6, 192, 22)
    sheet_image(27649, 27651, 0x2C4470, menu)

    # Loading indicator 28673: 0-3 a bar 25, 50, 75, 100 wide.
    sheet_image(28673, 28674, 0x60A0E0, [rect(70, 200, 25 * (k + 1), 10) for k in range(4)])

    # Digit game 31745, five slots 36 wide at x = 20 + 42 * slot, y 120-168. The scene's frames
    # cover the screen, since the game paints nothing under them: 0-4 the screen with the cursor
    # under a slot, 5-11 with the success bar growing; each is a 240 x 320 window on image 31746
    # (dark, with two light bars), slid so that its bar shows where the frame needs it. Then 12-16
    # correct mark, 17-21 wrong mark, and per digit d and slot i: 22 + 15d + i waiting,
    # 27 + 15d + i correct, 32 + 15d + i wrong, each a bar 4(d+1) high, cut from the light strip
    # at the image's foot.
    light = lambda x, y, w, h: (x, y, 0, 640, w, h, 0, 0, 0, 0)
    digit = [(0, 0, 168 - 42 * i, 0, 240, 320, 0, 0, 0, 0) for i in range(5)]
    digit += [(0, 0, 180 - 30 * k, 320, 240, 320, 0, 0, 0, 0) for k in range(7)]
    digit += [light(20 + 42 * i, 112, 36, 4) for i in range(5)] + [light(32 + 42 * i, 100, 12, 8) for i in range(5)]
    for d in range(10):
        for inset, width in ((8, 20), (12, 12), (4, 28)):
            digit += [light(20 + 42 * i + inset, 168 - 4 * (d + 1), width, 4 * (d + 1)) for i in range(5)]
    write(31745, table(31746, digit))
    # the cursor bar shows at x 20 + 42 * slot, the success bar from x 0 to 50 + 30 * step
    write(31746, png(420, 680, 0x102030, [(188, 172, 36, 5), (0, 502, 230, 6), (0, 640, 420, 40)], 0x40D0D0))

    # The levels' own sprites (tables 0x1011-0x101b, with their sheets one id below) and obstacles
    # 0x101d: switch off/on, terminal idle/used, kind-3 object before/after, marker, exit sign,
    # disguise kit; obstacle frames 0 crate 32 x 32, 1 bench 48 x 16, 2 shelf 16 x 48.
    sheet_image(0x1011, 0x1030, 0xE0E040, [rect(0, 0, 16, 16, True), rect(0, 8, 16, 8, True)])
    sheet_image(0x1013, 0x1031, 0x40A0E0, [rect(0, 0, 32, 24, True), rect(0, 4, 32, 20, True)])
    sheet_image(0x1015, 0x1032, 0x8060C0, [rect(0, 0, 16, 16, True), rect(2, 2, 12, 12, True)])
    sheet_image(0x1017, 0x1033, 0xFF8000, [rect(0, 0, 8, 8), rect(0, -4, 8, 8)])
    sheet_image(0x1019, 0x1034, 0x20C060, [rect(0, 0, 32, 32)])
    sheet_image(0x101b, 0x1035, 0xC0C0FF, [rect(0, 0, 16, 16, True), rect(1, 1, 14, 14, True)])
    sheet_image(0x101d, 0x1036, 0x806040, [rect(0, 0, 32, 32), rect(0, 0, 48, 16), rect(0, 0, 16, 48)])

    # Tunes: silent single-track MIDI files, one beat long.
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'
    for asset_id in (1036, 3083, 7203, 11275, 30747, 18433, 19457):
        write(asset_id, midi)


if __name__ == '__main__':
    main()
