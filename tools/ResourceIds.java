/*
 * Build step: gives the apk that aapt packed the type ids of R.java. aapt (v1) always makes attr
 * type 1, so public.xml pins every resource one type higher; this moves the empty attr type last
 * and every other type down by one, in resources.arsc and in each compiled XML file's references.
 * Usage: java tools/ResourceIds.java in.apk out.apk
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResourceIds {
    /**
     * Set by pkg from the type name pool's count before that package's ids are moved, so type()
     * can send id 1 to the last slot; with 5 types, ids 1,2,3,4,5 become 5,1,2,3,4.
     */
    static int typeCount;

    /**
     * Copies every entry in order, rewriting resources.arsc and compiled XML in place; the byte
     * lengths never change, so offsets inside the files stay valid.
     */
    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            ByteArrayOutputStream arsc = null;
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Any other entry counts as compiled XML only if it is longer than 8 bytes and
                // starts with the short 0x0003; all else is copied unchanged.
                if (entry.getName().equals("resources.arsc")) table(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003) xml(b);
                ZipEntry copy = new ZipEntry(entry.getName());
                // resources.arsc and entries that came in STORED go out STORED, which
                // ZipOutputStream accepts only with the size and CRC set beforehand, so both are
                // taken from the rewritten bytes.
                if (entry.getName().equals("resources.arsc") || entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static int type(int id) {
        return id == 1 ? typeCount : id - 1;
    }

    /**
     * Rewrites only an id whose top byte is 0x7f and whose type byte is not 0; with 9 types,
     * 0x7f030001 becomes 0x7f020001 and 0x7f010004 becomes 0x7f090004.
     */
    static void ref(ByteBuffer b, int at) {
        int value = b.getInt(at);
        int type = (value >>> 16) & 0xff;
        if ((value >>> 24) == 0x7f && type > 0) b.putInt(at, (value & 0xff00ffff) | type(type) << 16);
    }

    /** A Res_value at the given place: references and attribute references are moved. */
    static void value(ByteBuffer b, int at) {
        if (b.get(at + 3) == 1 || b.get(at + 3) == 2) ref(b, at + 4);
    }

    /**
     * Steps from chunk to chunk using the size stored 4 bytes into each chunk, from the header
     * size up to the total size, and hands every 0x0200 chunk to pkg.
     */
    static void table(ByteBuffer b) {
        int start = b.getShort(2);
        int end = b.getInt(4);
        for (int at = start; at < end; at += b.getInt(at + 4)) {
            if (b.getShort(at) == 0x0200) pkg(b, at);
        }
    }

    /**
     * The type name pool sits at the offset stored 268 bytes into the package, and its string
     * count becomes typeCount; reorder must run when the walk reaches that pool.
     */
    static void pkg(ByteBuffer b, int pkg) {
        int typeStrings = pkg + b.getInt(pkg + 268);
        typeCount = b.getInt(typeStrings + 8);
        int end = pkg + b.getInt(pkg + 4);
        for (int at = pkg + b.getShort(pkg + 2); at < end; at += b.getInt(at + 4)) {
            int kind = b.getShort(at);
            if (at == typeStrings) reorder(b, at);
            // In these child chunks the byte at offset 8 is the type id, so both kinds are
            // renumbered the same way type() renumbers references.
            if (kind == 0x0202 || kind == 0x0201) b.put(at + 8, (byte) type(b.get(at + 8)));
            if (kind != 0x0201) continue;
            int count = b.getInt(at + 12), entries = at + b.getInt(at + 16);
            for (int i = 0; i < count; i++) {
                // The entry offsets follow the chunk header, and -1 marks an entry that is absent.
                int offset = b.getInt(at + b.getShort(at + 2) + 4 * i);
                if (offset == -1) continue;
                int entry = entries + offset, size = b.getShort(entry);
                // With flag bit 1 clear, a single value follows the entry header. With it set, the
                // entry holds a parent reference at +8, a count at +12 and 12-byte items, each a
                // name reference followed by a value.
                if ((b.getShort(entry + 2) & 1) == 0) {
                    value(b, entry + size);
                    continue;
                }
                ref(b, entry + 8);
                for (int m = 0, maps = b.getInt(entry + 12); m < maps; m++) {
                    ref(b, entry + size + 12 * m);
                    value(b, entry + size + 12 * m + 4);
                }
            }
        }
    }

    /** Moves the type name pool's first string (attr) last; the pool keeps its size. */
    static void reorder(ByteBuffer b, int pool) {
        // A name's copied length is 3 plus the low 7 bits of its second byte, which is read that
        // way only for UTF-8 pools.
        if ((b.getInt(pool + 16) & 0x100) == 0) throw new IllegalStateException("UTF-8 type names expected");
        int count = b.getInt(pool + 8), strings = pool + b.getInt(pool + 20);
        byte[][] names = new byte[count][];
        for (int i = 0; i < count; i++) {
            int at = strings + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
            int length = 3 + (b.get(at + 1) & 0x7f);
            names[i] = new byte[length];
            b.get(at, names[i]);
        }
        // All names are copied out before any is written back, because the rotated names overwrite
        // the same bytes; attr,id,string becomes id,string,attr, with offsets counted from 0.
        int offset = 0;
        for (int i = 0; i < count; i++) {
            byte[] name = names[(i + 1) % count];
            b.putInt(pool + b.getShort(pool + 2) + 4 * i, offset);
            b.put(strings + offset, name);
            offset += name.length;
        }
    }

    /**
     * For each 0x0102 chunk, reads the attribute start, size and count from its extension and
     * moves the typed value 12 bytes into each attribute.
     */
    static void xml(ByteBuffer b) {
        for (int at = b.getShort(2); at < b.limit(); at += b.getInt(at + 4)) {
            if (b.getShort(at) != 0x0102) continue;
            int ext = at + b.getShort(at + 2);
            int first = ext + b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
            for (int i = 0; i < count; i++) value(b, first + size * i + 12);
        }
    }
}
