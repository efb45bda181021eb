#!/usr/bin/env python3
"""Writes the game's placeholder art, music and data under src/main/resources.

Art is blank: each PNG is one plain colour at the size the layout needs (a strip: one per frame).
Data files are the big-endian streams the game reads with DataInputStream (writeUTF strings). Run
from the project root.
"""
import os, struct, zlib

ROOT = "src/main/resources"


def write(path, data):
    path = ROOT + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(path, w, h, *rgbs):
    """Several colours split the height into equal bands, top to bottom: a strip of frames."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(b"".join((b"\0" + bytes(c) * w) * (h // len(rgbs)) for c in rgbs))) + chunk(b"IEND", b""))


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
png("/other/fmenu.png", 148, 168, (210, 180, 90), (90, 170, 210), (120, 200, 120), (220, 130, 90),
    (170, 130, 210), (200, 200, 200), (230, 90, 120))   # one shade per menu entry
png("/other/opt.png", 16, 8, (240, 220, 120))
png("/other/digits.png", 110, 12, (250, 230, 80))
png("/other/money.png", 12, 12, (250, 200, 40))
png("/dia/r0.png", 48, 28, (90, 60, 30))
png("/dia/r2.png", 12, 16, (200, 160, 80))
midi("/g+/sound.mid", [60, 64, 67, 72])
midi("/sound/bgm1.mid", [60, 62, 64, 65, 67, 65, 64, 62])

# Intro: sky, mirrored ground, cloud, and 30 tiles of 19x16, six to a column
png("/dia/sky.png", 240, 420, (70, 110, 190))
png("/dia/bg.png", 120, 40, (170, 190, 130))   # light, so the black "跳过" on it reads
png("/dia/cloud.png", 60, 30, (235, 235, 245))
png("/dia/tiles.png", 95, 96, (240, 240, 240))
png("/dia/mv.png", 200, 120, (120, 80, 120))

# Sheets: id -> (frames, x gap, y gap, frame w, h, colour)
SHEETS = {
    300: (1, 0, 0, 16, 24, (230, 60, 60)),      # the player
    301: (1, 0, 0, 16, 24, (60, 90, 230)),      # a villager
    303: (1, 0, 0, 16, 24, (150, 150, 150)),    # an old man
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
TEXT = ["场景", "金钱", "声音", "关于", "目标", "方向键移动", "帮助"]
texts("/data/tips", ["走到地图边缘的出口可以前往别的地方。", "按方向键或2、4、6、8键行走。", "记得及时保存游戏进度。"])
texts("/data/names", ["阿福", "小翠", "老王", "铁牛"])
write("/data/help", utf("【操作】\n方向键或2、4、6、8键：行走\n5键或确认键：对话、攻击\n左软键：菜单\n右软键：系统\n*键：使用血怒石\n"
                        "【游戏】\n走进地图边缘的出口，可以前往其他地图。\n与村民对话可以接受任务。\n打败敌人会掉落金钱和物品。\n"
                        "在商店可以购买装备和道具。\n【存档】\n系统菜单中可以保存和读取进度，共有三个存档位置。"))
write("/data/about", utf("一款动作角色扮演游戏。\n版本 1.0\n客服：wap.games.example"))

# Panels: HUD 1 (top left), 2 (top right), 3 (bottom), 5 (messages); 22 sound, 23 help, 28 about
panel(1, 0, 0, 130, 52, [frame(130, 52), text(4, 2, 0), value(52, 2, 40, 16, 4), text(4, 18, 1),
                         value(52, 18, 60, 16, 3), value(106, 10, 16, 16, 6), value(4, 34, 62, 16, 60), value(68, 34, 60, 16, 62)])
panel(2, 0, 0, 100, 20, [frame(100, 20), text(4, 2, 4), value(40, 2, 56, 16, 61)])
panel(3, 0, 0, 320, 30, [frame(120, 30), text(4, 7, 5)])
panel(5, 0, 60, 160, 20, [frame(160, 20), value(6, 2, 148, 16, 5)])
panel(22, 0, 0, 160, 60, [frame(160, 60), text(56, 6, 2), value(56, 30, 60, 16, 1)])
panel(23, 0, 0, 240, 180, [frame(240, 180), value(10, 14, 220, 150, 2)])
panel(7, 0, 0, 0, 0, [])
panel(28, 0, 0, 240, 120, [frame(240, 120), text(100, 6, 3), value(10, 26, 220, 90, 2)])

# The more-games page
png("/other/more.png", 320, 240, (230, 220, 190))

# Cells: id -> (w, h, colour); layer 1 lies on the ground, layer 0 stands among the sprites
CELLS = {1: (32, 32, (150, 130, 90)), 2: (24, 40, (40, 110, 50)), 3: (64, 56, (150, 80, 60))}
for cid, (w, h, c) in CELLS.items():
    png("/cell/%d.png" % cid, w, h, c)


def cell(cid, layer, x, y):
    return struct.pack(">hbbbhhhh", cid, 0, layer, 0, x, y, 0, 0)


def npc(nid, kind, x, y, sheet, ids=()):
    return struct.pack(">hbhhhb", nid, kind, x, y, sheet, len(ids)) + b"".join(struct.pack(">h", i) for i in ids)


def game_map(mid, w, h, colour, start, cells, npcs, script=0):
    write("/map/%d" % mid, struct.pack(">hhhihhh", w, h, 16, colour, start[0], start[1], len(cells)) + b"".join(cells)
          + struct.pack(">b", len(npcs)) + b"".join(npcs) + struct.pack(">h", script))


# Script commands: (op, struct format, args); strings are written with utf(). Ops below 10 wait.
def script(sid, commands):
    body = b""
    for op, fmt, *args in commands:
        cmd = struct.pack(">b", op)
        for f, a in zip(fmt, args):
            cmd += utf(a) if f == "U" else struct.pack(">" + f, a)
        body += struct.pack(">h", len(cmd)) + cmd
    write("/script/%d" % sid, struct.pack(">h", len(commands)) + body)


def bubble(who, text, kind=1):
    return (1, "hhhbU", who, kind, 0, 0, text)


def popup(text, kind):
    return (2, "Ub", text, kind)


road = [cell(1, 1, x, 224) for x in range(0, 640, 32)]
trees = [cell(2, 0, x, y) for x, y in [(40, 60), (120, 100), (420, 80), (500, 330), (90, 380), (560, 150), (300, 400)]]
game_map(1, 640, 480, 0x3A6B35, (200, 240), road + trees + [cell(3, 0, 240, 120)],
         [npc(1, 1, 330, 200, 301, [1]), npc(2, 6, 620, 250, 302, [2]), npc(4, 1, 480, 300, 303, [2])])
path = [cell(1, 1, 64, y) for y in range(0, 360, 32)]
rocks = [cell(2, 0, x, y) for x, y in [(200, 60), (320, 240), (400, 120)]]
game_map(2, 480, 360, 0x6B5A35, (100, 200), path + rocks, [npc(3, 6, 20, 200, 302, [1]),
         npc(20, 1, 100, 160, 391, [20]), npc(21, 1, 140, 200, 392, [21]), npc(10, 1, 100, 240, 313, [10])], 3)

# Scripts. 1: the villager's scene, which ends by unlocking the menus (counters[4] = 20);
# 2: the old man's, which plays the ending; 3: map 2's own banner.
script(1, [(16, "bhh", 4, 20, 22),
           bubble(1, "0村民：少侠，你总算醒了！这几天后山的狼群常常下山伤人，村里的人都不敢出门，连血怒石也被它们叼走了。村长说只有外乡来的少侠才能帮我们。"),
           bubble(0, "0少侠：别急，慢慢说。", 0),
           bubble(1, "1村民：%"),
           popup("你愿意帮村民赶走狼群吗？|愿意|不愿意", 4),
           (16, "bhh", 5, 2, 8),
           bubble(0, "0少侠：包在我身上！", 0),
           (17, "h", 9),
           bubble(0, "0少侠：我再想想……", 0),
           popup("村民指向了后山", 2),
           (4, "hb", 40, 0), (3, "bhh", 0, 560, 120), (10, "h", 12), (11, "h", 10), (6, "h", 3),
           (3, "bhh", 1, 0, 0), (5, "hb", 0, 100),
           (12, "U", "新任务：收集狼牙"), (13, "hhhh", 2, 1, 1, 2), (14, "bhh", 2, 7, 3), (15, "bh", 4, 20),
           (17, "h", 23),
           bubble(1, "0村民：后山的狼群就拜托你了。")])
script(2, [bubble(4, "0老者：你想听听这片土地的往事吗？"), (7, "b", 30), bubble(4, "0老者：故事还没有结束。")])
script(3, [(12, "U", "后山"), (13, "hhhh", 0, 0, 0, 0)])   # map 1's arrow does not point off map 2

# Fights. Sheets 310 a wolf, 311 a beaten wolf (its sheet + 1), 312 an orb, 313 the hunter on map 2,
# whose scene (script 10) closes the screen and starts fight 1 (op 20). /fight/id: short ground map,
# byte count of Mobs (short id = drop table, x, y, sheet, hp, attack, kind-12 skill id).
for sid, w, h, c in [(310, 28, 20, (140, 120, 100)), (311, 28, 8, (90, 75, 60)), (312, 8, 8, (250, 220, 60)),
                     (313, 16, 24, (60, 160, 90))]:
    png("/sheet/%d.png" % sid, w, h, c)
script(10, [bubble(10, "0猎户：小心！狼群从林子里冲出来了！"), bubble(0, "0少侠：来得正好！", 0),
            (4, "hb", 0, 0), (20, "h", 1)])
game_map(11, 320, 240, 0x2E4A2A, (80, 140), [], [])
write("/fight/1", struct.pack(">hb", 11, 2) + struct.pack(">hhhhhhh", 1, 260, 90, 310, 60, 5, 12)
      + struct.pack(">hhhhhhh", 1, 260, 190, 310, 60, 5, 12))
panel(26, 176, 24, 140, 72, [frame(140, 72), value(6, 4, 128, 64, 63)])

# Goods: id, name, kind, category, price, value (unit price in the quantity panels), locked
GOODS = [(1, "铁剑", 1, 1, 100, 50, 0), (2, "玉佩", 8, 1, 150, 75, 0), (3, "皮甲", 2, 2, 80, 40, 0),
         (4, "布靴", 3, 2, 60, 30, 0), (5, "龙坠", 2, 1, 900, 450, 1),
         (6, "青锋剑", 1, 1, 250, 125, 1), (7, "斗笠", 4, 2, 30, 15, 0), (8, "腰带", 5, 2, 40, 20, 0),
         (9, "护腕", 6, 2, 50, 25, 0)]
write("/data/goods", struct.pack(">h", len(GOODS)) + b"".join(
    struct.pack(">h", i) + utf(n) + struct.pack(">bbiib", k, c, p, v, l) for i, n, k, c, p, v, l in GOODS))
# Skills and skill items: id, name, kind, price, sell price, cooldown (ticks), table (0 attributes,
# 1 ratings), attribute id, amount it raises; 12 is a wolf's attack, 13 the player's strike (kind 12)
SKILLS = [(1, "生命丹", 1, 50, 25, 0, 0, 0, 50), (2, "内力丹", 1, 50, 25, 0, 0, 1, 50), (3, "力量丹", 3, 80, 40, 0, 1, 6, 5),
          (4, "铁骨丹", 3, 80, 40, 0, 1, 4, 5), (5, "血怒石", 0, 0, 0, 100, 1, 6, 20), (6, "金疮药", 0, 30, 15, 20, 0, 0, 30),
          (7, "狼牙", 4, 0, 10, 0, 0, 0, 0), (12, "爪击", 12, 0, 0, 20, 0, 0, 0), (13, "出招", 12, 0, 0, 8, 0, 0, 0)]
write("/data/skills", struct.pack(">h", len(SKILLS)) + b"".join(
    struct.pack(">h", i) + utf(n) + struct.pack(">biihbbh", *rest) for i, n, *rest in SKILLS))
# Drop tables: id, name, entries of (kind 1 gold / 2 goods / 3 skill item, id, chance in 100, amount)
DROPS = [(1, "狼", [(1, 0, 100, 30), (2, 3, 50, 1), (3, 6, 50, 1), (3, 7, 60, 1)])]
write("/data/drops", struct.pack(">h", len(DROPS)) + b"".join(
    struct.pack(">h", i) + utf(n) + struct.pack(">b", len(e)) + b"".join(struct.pack(">bhbh", *x) for x in e)
    for i, n, e in DROPS))
# The player's start: gold, (attribute, rating) per attribute id 0-6, bag entries (kind, id, count)
write("/data/player", struct.pack(">i", 300) + b"".join(struct.pack(">hh", *a) for a in
      [(200, 0), (100, 0), (1, 0), (0, 0), (0, 5), (0, 0), (0, 20)])
      + struct.pack(">b", 3) + struct.pack(">bhh", 2, 5, 1) + struct.pack(">bhh", 2, 6, 2) + struct.pack(">bhh", 1, 1, 1))

# The in-game menu, the bag, the shops and the offer: labels, panels 4, 8-13 (pages 0-5), 15
# (amount), 17-20 (choices on a list or bag entry), 101 (amount of a shop item), 103 (the shop)
# and 24 (the offer); the player's figure, the shopkeeper and the merchant.
T = len(TEXT)
TEXT += ["状态|物品|背包|属性|图鉴|系统", "装备品|道具", "生命|内力|等级|攻击|防御|身法",
         "更多游戏|返回游戏|保存游戏|读取游戏|声音设置|游戏帮助|退出游戏", "装备|取消", "使用|取消", "装备|出售|取消",
         "使用|出售|取消", "数量", "总价", "已装备", "兵器铺", "杂货铺", "药铺", "商人：这件宝贝卖给你",
         "5键或左软键确认  右软键返回", "左软键购买  右软键离开",
         "更多游戏|返回游戏|保存进度|读取进度|声音设置|游戏帮助|返回主菜单"]
texts("/data/text", TEXT)


def listed(x, y, w, h, vid, tid):
    return part(x, y, w, h, 3, 0, tid, vid)


def page(pid, parts, x=0, y=0):
    panel(pid, x, y, 304, 184, [frame(304, 184)] + parts)


def choices(pid, tid, n):
    panel(pid, 0, 0, 120, 34 + n * 18, [frame(120, 34 + n * 18), value(8, 6, 104, 16, 41), listed(8, 26, 104, n * 18, 40, tid)])


def amount(pid, vid):
    panel(pid, 0, 0, 160, 76, [frame(160, 76), value(8, 6, 144, 16, vid), text(8, 30, T + 8), value(60, 30, 90, 16, 42),
                               text(8, 52, T + 9), value(60, 52, 90, 16, 43)])


panel(4, 0, 0, 320, 240, [part(0, 0, 320, 28, 1, 0, 0x101828), part(0, 212, 320, 28, 1, 0, 0x101828), listed(4, 4, 312, 20, 30, T), text(8, 218, 1), value(44, 218, 60, 16, 3),
                          part(120, 218, 196, 16, 1, 1, T + 15)])
# Save slots 21 and the field's system panel 32
panel(21, 0, 0, 240, 76, [frame(240, 76), value(8, 8, 224, 60, 20)])
panel(32, 0, 0, 120, 148, [frame(120, 148), listed(8, 8, 104, 132, 21, T + 17)])
page(8, [value(12, 12, 48, 64, 32), text(80, 10, T + 10), value(80, 30, 200, 72, 31)])
page(9, [listed(10, 6, 200, 20, 33, T + 1), value(10, 32, 284, 126, 34)])
page(10, [value(10, 6, 287, 108, 35), value(10, 124, 284, 18, 36)])
page(11, [listed(20, 20, 264, 54, 37, T + 2)])
page(12, [value(12, 12, 280, 72, 38)])
page(13, [listed(20, 10, 140, 126, 39, T + 3)], 8, 28)
amount(15, 41)
amount(101, 44)
choices(17, T + 4, 2)
choices(18, T + 5, 2)
choices(19, T + 6, 3)
choices(20, T + 7, 3)
panel(103, 0, 0, 304, 200, [frame(304, 200), listed(10, 6, 100, 16, 46, T + 11), text(180, 6, 1), value(220, 6, 70, 16, 3),
                            value(10, 26, 287, 108, 45), value(10, 142, 284, 16, 47), part(10, 174, 284, 16, 1, 1, T + 15)])
panel(24, 0, 0, 220, 84, [frame(220, 84), part(8, 6, 204, 16, 1, 1, T + 14), value(8, 30, 204, 16, 48),
                          part(8, 58, 204, 16, 1, 1, T + 16)])
png("/sheet/390.png", 32, 48, (230, 60, 60))
png("/sheet/391.png", 16, 24, (60, 200, 120))
png("/sheet/392.png", 16, 24, (200, 120, 220))
# 20: the shopkeeper asks which of the three lists to open; 21: the merchant's offer
script(20, [popup("掌柜：客官想买什么？|兵器|其他", 4), (16, "bhh", 5, 2, 4), (21, "b", 0), (17, "h", 99),
            popup("掌柜：那就看看这些？|杂货|药品", 4), (16, "bhh", 5, 2, 8), (21, "b", 1), (17, "h", 99), (21, "b", 2)])
script(21, [(22, "h", 6)])
