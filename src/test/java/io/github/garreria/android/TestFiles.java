package io.github.garreria.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small files the tests make: a game file, a title.so, a PNG, a ZIP and folders of them. */
final class TestFiles {
    private TestFiles() {}

    /** A .3ds (NCSD) whose first partition's NCCH header carries titleId as its program ID. */
    static byte[] game(String titleId) {
        ByteBuffer b = ByteBuffer.allocate(0x600).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCSD".getBytes(StandardCharsets.US_ASCII)).putInt(0x120, 1).putInt(0x124, 2);
        b.put(0x300, "NCCH".getBytes(StandardCharsets.US_ASCII)).putInt(0x304, 2)
                .putLong(0x318, Long.parseUnsignedLong(titleId, 16));
        return b.array();
    }

    /** A game(titleId) whose partition has an ExeFS holding an icon (SMDH) with the given long title. */
    static byte[] game(String titleId, String title) {
        ByteBuffer b = ByteBuffer.allocate(0xA00).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCSD".getBytes(StandardCharsets.US_ASCII)).putInt(0x120, 1).putInt(0x124, 4);
        b.put(0x300, "NCCH".getBytes(StandardCharsets.US_ASCII)).putInt(0x304, 4)
                .putLong(0x318, Long.parseUnsignedLong(titleId, 16)).put(0x38f, (byte) 4)
                .putInt(0x3a0, 1).putInt(0x3a4, 3);
        b.put(0x400, "icon".getBytes(StandardCharsets.US_ASCII)).putInt(0x40c, 0x400);
        b.put(0x600, "SMDH".getBytes(StandardCharsets.US_ASCII))
                .put(0x600 + 0x288, title.getBytes(StandardCharsets.UTF_16LE));
        return b.array();
    }

    /** A compatible title.so: ABI 8, generation 5, no fast memory. */
    static byte[] titleSo() { return titleSo(8, 5, false); }

    /**
     * An ELF64 AArch64 shared library whose dynamic symbols export recomp_abi, recomp_entries,
     * recomp_entry_count, recomp_modules, recomp_module_count and recomp_generation (and
     * recomp_fastmem when asked), their values in a data section.
     */
    static byte[] titleSo(int abi, int generation, boolean fastMemory) {
        String[] names = {"recomp_abi", "recomp_entry_count", "recomp_module_count", "recomp_generation",
                "recomp_entries", "recomp_modules", fastMemory ? "recomp_fastmem" : "recomp_other"};
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        strings.write(0);
        int[] at = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            at[i] = strings.size();
            strings.writeBytes((names[i] + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        int data = 64, text = data + 16, symbols = text + strings.size(), sections = symbols + 24 * (names.length + 1);
        long address = 0x10000;
        ByteBuffer b = ByteBuffer.allocate(sections + 4 * 64).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x464C457F).put(4, (byte) 2).put(5, (byte) 1).put(6, (byte) 1);
        b.putShort(16, (short) 3).putShort(18, (short) 183).putInt(20, 1).putLong(40, sections)
                .putShort(52, (short) 64).putShort(58, (short) 64).putShort(60, (short) 4);
        b.putInt(data, abi).putInt(data + 4, 0).putInt(data + 8, 0).putInt(data + 12, generation);
        b.put(text, strings.toByteArray());
        for (int i = 0; i < names.length; i++) {
            int s = symbols + 24 * (i + 1);
            b.putInt(s, at[i]).put(s + 4, (byte) 0x11).putShort(s + 6, (short) 3)
                    .putLong(s + 8, address + 4 * Math.min(i, 3)).putLong(s + 16, 4);
        }
        section(b, sections + 64, 11, 0, symbols, 24 * (names.length + 1), 2, 24);  // .dynsym
        section(b, sections + 128, 3, 0, text, strings.size(), 0, 0);               // .dynstr
        section(b, sections + 192, 1, address, data, 16, 0, 0);                     // .data
        return b.array();
    }

    private static void section(ByteBuffer b, int at, int type, long address, long offset, long size,
            int link, long entrySize) {
        b.putInt(at + 4, type).putLong(at + 16, address).putLong(at + 24, offset).putLong(at + 32, size)
                .putInt(at + 40, link).putLong(at + 56, entrySize);
    }

    /** A 1x1 grey PNG. */
    static byte[] png() {
        ByteBuffer b = ByteBuffer.allocate(8 + 25 + 12);
        b.put(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(b, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0});
        chunk(b, "IEND", new byte[0]);
        return b.array();
    }

    private static void chunk(ByteBuffer b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        b.putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).putInt((int) crc.getValue());
    }

    /** A ZIP of name, bytes, name, bytes...; a name ending in / is a folder. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                if (entries[i + 1] != null) zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A folder of path, bytes, path, bytes...; paths may name subfolders ("romfs/a.bin"). */
    static File folder(File folder, Object... files) throws IOException {
        folder.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, (String) files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (byte[]) files[i + 1]);
        }
        return folder;
    }
}
