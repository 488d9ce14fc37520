package io.github.garreria.android;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * A ".zip" presented as a folder: "files" are read-only channels (stored entries in place, deflated ones unpacked in memory or to a
 * temporary file) and "folders" mirror the archive's directory tree. Entry names are decoded as UTF-8 only. A file that isn't a ZIP
 * at all is rejected with NotZip, so the importer can tell it apart from a damaged ZIP.
 */
final class ZipSource implements ImportPlan.Source, Closeable {
    static final int MAX_ENTRIES = 200000;
    static final int MAX_NAME_BYTES = 4096;
    static final long MAX_NAME_CHARS = 16777216L;
    static final int MEMORY_LIMIT = 33554432;
    static final String ROOT = "d:";

    /**
     * The ZIP itself, as a read-only channel.
     */
    private final FileChannel archive;

    /**
     * Folder where deflated entries too big for memory are unpacked.
     */
    private final java.io.File temp;

    /**
     * Files of the zip, in central-directory order: an "f:" key is an index into it.
     */
    private final List<File> files = new ArrayList<>();

    /**
     * Folder keys (the root is ROOT) and their children, seen from the zip: the archive's tree.
     */
    private final Map<String, List<ImportPlan.Entry>> folders = new HashMap<>();

    /**
     * Sum of the file and folder names (length, in chars).
     */
    private long nameChars;

    ZipSource(FileChannel archive, java.io.File temp) throws IOException {
        this.archive = archive;
        this.temp = temp;
        this.folders.put(ROOT, new ArrayList<>());
        read();
    }

    @Override
    public List<ImportPlan.Entry> children(String entry) throws IOException {
        var out = this.folders.get(entry);
        if (out == null) {
            throw new IOException("Unknown folder in the ZIP");
        }
        return out;
    }

    @Override
    public SeekableByteChannel open(String key) throws IOException {
        var f = this.file(key);
        var start = this.dataStart(f);
        if (f.method == 0) { // stored
            if (f.compressed != f.size) {
                throw new IOException("Damaged ZIP entry: " + f.name);
            }
            return new Window(this.archive, start, f.size);
        }

        if (f.size <= MEMORY_LIMIT) {
            // The stream does not end an inflater it was given, so the inflater is ended after it.
            var unzip = new Inflater(true);
            try (Closeable ending = unzip::end;
                    var inflater = new InflaterInputStream(new Range(this.archive, start, f.compressed), unzip, 64 * 1024)) {
                var data = new byte[(int) f.size];
                var read = 0;
                while (read < data.length) {
                    var n = inflater.read(data, read, data.length - read);
                    if (n <= 0) {
                        break;
                    }
                    read += n;
                }
                if (read != data.length || inflater.read() != -1) {
                    throw new IOException("Damaged ZIP entry: " + f.name);
                }
                var crc = new CRC32();
                crc.update(data);
                if (crc.getValue() != f.crc) {
                    throw new IOException("Damaged ZIP entry (checksum): " + f.name);
                }
                return new Window(new Memory(data), 0, data.length);
            } catch (EOFException | ZipException e) {
                throw new IOException("Damaged ZIP entry: " + f.name, e);
            }
        }

        var unpacked = new Window(unpack(f, start), 0, f.size);
        unpacked.owned = true;
        return unpacked;
    }

    /**
     * Unpacks an entry to a temporary file, as a seekable channel.
     */
    FileChannel openFile(String entry) throws IOException {
        var f = this.file(entry);
        return unpack(f, dataStart(f));
    }

    private File file(String key) throws IOException {
        try {
            if (!key.startsWith("f:")) {
                throw new IllegalArgumentException();
            }
            return this.files.get(Integer.parseInt(key.substring(2)));
        } catch (RuntimeException e) {
            throw new IOException("Unknown file in the ZIP");
        }
    }

    private FileChannel unpack(File f, long start) throws IOException {
        var free = this.temp.getUsableSpace();
        if (!GameImport.fits(free, f.size, 0)) {
            throw new IOException("Not enough free space to unpack "
                            + f.name + " from the ZIP: it needs " + (f.size >> 20) + " MB and "
                            + (GameImport.margin(f.size) >> 20) + " MB must stay free, but only "
                            + (free >> 20) + " MB are.");
        }

        var unzip = new Inflater(true);
        try (Closeable ending = unzip::end; var in = new Range(this.archive, start, f.compressed);
                        var content = f.method == 0 ? in : new InflaterInputStream(in, unzip, 64 * 1024)) {
            var path = java.io.File.createTempFile("zip-", ".part", this.temp);
            FileChannel channel = null;
            try {
                channel = FileChannel.open(path.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE);
                path.delete(); // so a crash can't leak it
                var buffer = new byte[64 * 1024];
                var crc = new CRC32();
                var total = 0L;
                for (;;) {
                    var n = content.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    total += n;
                    if (total > f.size) {
                        throw new IOException("Damaged ZIP entry: " + f.name);
                    }
                    crc.update(buffer, 0, n);
                    var b = ByteBuffer.wrap(buffer, 0, n);
                    while (b.hasRemaining()) {
                        channel.write(b);
                    }
                }
                if (total != f.size || crc.getValue() != f.crc) {
                    throw new IOException("Damaged ZIP entry (checksum): " + f.name);
                }
                channel.position(0);
                path.delete();
                return channel;
            } catch (Throwable e) {
                if (channel != null) {
                    channel.close();
                }
                path.delete();
                throw e;
            }
        } catch (EOFException | ZipException e) {
            throw new IOException("Damaged ZIP entry: " + f.name, e);
        }
    }

    @Override
    public void close() throws IOException {
        this.archive.close();
    }

    private void read() throws IOException {
        var size = this.archive.size();
        if (size < 22) {
            throw notZip();
        }

        // The End of Central Directory record sits in the last 22 bytes, followed by a comment of up to 65535 bytes.
        var window = bytes(size - Math.min(size, 22 + 65535), (int) Math.min(size, 22 + 65535));
        var eocd = -1;
        for (var i = window.length - 22; i >= 0; i--) {
            if (u32(window, i) == 0x06054b50L && 22 + u16(window, i + 20) == window.length - i) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw notZip();
        }

        var total = (long) u16(window, eocd + 10);
        var cd = u32(window, eocd + 12);
        var cdoffset = u32(window, eocd + 16);
        if (u16(window, eocd + 4) != 0 || u16(window, eocd + 6) != 0) {
            throw new IOException("Split (multi-part) ZIPs are not supported. Join the parts into one ZIP first.");
        }

        var limit = size - window.length + eocd; // where the EOCD starts
        var zip64 = total == 0xFFFF || cd == 0xFFFFFFFFL || cdoffset == 0xFFFFFFFFL;
        if (zip64) {
            if (limit < 20) {
                throw damaged();
            }
            var locator = bytes(limit - 20, 20);
            if (u32(locator, 0) != 0x07064b50L) { // ZIP64 EOCD locator
                throw damaged();
            }

            var at = u64(locator, 8);
            if (at < 0 || at > limit - 56) {
                throw damaged();
            }
            var record = bytes(at, 56);
            if (u32(record, 0) != 0x06064b50L) { // ZIP64 EOCD record
                throw damaged();
            }

            total = u64(record, 32);
            cd = u64(record, 40);
            cdoffset = u64(record, 48);
            limit = at;
        }

        if (total == 0) {
            throw new IOException("The ZIP is empty.");
        }
        if (total > MAX_ENTRIES) {
            throw new IOException("The ZIP has too many files.");
        }
        if (cdoffset < 0 || cd < 0 || cdoffset > limit || cd > limit - cdoffset || cd < total * 46) {
            throw damaged();
        }

        var in = new BufferedInputStream(new Range(this.archive, cdoffset, cd), 64 * 1024);
        var made = new HashMap<String, String>(); // lowercase folder path -> path as first seen
        var fixed = new byte[46];
        var rest = new byte[0xFFFF];
        var used = 0L; // bytes of the central directory read so far
        for (var i = 0; i < total; i++) {
            if (used + 46 > cd) {
                throw damaged();
            }
            fill(in, fixed, 46);
            if (u32(fixed, 0) != 0x02014b50L) { // central directory file header
                throw damaged();
            }

            var flags = u16(fixed, 8);
            var method = u16(fixed, 10);
            var f = new File();
            f.crc = u32(fixed, 16);
            f.compressed = u32(fixed, 20);
            f.size = u32(fixed, 24);
            var nameLength = u16(fixed, 28);
            var extraLength = u16(fixed, 30);
            var commentLength = u16(fixed, 32);
            f.offset = u32(fixed, 42);

            used += 46 + nameLength + extraLength + (long) commentLength;
            if (used > cd) {
                throw damaged();
            }
            if (nameLength > MAX_NAME_BYTES) {
                throw new IOException("The ZIP has a path longer than 4096 bytes.");
            }

            // Path, decoded as UTF-8.
            var raw = new byte[nameLength];
            fill(in, raw, nameLength);
            var full = new String(raw, StandardCharsets.UTF_8);

            fill(in, rest, extraLength);
            zip64(f, rest, 0, extraLength);
            skip(in, commentLength);

            // Operating-system junk is ignored entirely.
            var name = full.replace('\\', '/');
            if (skipped(name)) {
                continue;
            }

            var path = clean(name);
            if (name.endsWith("/")) {
                if (!path.isEmpty()) {
                    folder(path, made);
                }
                continue;
            }

            if ((flags & 1) != 0) {
                throw new IOException("The ZIP is password-protected. Extract it with its password first, then import the folder.");
            }
            if (method != 0 && method != 8) { // only stored and deflated
                throw new IOException("The ZIP uses a compression this app can't read (" + name
                                + "). Extract it and import the folder, or re-zip it with normal compression.");
            }
            if (f.offset < 0 || f.offset >= cdoffset || f.compressed < 0 || f.size < 0) {
                throw damaged();
            }

            var p = path.lastIndexOf('/');
            var parent = p < 0 ? ROOT : folder(path.substring(0, p), made);
            f.name = path.substring(p + 1);
            f.method = method;

            note(f.name);
            this.folders.get(parent).add(new ImportPlan.Entry("f:" + this.files.size(), f.name, false, f.size));
            this.files.add(f);
        }

        if (used != cd) {
            throw damaged();
        }
        if (this.files.isEmpty()) {
            throw new IOException("The ZIP holds no files.");
        }
    }

    /** The node for a folder of the archive, created if it has no entry of its own, with all of its ancestors. */
    private String folder(String path, Map<String, String> made) throws IOException {
        // Entries naming the same folder with different case share one node.
        var known = made.get(path.toLowerCase(Locale.ROOT));
        if (known != null) {
            return ROOT + known + "/";
        }

        var p = path.lastIndexOf('/');
        var parent = p < 0 ? ROOT : folder(path.substring(0, p), made);
        note(path);

        var key = ROOT + path + "/";
        made.put(path.toLowerCase(Locale.ROOT), path);
        this.folders.get(parent).add(new ImportPlan.Entry(key, path.substring(p + 1), true, -1));
        this.folders.put(key, new ArrayList<>());
        return key;
    }

    private void note(String name) throws IOException {
        if (this.files.size() + this.folders.size() >= MAX_ENTRIES) {
            throw new IOException("The ZIP has more than " + MAX_ENTRIES + " files and folders.");
        }
        this.nameChars += name.length();
        if (this.nameChars > MAX_NAME_CHARS) {
            throw new IOException("The ZIP's file and folder names are too long in total.");
        }
    }

    /** Operating-system junk (macOS, Windows): ignored entirely. */
    static boolean skipped(String name) {
        var s = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        var base = s.substring(s.lastIndexOf('/') + 1);
        return name.startsWith("__MACOSX/") || name.contains("/__MACOSX/") // macOS resource forks
                        || base.startsWith("._") // macOS resource forks
                        || base.equals(".DS_Store") // macOS folder settings
                        || base.equalsIgnoreCase("Thumbs.db") // Windows thumbnails cache
                        || base.equalsIgnoreCase("desktop.ini"); // Windows folder customization
    }

    /** Safe relative path (no leading slash, no "..", no drive), without its trailing slash. */
    static String clean(String name) throws IOException {
        var path = name;
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/") || path.matches("^[A-Za-z]:.*")) {
            throw new IOException("Unsafe path in the ZIP: " + name);
        }

        if (path.isEmpty()) {
            return path; // the root itself
        }
        var parts = path.split("/", -1);
        if (parts.length > 65) {
            throw new IOException("The ZIP's folders nest more than 64 deep: " + name);
        }
        for (var part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('\u0000') >= 0) {
                throw new IOException("Unsafe path in the ZIP: " + name);
            }
            // Each part must also be a safe file name.
            ImportPlan.safeName(part);
        }
        return path;
    }

    /** Sizes that don't fit in 32 bits -ZIP64- live in the extra field. */
    private static void zip64(File f, byte[] extra, int at, int length) throws IOException {
        if (f.size != 0xFFFFFFFFL && f.compressed != 0xFFFFFFFFL && f.offset != 0xFFFFFFFFL) {
            return;
        }
        var to = at + length;
        var i = at;
        while (i + 4 <= to) {
            var id = u16(extra, i);
            i += 2;
            var size = u16(extra, i);
            i += 2;
            var end = i + size;
            if (end > to) {
                throw damaged();
            }
            if (id == 0x0001) { // ZIP64
                if (f.size == 0xFFFFFFFFL) {
                    if (i + 8 > end) {
                        throw damaged();
                    }
                    f.size = u64(extra, i);
                    i += 8;
                }
                if (f.compressed == 0xFFFFFFFFL) {
                    if (i + 8 > end) {
                        throw damaged();
                    }
                    f.compressed = u64(extra, i);
                    i += 8;
                }
                if (f.offset == 0xFFFFFFFFL) {
                    if (i + 8 > end) {
                        throw damaged();
                    }
                    f.offset = u64(extra, i);
                }
                return;
            }
            i = end;
        }
        throw damaged();
    }

    private long dataStart(File f) throws IOException {
        var local = bytes(f.offset, 30);
        if (u32(local, 0) != 0x04034b50L) { // local file header
            throw damaged();
        }

        var at = f.offset + 30 + u16(local, 26) + u16(local, 28);
        if (at > this.archive.size() || f.compressed > this.archive.size() - at) {
            throw damaged();
        }
        return at;
    }

    private static void fill(InputStream in, byte[] into, int length) throws IOException {
        var read = 0;
        while (read < length) {
            var n = in.read(into, read, length - read);
            if (n <= 0) {
                throw damaged();
            }
            read += n;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            var skipped = in.skip(n);
            if (skipped <= 0) {
                throw damaged();
            }
            n -= skipped;
        }
    }

    private byte[] bytes(long at, int length) throws IOException {
        var b = ByteBuffer.allocate(length);
        while (b.hasRemaining()) {
            var n = this.archive.read(b, at + b.position());
            if (n <= 0) {
                throw damaged();
            }
        }
        return b.array();
    }

    private static IOException notZip() {
        return new NotZip();
    }

    private static IOException damaged() {
        return new IOException("The ZIP is damaged or incomplete. Download it again.");
    }

    private static int u16(byte[] in, int at) {
        return (in[at] & 0xFF) | ((in[at + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] in, int at) {
        return u16(in, at) | ((long) u16(in, at + 2) << 16);
    }

    private static long u64(byte[] in, int at) {
        return u32(in, at) | (u32(in, at + 4) << 32);
    }

    /** A deflated entry unpacked in memory. */
    private record Memory(byte[] bytes) {
        int read(ByteBuffer into, long at) {
            var n = Math.min(into.remaining(), this.bytes.length - at);
            if (n <= 0) {
                return -1;
            }
            into.put(this.bytes, (int) at, (int) n);
            return (int) n;
        }
    }

    /** A read-only slice of the ZIP, of an unpacked file or of memory, as a channel with its own position. */
    private static final class Window implements SeekableByteChannel {
        final Object source;
        final long start;
        final long size;
        long position;

        /** Whether it owns what it's windowing (an unpacked temp file), and so closes it. */
        boolean owned;

        boolean open = true;

        Window(Object source, long start, long size) {
            this.source = source;
            this.start = start;
            this.size = size;
        }

        @Override
        public int read(ByteBuffer into) throws IOException {
            if (!this.open) {
                throw new IOException("closed");
            }
            if (this.position >= this.size) {
                return -1;
            }
            if (!into.hasRemaining()) {
                return 0;
            }

            var b = into.duplicate();
            b.limit(b.position() + (int) Math.min(into.remaining(), this.size - this.position));
            int n;
            if (this.source instanceof FileChannel file) {
                n = file.read(b, this.start + this.position);
            } else {
                n = ((Memory) this.source).read(b, this.start + this.position);
            }
            if (n <= 0) {
                throw new IOException("Truncated ZIP entry");
            }
            into.position(into.position() + n);
            this.position += n;
            return n;
        }

        @Override
        public int write(ByteBuffer from) {
            throw new NonWritableChannelException();
        }

        @Override
        public long position() {
            return this.position;
        }

        @Override
        public SeekableByteChannel position(long position) {
            if (position < 0) {
                throw new IllegalArgumentException();
            }
            this.position = position;
            return this;
        }

        @Override
        public long size() {
            return this.size;
        }

        @Override
        public SeekableByteChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        @Override
        public boolean isOpen() {
            return this.open;
        }

        @Override
        public void close() throws IOException {
            this.open = false;
            if (this.owned) {
                ((FileChannel) this.source).close();
            }
        }
    }

    /** A stream over a byte range of the ZIP channel, so that inflating doesn't read the whole file around the data. */
    private static final class Range extends InputStream {
        final FileChannel channel;
        final long end;
        long at;

        Range(FileChannel channel, long at, long length) {
            this.channel = channel;
            this.at = at;
            this.end = at + length;
        }

        @Override
        public int read() throws IOException {
            var one = new byte[1];
            return this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] into, int offset, int length) throws IOException {
            if (this.at >= this.end) {
                return -1;
            }

            var n = this.channel.read(ByteBuffer.wrap(into, offset, (int) Math.min(length, this.end - this.at)), this.at);
            if (n <= 0) {
                return -1;
            }

            this.at += n;
            return n;
        }

        @Override
        public long skip(long n) {
            n = Math.max(0, Math.min(n, this.end - this.at));
            this.at += n;
            return n;
        }
    }

    private static final class File {
        /** Position in the zip of its local header: the data follows it. */
        long offset;

        String name;

        /**
         * Compression method: 0 stored, 8 deflated.
         */
        int method;
        long crc;
        long compressed;
        long size;
    }

    /** Not a zip at all, like a .rar or .7z. */
    static final class NotZip extends IOException {
        NotZip() {
            super("This file is not a ZIP. Extract it (7z, RAR...) and import the folder instead.");
        }
    }
}
