/*
 * Builds a whole SQLite database file in memory from the declared tables and rows, with page 1
 * holding the schema table and further pages taken as the trees and overflow chains need them.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend: writes a SQLite database file (file format 3, UTF-8, 4096-byte pages) of
 * plain rowid tables, as the sync call sends its data down. Each table's first column is its
 * INTEGER PRIMARY KEY (the rowid, stored as NULL in the record); the other values are Long,
 * String or null. No indexes, no free pages.
 */
public final class SqliteWriter {

    private static final int PAGE = 4096;
    private static final int MAX_LOCAL = PAGE - 35;
    private static final int MIN_LOCAL = (PAGE - 12) * 32 / 255 - 23;

    private final Map<String, String> schemas = new LinkedHashMap<>();
    private final Map<String, List<Object[]>> rows = new LinkedHashMap<>();
    private final List<byte[]> pages = new ArrayList<>();

    /** Declares a table by its CREATE TABLE statement. */
    public void table(String name, String createSql) {
        schemas.put(name, createSql);
        rows.put(name, new ArrayList<>());
    }

    /** Adds a row: the rowid first, then the other columns in order. */
    public void row(String table, Object... values) {
        // Rows are not checked here. A duplicate rowid is written as a second cell, where SQLite
        // rejects it as a constraint failure. Rows are also laid out in the order they were added,
        // while SQLite keeps a table b-tree sorted by rowid whatever the insert order.
        rows.get(table).add(values);
    }

    /** The database file. */
    public byte[] toBytes() {
        pages.clear();
        pages.add(new byte[PAGE]);
        List<Object[]> master = new ArrayList<>();
        for (Map.Entry<String, String> table : schemas.entrySet()) {
            List<Cell> cells = new ArrayList<>();
            for (Object[] values : rows.get(table.getKey())) {
                Object[] record = values.clone();
                long rowid = ((Number) values[0]).longValue();
                record[0] = null;
                cells.add(leafCell(rowid, record(record)));
            }
            int root = tree(cells, 0);
            master.add(new Object[]{"table", table.getKey(), table.getKey(), (long) root, table.getValue()});
        }
        List<Cell> masterCells = new ArrayList<>();
        for (int i = 0; i < master.size(); i++) {
            masterCells.add(leafCell(i + 1, record(master.get(i))));
        }
        tree(masterCells, 1);
        header(pages.get(0));
        ByteArrayOutputStream out = new ByteArrayOutputStream(pages.size() * PAGE);
        for (byte[] page : pages) {
            out.write(page, 0, PAGE);
        }
        return out.toByteArray();
    }

    private void header(byte[] page) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, page, 0, 16);
        put2(page, 16, PAGE);
        page[18] = 1;
        page[19] = 1;
        page[21] = 64;
        page[22] = 32;
        page[23] = 32;
        put4(page, 24, 1);
        put4(page, 28, pages.size());
        put4(page, 40, 1);
        put4(page, 44, 4);
        put4(page, 56, 1);
        put4(page, 92, 1);
        // The library version number is a fixed value here, where SQLite writes the version of the
        // library that last changed the file.
        put4(page, 96, 3040000);
    }

    /** One b-tree cell: its bytes and the key that an interior page above it uses. */
    private static final class Cell {
        final byte[] bytes;
        final long key;
        final int child;

        Cell(byte[] bytes, long key, int child) {
            this.bytes = bytes;
            this.key = key;
            this.child = child;
        }
    }

    /** A node of the tree being built: the page it is on and its largest key. */
    private static final class Node {
        final int page;
        final long maxKey;

        Node(int page, long maxKey) {
            this.page = page;
            this.maxKey = maxKey;
        }
    }

    /**
     * Builds the table b-tree of the cells (in key order) and returns its root page; fixedRoot,
     * when not 0, is the page the root must stand on (page 1 for the schema table).
     */
    private int tree(List<Cell> cells, int fixedRoot) {
        int rootSpace = PAGE - (fixedRoot == 1 ? 100 : 0) - 8;
        if (size(cells) <= rootSpace) {
            int page = fixedRoot != 0 ? fixedRoot : newPage();
            layout(page, 0x0D, cells, 0);
            return page;
        }
        List<Node> level = new ArrayList<>();
        for (List<Cell> group : pack(cells, PAGE - 8)) {
            int page = newPage();
            layout(page, 0x0D, group, 0);
            level.add(new Node(page, group.get(group.size() - 1).key));
        }
        while (true) {
            List<Cell> pointers = new ArrayList<>();
            for (Node node : level) {
                ByteArrayOutputStream cell = new ByteArrayOutputStream();
                write4(cell, node.page);
                varint(cell, node.maxKey);
                pointers.add(new Cell(cell.toByteArray(), node.maxKey, node.page));
            }
            int interiorRootSpace = PAGE - (fixedRoot == 1 ? 100 : 0) - 12;
            if (size(pointers.subList(0, pointers.size() - 1)) <= interiorRootSpace) {
                int page = fixedRoot != 0 ? fixedRoot : newPage();
                layout(page, 0x05, pointers.subList(0, pointers.size() - 1), pointers.get(pointers.size() - 1).child);
                return page;
            }
            List<Node> next = new ArrayList<>();
            for (List<Cell> group : pack(pointers, PAGE - 12)) {
                int page = newPage();
                Cell last = group.get(group.size() - 1);
                layout(page, 0x05, group.subList(0, group.size() - 1), last.child);
                next.add(new Node(page, last.key));
            }
            level = next;
        }
    }

    /** Splits the cells into runs that each fit the given space (with their 2-byte pointers). */
    private static List<List<Cell>> pack(List<Cell> cells, int space) {
        List<List<Cell>> groups = new ArrayList<>();
        List<Cell> group = new ArrayList<>();
        int used = 0;
        for (Cell cell : cells) {
            int need = cell.bytes.length + 2;
            if (!group.isEmpty() && used + need > space) {
                groups.add(group);
                group = new ArrayList<>();
                used = 0;
            }
            group.add(cell);
            used += need;
        }
        if (!group.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    private static int size(List<Cell> cells) {
        int size = 0;
        for (Cell cell : cells) {
            size += cell.bytes.length + 2;
        }
        return size;
    }

    /** Writes a b-tree page: header, cell pointers, and the cells from the end of the page. */
    private void layout(int pageNumber, int type, List<Cell> cells, int rightChild) {
        byte[] page = pages.get(pageNumber - 1);
        int offset = pageNumber == 1 ? 100 : 0;
        int headerSize = type == 0x05 ? 12 : 8;
        int content = PAGE;
        for (int i = 0; i < cells.size(); i++) {
            byte[] bytes = cells.get(i).bytes;
            content -= bytes.length;
            System.arraycopy(bytes, 0, page, content, bytes.length);
            put2(page, offset + headerSize + 2 * i, content);
        }
        page[offset] = (byte) type;
        put2(page, offset + 3, cells.size());
        put2(page, offset + 5, content);
        if (type == 0x05) {
            put4(page, offset + 8, rightChild);
        }
    }

    private int newPage() {
        pages.add(new byte[PAGE]);
        return pages.size();
    }

    /** A leaf cell; a payload too big for the page spills into a chain of overflow pages. */
    private Cell leafCell(long rowid, byte[] payload) {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, payload.length);
        varint(cell, rowid);
        int local = payload.length;
        if (payload.length > MAX_LOCAL) {
            int k = MIN_LOCAL + (payload.length - MIN_LOCAL) % (PAGE - 4);
            local = k <= MAX_LOCAL ? k : MIN_LOCAL;
        }
        cell.write(payload, 0, local);
        if (local < payload.length) {
            int first = pages.size() + 1;
            int at = local;
            while (at < payload.length) {
                int page = newPage();
                int n = Math.min(PAGE - 4, payload.length - at);
                System.arraycopy(payload, at, pages.get(page - 1), 4, n);
                at += n;
                put4(pages.get(page - 1), 0, at < payload.length ? page + 1 : 0);
            }
            write4(cell, first);
        }
        return new Cell(cell.toByteArray(), rowid, 0);
    }

    /** The record format: a header of serial types, then the values. */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                varint(types, 0);
            } else if (value instanceof Number) {
                // A non-integer Number is truncated to a long and stored as an integer, where
                // SQLite stores a floating-point value as a REAL under serial type 7.
                long v = ((Number) value).longValue();
                if (v == 0 || v == 1) {
                    varint(types, 8 + v);
                } else {
                    int[][] sizes = {{1, 1}, {2, 2}, {3, 3}, {4, 4}, {6, 5}, {8, 6}};
                    for (int[] size : sizes) {
                        int bits = size[0] * 8;
                        if (bits == 64 || (v >= -(1L << (bits - 1)) && v < (1L << (bits - 1)))) {
                            varint(types, size[1]);
                            for (int i = size[0] - 1; i >= 0; i--) {
                                body.write((int) (v >> (8 * i)));
                            }
                            break;
                        }
                    }
                }
            } else {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.write(text, 0, text.length);
            }
        }
        int headerSize = types.size() + 1;
        while (types.size() + varintLength(headerSize) != headerSize) {
            headerSize = types.size() + varintLength(headerSize);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, headerSize);
        out.write(types.toByteArray(), 0, types.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static int varintLength(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, v);
        return out.size();
    }

    /** SQLite's big-endian varint: 7 bits a byte, the ninth byte taking 8. */
    private static void varint(ByteArrayOutputStream out, long v) {
        if ((v & 0xff00000000000000L) != 0) {
            byte[] buf = new byte[9];
            buf[8] = (byte) v;
            v >>>= 8;
            for (int i = 7; i >= 0; i--) {
                buf[i] = (byte) ((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            out.write(buf, 0, 9);
            return;
        }
        byte[] buf = new byte[10];
        int n = 0;
        do {
            buf[n++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        } while (v != 0);
        buf[0] &= 0x7f;
        for (int i = n - 1; i >= 0; i--) {
            out.write(buf[i]);
        }
    }

    private static void write4(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void put2(byte[] page, int at, int v) {
        page[at] = (byte) (v >>> 8);
        page[at + 1] = (byte) v;
    }

    private static void put4(byte[] page, int at, int v) {
        page[at] = (byte) (v >>> 24);
        page[at + 1] = (byte) (v >>> 16);
        page[at + 2] = (byte) (v >>> 8);
        page[at + 3] = (byte) v;
    }
}
