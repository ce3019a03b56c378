#!/usr/bin/env python3
"""Keeps the ids of the hand-written R.java in the packaged resources.

pin R.java RES       writes RES/values/public.xml (and the ids that layouts and menus only make with
                     @+id) so that aapt gives each resource that RES defines its id from R.java;
                     anim is pinned to type 0x02, since aapt v1 wants attr at 0x01.
swap APK RDIR        then swaps type ids 0x01 and 0x02 in the packaged table, in every compiled XML
                     of APK and in the R.java files under RDIR: anim gets 0x01 back, attr takes 0x02.
"""
import os
import re
import struct
import sys
import xml.etree.ElementTree as ET
import zipfile

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "style": "style", "array": "array", "string-array": "array",
              "integer-array": "array", "plurals": "plurals", "drawable": "drawable"}


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            ids[kind] = {}
        m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind:
            ids[kind][m.group(1)] = int(m.group(2), 16)
    return ids


def pin(r_java, res):
    ids = read_r(r_java)
    defined, made_ids = set(), set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if kind == "values":
                for el in ET.parse(path).getroot():
                    tag = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                    if tag:
                        defined.add((tag, el.get("name")))
            else:
                defined.add((kind, name.split(".")[0]))
            if name.endswith(".xml"):
                made_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
    declared = sorted(n for n in made_ids if n in ids.get("id", {}) and ("id", n) not in defined)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    lines += ['    <item type="id" name="%s"/>' % n for n in declared]
    defined.update(("id", n) for n in declared)
    for kind, name in sorted(defined):
        value = ids.get(kind, {}).get(name.replace(".", "_"))
        if value is None:
            print("res_ids: %s/%s is not in R.java; aapt picks its id" % (kind, name))
            continue
        if kind == "anim":
            value = value & 0xff00ffff | 0x00020000
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    lines.append("</resources>")
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def swapped(value):
    if value >> 24 == 0x7f and (value >> 16) & 0xff in (1, 2):
        return value ^ 0x00030000
    return value


def swap_ref(buf, at):
    """A resource id at at."""
    struct.pack_into("<I", buf, at, swapped(struct.unpack_from("<I", buf, at)[0]))


def swap_value(buf, at):
    """A Res_value at at: size, res0, dataType, data; references and attributes hold ids."""
    if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_ref(buf, at + 4)


def swap_type_id(buf, at):
    if buf[at] in (1, 2):
        buf[at] ^= 3


def swap_table(data):
    buf = bytearray(data)
    pos = struct.unpack_from("<H", buf, 2)[0]
    while pos < len(buf):
        kind, header, size = struct.unpack_from("<HHI", buf, pos)
        if kind == 0x0200:
            swap_package(buf, pos, header, size)
        pos += size
    return bytes(buf)


def swap_package(buf, pkg, header, size):
    pool = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
    count, _, flags = struct.unpack_from("<III", buf, pool + 8)
    if count >= 2:
        offsets = pool + struct.unpack_from("<H", buf, pool + 2)[0]
        first, second = struct.unpack_from("<II", buf, offsets)
        struct.pack_into("<II", buf, offsets, second, first)
        struct.pack_into("<I", buf, pool + 16, flags & ~1)
    pos = pkg + header
    while pos < pkg + size:
        kind, header_size, chunk = struct.unpack_from("<HHI", buf, pos)
        if kind == 0x0202:
            swap_type_id(buf, pos + 8)
        elif kind == 0x0201:
            swap_type_id(buf, pos + 8)
            count, start = struct.unpack_from("<II", buf, pos + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, pos + header_size + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = pos + start + offset
                entry_size, entry_flags = struct.unpack_from("<HH", buf, entry)
                if entry_flags & 0x0001:
                    swap_ref(buf, entry + 8)
                    for j in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                        item = entry + entry_size + 12 * j
                        swap_ref(buf, item)
                        swap_value(buf, item + 4)
                else:
                    swap_value(buf, entry + entry_size)
        pos += chunk


def swap_xml(data):
    buf = bytearray(data)
    pos = struct.unpack_from("<H", buf, 2)[0]
    while pos < len(buf):
        kind, header, size = struct.unpack_from("<HHI", buf, pos)
        if kind == 0x0180:
            for at in range(pos + header, pos + size, 4):
                swap_ref(buf, at)
        elif kind == 0x0102:
            ext = pos + header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        pos += size
    return bytes(buf)


def swap(apk, r_dir):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk + ".tmp", "w") as z:
        for info, data in entries:
            if info.filename == "resources.arsc":
                data = swap_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = swap_xml(data)
            z.writestr(info, data)
    os.replace(apk + ".tmp", apk)
    for folder, _, names in os.walk(r_dir):
        for name in names:
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"0x7f0([12])([0-9a-f]{4})",
                          lambda m: "0x7f0%d%s" % (3 - int(m.group(1)), m.group(2)), text)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


if __name__ == "__main__":
    {"pin": pin, "swap": swap}[sys.argv[1]](*sys.argv[2:])
