/*
 * Inspects an Android ARM64 shared library by walking its ELF64 section headers and dynamic symbol
 * tables, and returns an Info describing the ABI it was built for. inspect collects every exported
 * recomp_ symbol name, maps the four data exports to file offsets, checks that the required
 * symbols exist and that the counted tables could fit in the file, then reads the ABI and
 * generation integers. Callers then use requireCompatible to reject unusable builds and outdated
 * to spot builds older than GENERATION.
 */
package io.github.garreria.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class NativeLibrary{
    static final int GENERATION=5;
    static final int ABI=8, OLDEST_ABI=4;
    static final int ENTRY_SIZE=16, MODULE_SIZE=32;
    /**
     * Symbols whose 4-byte values are read straight from the file, so inspect records a file
     * offset for each of them.
     */
    private static final Set<String> DATA_EXPORTS=new HashSet<>(Arrays.asList(
        "recomp_abi", "recomp_entry_count", "recomp_module_count", "recomp_generation"));
    static final class Info{
        final int abi, generation;
        final boolean fastMemory;
        Info(int abi, boolean fastMemory, int generation){
            this.abi=abi; this.fastMemory=fastMemory; this.generation=generation;
        }
        /**
         * A library without recomp_generation reports generation 0, so it always counts as
         * outdated.
         */
        boolean outdated(){return generation<GENERATION;}
        String describe(){
            return "ABI "+abi+(fastMemory?" with Pocket Native fast memory":"");
        }
        void requireCompatible()throws IOException{
            if(fastMemory)throw new IOException("This title.so was built for "
                +"Pocket Native (it exports recomp_fastmem), not for Zakuroishi. "
                +"Rebuild this game with garreria-build-title, then choose Replace native "
                +"game code. The ROM and saves do not need replacing.");
            // The accepted range is inclusive, so ABI 4 through 8 pass and 3 or 9 fail.
            if(abi<OLDEST_ABI||abi>ABI)throw new IOException("This title.so uses "+describe()
                +". Zakuroishi Android requires ABI "+ABI+" (or "+OLDEST_ABI
                +") without fast memory. Rebuild this game's native code with "
                +"Zakuroishi's build-title tool, then choose Replace native game "
                +"code. The ROM and saves do not need replacing.");
        }
    }
    private static ByteBuffer bytes(SeekableByteChannel channel,long offset,int length)throws IOException{
        return ByteBuffer.wrap(ImportPlan.read(channel,offset,length)).order(ByteOrder.LITTLE_ENDIAN);
    }
    private static void bounds(long offset,long length,long size)throws IOException{
        // Comparing length with size-offset avoids overflow in offset+length; offset 100, length
        // 50, size 120 fails because 50 > 20.
        if(offset<0||length<0||offset>size||length>size-offset)
            throw new IOException("Invalid native-library table bounds");
    }
    private static void tableFits(SeekableByteChannel channel,Long countAddress,int size)throws IOException{
        if(countAddress==null)throw new IOException("Cannot read the native-library table sizes");
        // The count is read as unsigned, so count*size stays below 2^37 and cannot overflow a
        // long; 1000 entries of 16 bytes need a file of at least 16000 bytes.
        long count=Integer.toUnsignedLong(bytes(channel,countAddress,4).getInt());
        if(count*size>channel.size()){
            throw new IOException("Native library is damaged: a table is larger than the "
                +"file. Rebuild it with garreria-build-title.");
        }
    }
    static Info inspect(SeekableByteChannel channel)throws IOException{
        if(!ImportPlan.arm64(channel))
            throw new IOException("Expected an Android ARM64 shared library");
        ByteBuffer header=bytes(channel,0,64);
        long sectionTable=header.getLong(40);
        int sectionSize=Short.toUnsignedInt(header.getShort(58));
        int sectionCount=Short.toUnsignedInt(header.getShort(60));
        // ELF64 section headers are 64 bytes each, and the 512 cap bounds the header read to 32
        // KiB.
        if(sectionSize!=64||sectionCount<1||sectionCount>512)
            throw new IOException("Native library has no usable symbol table");
        bounds(sectionTable,(long)sectionCount*sectionSize,channel.size());
        ByteBuffer sections=bytes(channel,sectionTable,sectionSize*sectionCount);
        Map<String,Long> dataAddresses=new HashMap<>();
        Set<String> exports=new HashSet<>();
        for(int index=0;index<sectionCount;index++){
            int base=index*sectionSize;
            // Only SHT_DYNSYM (type 11) tables are scanned; sh_offset, sh_size, sh_link and
            // sh_entsize follow at 24, 32, 40 and 56.
            if(sections.getInt(base+4)!=11)continue;
            long symbolOffset=sections.getLong(base+24);
            long symbolSize=sections.getLong(base+32);
            long entrySize=sections.getLong(base+56);
            int nameSection=sections.getInt(base+40);
            // ELF64 symbols are 24 bytes; the 4 MiB and 1 MiB caps let the int casts below stay
            // exact.
            if(entrySize!=24||symbolSize<=0||symbolSize%24!=0||symbolSize>4L*1024*1024
                ||nameSection<0||nameSection>=sectionCount)
                throw new IOException("Invalid native-library exports");
            int nameBase=nameSection*sectionSize;
            long stringOffset=sections.getLong(nameBase+24);
            long stringSize=sections.getLong(nameBase+32);
            if(stringSize<=0||stringSize>1024*1024)
                throw new IOException("Invalid native-library symbol names");
            bounds(symbolOffset,symbolSize,channel.size());
            bounds(stringOffset,stringSize,channel.size());
            byte[] strings=bytes(channel,stringOffset,(int)stringSize).array();
            ByteBuffer symbols=bytes(channel,symbolOffset,(int)symbolSize);
            for(int entry=0;entry<symbolSize;entry+=24){
                int name=symbols.getInt(entry);
                int symbolSection=Short.toUnsignedInt(symbols.getShort(entry+6));
                int binding=(symbols.get(entry+4)&0xFF)>>>4;
                // Skips undefined symbols (section 0), symbols that are neither global nor weak,
                // and names outside the string table.
                if(symbolSection==0||symbolSection>=sectionCount
                    ||(binding!=1&&binding!=2)||name<0||name>=strings.length)continue;
                int visibility=symbols.get(entry+5)&3;
                // Hidden and internal symbols are not exported, so only default or protected
                // visibility counts.
                if(visibility!=0&&visibility!=3)continue;
                int end=name;
                while(end<strings.length&&strings[end]!=0)end++;
                // A name must end with a NUL inside the string table, or the table is rejected.
                if(end==strings.length)throw new IOException("Unterminated native-library symbol name");
                String symbol=new String(strings,name,end-name,StandardCharsets.UTF_8);
                if(!symbol.startsWith("recomp_"))continue;
                exports.add(symbol);
                if(DATA_EXPORTS.contains(symbol)){
                    long value=symbols.getLong(entry+8);
                    int exportBase=symbolSection*sectionSize;
                    long exportValue=sections.getLong(exportBase+16);
                    long exportOffset=sections.getLong(exportBase+24);
                    long exportSize=sections.getLong(exportBase+32);
                    // A NOBITS section (type 8) has no bytes in the file, so its values cannot be
                    // read.
                    if(sections.getInt(exportBase+4)==8||value<exportValue)
                        throw new IOException("Invalid ABI export");
                    // The address is converted to a file offset by its distance into the section:
                    // a section at address 0x2000 stored at offset 0x1000 puts symbol 0x2010 at
                    // 0x1010, and all 4 bytes must lie inside the section.
                    bounds(value-exportValue,4,exportSize);
                    bounds(exportOffset,exportSize,channel.size());
                    dataAddresses.put(symbol,exportOffset+value-exportValue);
                }
            }
        }
        String[] required={"recomp_abi", "recomp_entries", "recomp_entry_count",
            "recomp_modules", "recomp_module_count"};
        for(String symbol:required)if(!exports.contains(symbol))
            throw new IOException("Native library is missing "+symbol+". "
                +"Use title.so built by the matching Zakuroishi build-title tool.");
        Long abiAddress=dataAddresses.get("recomp_abi");
        if(abiAddress==null)throw new IOException("Cannot read the native-library ABI");
        // Each count is multiplied by its entry size to check that its table could fit in the
        // file.
        tableFits(channel,dataAddresses.get("recomp_entry_count"),ENTRY_SIZE);
        tableFits(channel,dataAddresses.get("recomp_module_count"),MODULE_SIZE);
        Long generationAddress=dataAddresses.get("recomp_generation");
        int generation=generationAddress==null?0:
            bytes(channel,generationAddress,4).getInt();
        // Fast memory is judged only by whether recomp_fastmem is exported, not by any value it
        // holds.
        return new Info(bytes(channel,abiAddress,4).getInt(),
            exports.contains("recomp_fastmem"),generation);
    }
}
