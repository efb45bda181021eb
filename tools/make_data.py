#!/usr/bin/env python3
"""Writes the game's placeholder art, music and data under src/main/resources.

Art is blank: each PNG is one plain colour at the size the layout needs. Data files are the
big-endian streams the game reads with DataInputStream (writeUTF strings). Run from the project root.
"""
import os, struct, zlib

ROOT = "src/main/resources"


def write(path, data):
    path = ROOT + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(path, w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def midi(path, notes):
    track = b""
    for n in notes:
        track += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    track += b"\0\xff\x2f\0"
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def texts(path, items):
    write(path, struct.pack(">h", len(items)) + b"".join(utf(s) for s in items))


def part(x, y, w, h, kind, style, res, value=None):
    b = struct.pack(">hhhhbbi", x, y, w, h, kind, style, res)
    return b + (struct.pack(">i", value) if kind in (2, 3) else b"")


def panel(pid, x, y, w, h, parts):
    write("/panel/%d" % pid, struct.pack(">hhhhhB", pid, x, y, w, h, len(parts)) + b"".join(parts))


def frame(w, h, colour=0x203048):
    return part(0, 0, w, h, 1, 0, colour)


def text(x, y, tid):
    return part(x, y, 100, 16, 1, 1, tid)


def value(x, y, w, h, vid):
    return part(x, y, w, h, 3, 0, 0, vid)


# Splash, logos and menus
for name, w, h, c in [("cplogo", 40, 40, (200, 60, 60)), ("logo", 40, 40, (60, 160, 220)), ("splogo", 40, 40, (230, 200, 60)),
                      ("logoM", 40, 40, (120, 200, 120)), ("logoM0", 40, 40, (90, 170, 90)), ("logoM1", 40, 40, (60, 140, 60)),
                      ("str", 100, 20, (220, 220, 220)), ("soundAsk", 320, 30, (80, 80, 120)), ("title", 200, 40, (180, 120, 40)),
                      ("bg", 320, 240, (30, 30, 60))]:
    png("/g+/%s.png" % name, w, h, c)
png("/other/logo.png", 200, 100, (60, 160, 220))
png("/other/logo_mobile.png", 200, 100, (200, 60, 60))
png("/other/fm.png", 320, 240, (40, 50, 90))
png("/other/fm1.png", 200, 60, (150, 120, 60))
png("/other/fmenu.png", 148, 168, (210, 180, 90))
png("/other/opt.png", 16, 8, (240, 220, 120))
png("/other/digits.png", 110, 12, (250, 230, 80))
png("/other/money.png", 12, 12, (250, 200, 40))
png("/dia/r0.png", 48, 28, (90, 60, 30))
png("/dia/r2.png", 12, 16, (200, 160, 80))
midi("/g+/sound.mid", [60, 64, 67, 72])
midi("/sound/bgm1.mid", [60, 62, 64, 65, 67, 65, 64, 62])

# Intro: sky, mirrored ground, cloud, and 30 tiles of 19x16, six to a column
png("/dia/sky.png", 240, 420, (70, 110, 190))
png("/dia/bg.png", 120, 40, (70, 90, 60))
png("/dia/cloud.png", 60, 30, (235, 235, 245))
png("/dia/tiles.png", 95, 96, (240, 240, 240))
png("/dia/mv.png", 200, 120, (120, 80, 120))

# Sheets: id -> (frames, x gap, y gap, frame w, h, colour)
SHEETS = {
    300: (1, 0, 0, 16, 24, (230, 60, 60)),      # the player
    301: (1, 0, 0, 16, 24, (60, 90, 230)),      # a villager
    302: (1, 0, 0, 32, 32, (250, 250, 120)),    # a way out
    321: (4, 0, 0, 16, 16, (250, 250, 250)),    # menu cursor
    322: (4, 0, 0, 12, 8, (250, 250, 250)),     # popup marker
    330: (2, 0, 0, 12, 12, (250, 80, 80)), 331: (2, 0, 0, 12, 12, (250, 80, 80)),
    332: (2, 0, 0, 12, 12, (250, 80, 80)), 333: (2, 0, 0, 12, 12, (250, 80, 80)),   # edge arrows
    340: (4, 0, 0, 16, 16, (120, 220, 250)),    # HUD animation
    350: (1, 0, 0, 20, 20, (250, 160, 60)),     # bottom HUD icon
    360: (4, 0, 0, 12, 8, (30, 30, 30)), 361: (4, 0, 0, 12, 8, (30, 30, 30)),       # intro birds
    370: (4, 0, 0, 24, 24, (250, 230, 150)), 371: (4, 0, 0, 24, 24, (250, 200, 120)),
    372: (8, 0, 0, 48, 48, (250, 250, 250)), 373: (4, 0, 0, 24, 24, (250, 150, 90)),   # intro flight and burst
    387: (1, 0, 0, 4, 4, (250, 250, 200)),      # ending particle
}
table = b""
for sid, (frames, gx, gy, w, h, c) in sorted(SHEETS.items()):
    png("/sheet/%d.png" % sid, w * frames, h, c)
    table += struct.pack(">hbbb", sid, frames, gx, gy)
write("/data/sheet", struct.pack(">h", len(SHEETS)) + table)

# Tables
write("/data/config", struct.pack(">h?b", 1, True, 7) + bytes([0, 1, 2, 3, 4, 5, 6]))
texts("/data/text", ["场景", "金钱", "声音", "关于", "目标", "方向键移动", "帮助"])
texts("/data/tips", ["走到地图边缘的出口可以前往别的地方。", "按方向键或2、4、6、8键行走。", "记得及时保存游戏进度。"])
texts("/data/names", ["阿福", "小翠", "老王", "铁牛"])
write("/data/help", utf("【操作】\n方向键或2、4、6、8键：行走\n5键或确认键：对话、攻击\n左软键：菜单\n右软键：系统\n*键：使用血怒石\n"
                        "【游戏】\n走进地图边缘的出口，可以前往其他地图。\n与村民对话可以接受任务。\n打败敌人会掉落金钱和物品。\n"
                        "在商店可以购买装备和道具。\n【存档】\n系统菜单中可以保存和读取进度，共有三个存档位置。"))
write("/data/about", utf("一款动作角色扮演游戏。\n版本 1.0\n客服：wap.games.example"))

# Panels: HUD 1 (top left), 2 (top right), 3 (bottom), 5 (messages); 22 sound, 23 help, 28 about
panel(1, 0, 0, 130, 36, [frame(130, 36), text(4, 2, 0), value(52, 2, 40, 16, 4), text(4, 18, 1),
                         value(52, 18, 60, 16, 3), value(106, 10, 16, 16, 6)])
panel(2, 0, 0, 100, 20, [frame(100, 20), text(4, 2, 4)])
panel(3, 0, 0, 320, 30, [frame(120, 30), text(4, 7, 5)])
panel(5, 0, 60, 160, 20, [frame(160, 20), value(6, 2, 148, 16, 5)])
panel(22, 0, 0, 160, 60, [frame(160, 60), text(56, 6, 2), value(56, 30, 60, 16, 1)])
panel(23, 0, 0, 240, 180, [frame(240, 180), value(10, 14, 220, 150, 2)])
panel(28, 0, 0, 240, 120, [frame(240, 120), text(100, 6, 3), value(10, 26, 220, 90, 2)])

# Save slots 21, the field's system panel 32 and the more-games page
png("/other/more.png", 320, 240, (230, 220, 190))
panel(21, 0, 0, 240, 76, [frame(240, 76), value(8, 8, 224, 60, 20)])
panel(32, 0, 0, 120, 148, [frame(120, 148), value(8, 8, 104, 132, 21)])

# Cells: id -> (w, h, colour); layer 1 lies on the ground, layer 0 stands among the sprites
CELLS = {1: (32, 32, (150, 130, 90)), 2: (24, 40, (40, 110, 50)), 3: (64, 56, (150, 80, 60))}
for cid, (w, h, c) in CELLS.items():
    png("/cell/%d.png" % cid, w, h, c)


def cell(cid, layer, x, y):
    return struct.pack(">hbbbhhhh", cid, 0, layer, 0, x, y, 0, 0)


def npc(nid, kind, x, y, sheet, ids=()):
    return struct.pack(">hbhhhb", nid, kind, x, y, sheet, len(ids)) + b"".join(struct.pack(">h", i) for i in ids)


def game_map(mid, w, h, colour, start, cells, npcs):
    write("/map/%d" % mid, struct.pack(">hhhihhh", w, h, 16, colour, start[0], start[1], len(cells)) + b"".join(cells)
          + struct.pack(">b", len(npcs)) + b"".join(npcs))


road = [cell(1, 1, x, 224) for x in range(0, 640, 32)]
trees = [cell(2, 0, x, y) for x, y in [(40, 60), (120, 100), (420, 80), (500, 330), (90, 380), (560, 150), (300, 400)]]
game_map(1, 640, 480, 0x3A6B35, (200, 240), road + trees + [cell(3, 0, 240, 120)],
         [npc(1, 0, 330, 200, 301), npc(2, 6, 620, 250, 302, [2])])
path = [cell(1, 1, 64, y) for y in range(0, 360, 32)]
rocks = [cell(2, 0, x, y) for x, y in [(200, 60), (320, 240), (400, 120)]]
game_map(2, 480, 360, 0x6B5A35, (100, 200), path + rocks, [npc(3, 6, 20, 200, 302, [1])])
