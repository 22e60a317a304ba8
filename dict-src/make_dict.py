#!/usr/bin/env python3
"""Writes the small pinyin dictionary the built-in keyboard ships, in the formats the engine's
readers take (YanshuoNativePinyinEngine.kt parse*, Mapped*.kt, Suffix*.kt, AssocPrefixIndex.kt,
CandidateSuggestIndex.kt), and from the same words the Rime dictionary and the T9 tables
(YanshuoT9PathTable.kt, YanshuoT9WordFreqTable.kt). Run from the project root:
python3 dict-src/make_dict.py
"""
import os
import struct

ASSETS = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets')
OUT = os.path.join(ASSETS, 'keyboard', 'static', 'dict')
RIME_SHARED = os.path.join(ASSETS, 'rime-t9', 'shared')
T9_KEYS = {c: d for d, letters in zip('23456789', ['abc', 'def', 'ghi', 'jkl', 'mno', 'pqrs', 'tuv', 'wxyz']) for c in letters}

# Characters: glyph, readings, frequency. A second reading carries its own frequency.
CHARS = [
    ('的', ['de'], 1000), ('你', ['ni'], 990), ('我', ['wo'], 985), ('是', ['shi'], 980),
    ('不', ['bu'], 960), ('了', ['le'], 950), ('好', ['hao'], 940), ('有', ['you'], 930),
    ('他', ['ta'], 920), ('这', ['zhe'], 910), ('个', ['ge'], 900), ('们', ['men'], 890),
    ('在', ['zai'], 880), ('人', ['ren'], 870), ('大', ['da'], 860), ('中', ['zhong'], 850),
    ('上', ['shang'], 840), ('国', ['guo'], 830), ('家', ['jia'], 820), ('很', ['hen'], 810),
    ('她', ['ta'], 800), ('会', ['hui'], 790), ('和', ['he'], 780), ('天', ['tian'], 770),
    ('生', ['sheng'], 760), ('学', ['xue'], 750), ('看', ['kan'], 740), ('心', ['xin'], 730),
    ('吗', ['ma'], 720), ('见', ['jian'], 710), ('开', ['kai'], 700), ('回', ['hui'], 690),
    ('快', ['kuai'], 680), ('乐', ['le', 'yue'], 670), ('谢', ['xie'], 660), ('北', ['bei'], 650),
    ('京', ['jing'], 640), ('朋', ['peng'], 630), ('友', ['you'], 620), ('呢', ['ne'], 610),
    ('啊', ['a'], 600), ('饿', ['e'], 590), ('哦', ['o'], 580), ('号', ['hao'], 500),
    ('尼', ['ni'], 400), ('泥', ['ni'], 300), ('喝', ['he'], 350), ('爱', ['ai'], 640),
    ('摸', ['mo'], 300),
]
# Per-reading frequencies for characters with more than one reading.
READING_FREQ = {'乐': [670, 420]}

WORDS = [
    ('你好', 5000), ('我们', 4800), ('你们', 4500), ('他们', 4400), ('中国', 4300),
    ('大家', 4200), ('朋友', 4000), ('谢谢', 3900), ('这个', 3800), ('北京', 3600),
    ('学生', 3500), ('开心', 3300), ('快乐', 3200), ('看见', 3000), ('不是', 2900),
    ('中国人', 2800), ('好的', 2700), ('天上', 1500), ('有人', 1800), ('上学', 1200),
    ('会和', 300), ('你好看', 2000),
]

# Phrases a word plus a short tail make; they feed the suffix indexes and the trigram table.
PHRASES = [('你好', '吗'), ('你好', '啊'), ('我们', '是'), ('大家', '好'), ('谢谢', '你'), ('他们', '是'), ('朋友', '们')]
SENTENCES = ['我们是中国人', '你好吗', '大家好', '谢谢你', '我爱北京', '我们是朋友', '我们是学生']

SUGGEST = [('你好', 3, ['！', '，']), ('谢谢', 3, ['！']), ('吗', 1, ['？']), ('呢', 1, ['？'])]

glyph_id = {g: i for i, (g, _, _) in enumerate(CHARS)}
readings = {g: r for g, r, _ in CHARS}
char_freq = {g: f for g, _, f in CHARS}

syllables = []
for _, rs, _ in CHARS:
    for r in rs:
        if r not in syllables:
            syllables.append(r)
pinyin_id = {s: i for i, s in enumerate(syllables)}


def u8(v): return struct.pack('>B', v)
def u16(v): return struct.pack('>H', v)
def u32(v): return struct.pack('>I', v)


def word_pinyin(word):
    return [readings[c][0] for c in word]


def jianpin(word):
    return ''.join(p[0] for p in word_pinyin(word))


def write(name, data, root=OUT):
    path = os.path.join(root, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pinyin_dict():
    out = b'PYD1' + u32(1) + u32(len(syllables))
    for s in syllables:
        out += u8(len(s)) + s.encode()
    return out


def char_map():
    out = b'CMB2' + u32(2) + u32(len(CHARS))
    for g, rs, f in CHARS:
        per = READING_FREQ.get(g)
        out += u32(ord(g)) + u32(f) + u8(len(rs)) + u8(1 if per else 0)
        out += b''.join(u16(pinyin_id[r]) for r in rs)
        if per:
            out += b''.join(u32(x) for x in per)
    return out


def chars_for(syllable):
    return sorted((g for g, rs, _ in CHARS if syllable in rs), key=lambda g: -char_freq[g])


def pinyin_char_order():
    out = b'PCO2' + u16(2) + u16(0) + u32(len(syllables))
    for s in syllables:
        ids = [glyph_id[g] for g in chars_for(s)]
        out += u16(pinyin_id[s]) + u16(len(ids)) + b''.join(u16(i) for i in ids)
    return out


def first_letter():
    out = b'FLC2' + u32(2)
    for letter in 'abcdefghijklmnopqrstuvwxyz':
        rows = []
        for g, rs, f in CHARS:
            for r in rs:
                if r[0] == letter:
                    rows.append((f, glyph_id[g], pinyin_id[r]))
        rows.sort(key=lambda row: -row[0])
        out += u16(len(rows))
        for f, cid, pid in rows:
            out += u16(cid) + u16(pid) + u8(1) + u32(f)
    return out


def top_jianpin():
    buckets = {}
    for w, f in WORDS:
        if len(w) == 2:
            j = jianpin(w)
            buckets.setdefault((ord(j[0]) - 97) * 26 + ord(j[1]) - 97, []).append((w, f))
    out = b'TJC2' + u32(2) + u16(len(buckets))
    for key in sorted(buckets):
        rows = sorted(buckets[key], key=lambda row: -row[1])
        out += u16(key) + u16(len(rows))
        for w, f in rows:
            out += u8(len(w)) + b''.join(u16(glyph_id[c]) for c in w)
            out += u8(len(w)) + b''.join(u16(pinyin_id[p]) for p in word_pinyin(w))
            out += u8(1) + u32(f)
    return out


def trigram():
    pairs = {}
    for s in SENTENCES:
        for i in range(len(s) - 2):
            third = pairs.setdefault((s[i], s[i + 1]), {})
            third[s[i + 2]] = third.get(s[i + 2], 0) + 20000
    def signed_key(pair):
        k = (ord(pair[0]) << 16) | ord(pair[1])
        return k - (1 << 32) if k >= 1 << 31 else k
    out = u32(len(pairs))
    for pair in sorted(pairs, key=signed_key):
        third = pairs[pair]
        out += u16(ord(pair[0])) + u16(ord(pair[1])) + u8(len(third))
        for c, f in sorted(third.items(), key=lambda t: -t[1]):
            out += u16(ord(c)) + u16(min(f, 65535))
    return out


def assoc_prefix():
    tails = {}
    for w, f in WORDS:
        for k in range(1, min(3, len(w) - 1) + 1):
            tail = w[k:]
            if 1 <= len(tail) <= 2:
                tails.setdefault(tuple(glyph_id[c] for c in w[:k]), []).append((f, [glyph_id[c] for c in tail]))
    for head, tail in PHRASES:
        tails.setdefault(tuple(glyph_id[c] for c in head), []).append((char_freq[tail], [glyph_id[tail]]))
    keys = sorted(tails)
    header = 28
    directory = header
    key_section = directory + 4 * len(keys)
    key_records, items, offsets = b'', b'', []
    for key in keys:
        offsets.append(key_section + len(key_records))
        rows = sorted(tails[key], key=lambda row: -row[0])
        key_records += u8(len(key)) + b''.join(u16(i) for i in key) + u32(len(items) // 9) + u8(len(rows))
        for score, ids in rows:
            items += u8(len(ids)) + u16(ids[0]) + u16(ids[1] if len(ids) > 1 else 0) + u32(score)
    item_section = key_section + len(key_records)
    out = b'APF1' + u32(1) + u32(len(keys)) + u32(len(items) // 9) + u32(directory) + u32(key_section) + u32(item_section)
    return out + b''.join(u32(o) for o in offsets) + key_records + items


def candidate_suggest():
    out = b'CSM1' + struct.pack('<II', 1, len(SUGGEST))
    for key, scene, symbols in SUGGEST:
        k = key.encode()
        out += struct.pack('<H', len(k)) + k + bytes([scene, len(symbols)])
        for s in symbols:
            b = s.encode()
            out += struct.pack('<H', len(b)) + b
    return out


def simple_trie(letter):
    """SPF1: a trie over the jianpin after its first letter; each node holds its exact rows."""
    rows = {}
    for w, f in WORDS:
        j = jianpin(w)
        if j[0] == letter:
            rows.setdefault(j[1:], []).append((f, [glyph_id[c] for c in w]))
    for g, rs, f in CHARS:
        if any(r[0] == letter for r in rs):
            rows.setdefault('', []).append((f, [glyph_id[g]]))
    if not rows:
        return None
    nodes = ['']
    children = {}
    for key in sorted(rows, key=len):
        for i in range(1, len(key) + 1):
            prefix = key[:i]
            if prefix not in children.setdefault(prefix[:-1], []):
                children[prefix[:-1]].append(prefix)
    order, queue = [], ['']
    while queue:
        node = queue.pop(0)
        order.append(node)
        queue.extend(sorted(children.get(node, [])))
    node_id = {n: i for i, n in enumerate(order)}
    node_bytes, edges, cands, char_ids = b'', b'', b'', []
    edge_count = cand_count = 0
    for n in order:
        kids = sorted(children.get(n, []))
        found = sorted(rows.get(n, []), key=lambda row: -row[0])
        node_bytes += u32(edge_count) + u16(len(kids)) + u32(cand_count) + u16(len(found))
        for k in kids:
            edges += u8(ord(k[-1])) + u32(node_id[k])
        edge_count += len(kids)
        for f, ids in found:
            cands += u32(len(char_ids)) + u8(len(ids)) + u32(f) + u8(0) + u8(0)
            char_ids.extend(ids)
        cand_count += len(found)
    out = b'SPF1' + u32(1) + u32(len(order)) + u32(edge_count) + u32(cand_count) + u32(len(char_ids))
    return out + node_bytes + edges + cands + b''.join(u16(i) for i in char_ids)


def mixed_index(letter):
    """MIF1: one key per word, "<jianpin>_<syllable>_<pos>..._wl<length>"."""
    keys = []
    for w, f in sorted(WORDS, key=lambda row: -row[1]):
        if len(w) >= 2 and jianpin(w)[0] == letter:
            body = '_'.join(p + '_' + str(i) for i, p in enumerate(word_pinyin(w)))
            keys.append((jianpin(w) + '_' + body + '_wl' + str(len(w)), f, [glyph_id[c] for c in w]))
    if not keys:
        return None
    out = b'MIF1' + u32(1) + u32(len(keys)) + u32(len(keys)) + u32(sum(len(k[2]) for k in keys))
    for i, (key, _, _) in enumerate(keys):
        out += u8(len(key)) + key.encode() + u32(i) + u16(1)
    start = 0
    for _, f, ids in keys:
        out += u32(start) + u8(len(ids)) + u32(f) + u8(0) + u8(0)
        start += len(ids)
    return out + b''.join(u16(i) for _, _, ids in keys for i in ids)


def suffix_indexes(letter):
    """SAF2 (version 3) tails per prefix word, and JPL2 "<prefix jianpin>_<tail jianpin>" keys."""
    by_prefix = {}
    for head, tail in PHRASES:
        if jianpin(head)[0] == letter:
            by_prefix.setdefault(tuple(glyph_id[c] for c in head), []).append(tail)
    if not by_prefix:
        return None, None
    prefixes = sorted(by_prefix)
    tail_bytes, records, lookup = b'', [], {}
    for p in prefixes:
        start = len(tail_bytes)
        for tail in by_prefix[p]:
            j = jianpin(tail)
            lookup.setdefault(''.join(jianpin(CHARS[i][0]) for i in p) + '_' + j, []).append((p, len(tail_bytes)))
            tail_bytes += u8(len(tail)) + b''.join(u16(glyph_id[c]) for c in tail)
            tail_bytes += u8(len(j)) + j.encode() + u8(len(tail)) + u8(len(j))
        records.append(u8(len(p)) + b''.join(u16(i) for i in p) + u32(start) + u16(len(by_prefix[p])))
    saf = sections(b'SAF2' + u32(3) + u32(len(prefixes)) + u32(0), records, tail_bytes)
    keys = sorted(lookup)
    entry_bytes, key_records = b'', []
    for key in keys:
        key_records.append(u8(len(key)) + key.encode() + u32(len(entry_bytes)) + u16(len(lookup[key])))
        for p, offset in lookup[key]:
            entry_bytes += u8(len(p)) + b''.join(u16(i) for i in p) + u32(offset)
    jpl = sections(b'JPL2' + u32(2) + u32(len(keys)) + u32(0), key_records, entry_bytes)
    return saf, jpl


def sections(head, records, payload):
    """Header (28 bytes), a directory of record offsets, the records, then the payload section."""
    directory = 28
    record_section = directory + 4 * len(records)
    offsets, pos = [], record_section
    for r in records:
        offsets.append(pos)
        pos += len(r)
    return head + u32(directory) + u32(record_section) + u32(pos) + b''.join(u32(o) for o in offsets) + b''.join(records) + payload


def rime_dict():
    lines = ['# Rime dictionary of the T9 and full pinyin schemas', '---', 'name: aires_t9', 'version: "1"', 'sort: by_weight', '...']
    for g, rs, f in CHARS:
        for r in rs:
            lines.append('%s\t%s\t%d' % (g, r, f))
    for w, f in WORDS:
        lines.append('%s\t%s\t%d' % (w, ' '.join(word_pinyin(w)), f))
    return ('\n'.join(lines) + '\n').encode()


def t9_table(magic, version, records):
    """Header (magic, version, count, directory offset, data end), the directory of record
    offsets in key order, then the records."""
    directory = 20
    pos = directory + 4 * len(records)
    offsets = []
    for r in records:
        offsets.append(pos)
        pos += len(r)
    return magic + u32(version) + u32(len(records)) + u32(directory) + u32(pos) + b''.join(u32(o) for o in offsets) + b''.join(records)


def t9_path_table():
    paths = {}
    for spelled in [[r] for _, rs, _ in CHARS for r in rs] + [word_pinyin(w) for w, _ in WORDS]:
        digits = ''.join(T9_KEYS[c] for c in ''.join(spelled))
        path = "'".join(spelled)
        if path not in paths.setdefault(digits, []):
            paths[digits].append(path)
    records = []
    for digits in sorted(paths):
        body = u8(len(digits)) + digits.encode() + u8(len(paths[digits]))
        records.append(body + b''.join(u8(len(p)) + p.encode() for p in paths[digits]))
    return t9_table(b'T9P1', 1, records)


def word_freq_t9():
    freq = {}
    for g, _, f in CHARS:
        freq[g] = f
    for w, f in WORDS:
        freq[w] = f
    keys = sorted(freq, key=lambda w: w.encode())
    return t9_table(b'WFQ2', 2, [u16(len(k.encode())) + k.encode() + u32(freq[k]) for k in keys])


def main():
    write('pinyin_dict.bin', pinyin_dict())
    write('char-map.bin', char_map())
    write('pinyin-char-order.bin', pinyin_char_order())
    write('first-letter-candidates.bin', first_letter())
    write('top-jianpin-candidates.bin', top_jianpin())
    write('trigram.bin', trigram())
    write('assoc_prefix.bin', assoc_prefix())
    write('candidate-suggest-map.bin', candidate_suggest())
    write('aires_t9.dict.yaml', rime_dict(), RIME_SHARED)
    write('build/t9-path-table.bin', t9_path_table(), RIME_SHARED)
    write('build/word-freq-t9.bin', word_freq_t9(), RIME_SHARED)
    for letter in 'abcdefghijklmnopqrstuvwxyz':
        spf = simple_trie(letter)
        if spf:
            write('simple_pinyin_index-slices/simple_pinyin_index-%s.bin' % letter, spf)
        mif = mixed_index(letter)
        if mif:
            write('mixed_pinyin_index-slices/mixed_pinyin_index-%s.bin' % letter, mif)
        saf, jpl = suffix_indexes(letter)
        if saf:
            write('suffix_assoc-slices/suffix_assoc-%s.bin' % letter, saf)
            write('suffix_jianpin_lookup-slices/suffix_jianpin_lookup-%s.bin' % letter, jpl)


if __name__ == '__main__':
    main()
