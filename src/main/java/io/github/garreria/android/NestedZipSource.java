package io.github.garreria.android;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Presents a pack and the ZIPs inside it as one folder tree. Each id carries a prefix: "b" plus a
 * base id, "i<index>:" plus an id inside the opened ZIP at that index, or "z" plus such an id for
 * a ZIP shown as a folder but not yet opened.
 */
final class NestedZipSource implements ImportPlan.Source,Closeable{
    // Limits on how deep ZIPs may nest inside the pack and on how many ZIPs it may open.
    static final int MAX_NESTING=3, MAX_ZIPS=256;

    private final ImportPlan.Source base;
    private final File temp;
    private final List<ZipSource> zips=new ArrayList<>();
    /**
     * depths runs parallel to zips. The pack's own entries are depth 0, and each ZIP is one deeper
     * than the source it sits in.
     */
    private final List<Integer> depths=new ArrayList<>();
    private final Map<String,Integer> opened=new HashMap<>();
    private final Map<String,String> names=new HashMap<>();// candidate id -> ZIP file name

    NestedZipSource(ImportPlan.Source base,File temp){this.base=base;this.temp=temp;}

    // Wraps a base entry as a folder in this namespace ("b" + base id).
    static ImportPlan.Entry wrap(ImportPlan.Entry entry){
        return new ImportPlan.Entry("b"+entry.id,entry.name,true,-1);
    }

    @Override public List<ImportPlan.Entry> children(String id)throws IOException{
        // Base listings use depth 0, so ZIPs directly in the base open at depth 1.
        if(id.startsWith("b"))return list(base.children(id.substring(1)),"b",0);
        if(id.startsWith("i")){
            int colon=id.indexOf(':');
            int index=zip(id,colon);
            return list(zips.get(index).children(id.substring(colon+1)),
                "i"+index+":",depths.get(index));
        }
        if(!id.startsWith("z"))throw new IOException("Unknown folder in the pack");
        String knownId=id.substring(1);
        String name=names.get(knownId);
        if(name==null)throw new IOException("Unknown ZIP in the pack");
        int index=open(knownId,name);
        ZipSource zip=zips.get(index);
        List<ImportPlan.Entry> top=zip.children("d:");
        // A single top folder that repeats the ZIP name is read through.
        String root=top.size()==1&&top.get(0).directory&&
            top.get(0).name.equalsIgnoreCase(stem(name))?top.get(0).id:"d:";
        return list(zip.children(root),"i"+index+":",depths.get(index));
    }

    @Override public SeekableByteChannel open(String id)throws IOException{
        if(id.startsWith("b"))return base.open(id.substring(1));
        if(id.startsWith("i")){
            int colon=id.indexOf(':');
            return zips.get(zip(id,colon)).open(id.substring(colon+1));
        }
        throw new IOException("Unknown file in the pack");
    }

    // Closes every opened ZIP, collecting failures so one bad close cannot strand the
    // rest; the namespace resets to empty.
    @Override public void close()throws IOException{
        IOException failure=null;
        for(ZipSource zip:zips){
            try{zip.close();}catch(IOException e){
                if(failure==null)failure=e;else failure.addSuppressed(e);
            }
        }
        zips.clear();depths.clear();opened.clear();
        if(failure!=null)throw failure;
    }

    private List<ImportPlan.Entry> list(List<ImportPlan.Entry> entries,String prefix,int depth)
        throws IOException{
        if(entries==null)throw new IOException("Cannot read the folder");
        // Lower-cased names of the folders in this listing.
        Set<String> folders=new HashSet<>();
        for(ImportPlan.Entry entry:entries)
            if(entry.directory)folders.add(entry.name.toLowerCase(Locale.ROOT));
        List<ImportPlan.Entry> result=new ArrayList<>();
        for(ImportPlan.Entry entry:entries){
            String mapped=prefix+entry.id;
            String lower=entry.name.toLowerCase(Locale.ROOT);
            // The empty-stem test leaves a file named just ".zip" to be listed as an ordinary
            // file.
            if(!entry.directory&&lower.endsWith(".zip")&&!stem(lower).isEmpty()){
                // A ZIP beside a folder of the same stem (ignoring case) is skipped.
                if(folders.contains(stem(lower)))continue;
                // Other ZIPs are listed as folders and opened lazily.
                if(depth>=MAX_NESTING)throw new IOException("“"+entry.name+
                    "” is a ZIP nested more than "+MAX_NESTING+" ZIPs deep in the pack. "+
                    "Extract the pack's ZIPs, then import the folder.");
                // names keeps the original-case name for error messages and for the top-folder
                // match.
                names.put(mapped,entry.name);
                result.add(new ImportPlan.Entry("z"+mapped,stem(entry.name),true,-1));
            }else if(!entry.directory&&(lower.endsWith(".7z")||lower.endsWith(".rar")))
                // 7z and RAR archives inside a pack cannot be read.
                throw new IOException("“"+entry.name+"” is an archive this app can't open "+
                    "inside a pack. Extract it, then import the folder.");
            else result.add(new ImportPlan.Entry(mapped,entry.name,entry.directory,entry.size));
        }
        return result;
    }

    // Opens a level-1 pack on demand, or a deep ZIP nested inside another.
    private int open(String id,String name)throws IOException{
        // Reusing the cached index keeps earlier "i<index>:" ids valid when a ZIP folder is listed
        // again.
        Integer known=opened.get(id);
        if(known!=null)return known;
        if(zips.size()>=MAX_ZIPS)throw new IOException(
            "The pack holds more than "+MAX_ZIPS+" ZIPs.");
        FileChannel file;
        int depth;
        if(id.startsWith("i")){
            // A nested ZIP is always an entry inside a parent we already hold open.
            int colon=id.indexOf(':');
            int index=zip(id,colon);
            file=zips.get(index).openFile(id.substring(colon+1));
            depth=depths.get(index)+1;
        }else if(base instanceof ZipSource){
            // Read the pack entry in place from the base ZIP.
            file=((ZipSource)base).openFile(id.substring(1));
            depth=1;
        }else{
            SeekableByteChannel channel=base.open(id.substring(1));
            // The channel is closed here because ZipSource needs a FileChannel and nothing else
            // will own this one.
            if(!(channel instanceof FileChannel)){
                channel.close();
                throw new IOException("Cannot read “"+name+"” directly. "+
                    "Copy the pack to device storage first.");
            }
            file=(FileChannel)channel;
            depth=1;
        }
        final ZipSource zip;
        try{zip=new ZipSource(file,temp);}catch(IOException e){
            // ZipSource did not take the file, so it is closed here. The ZIP is not recorded, and
            // a later visit tries again without using a slot.
            file.close();
            throw new IOException("“"+name+"” in the pack: "+e.getMessage(),e);
        }
        zips.add(zip);depths.add(depth);
        opened.put(id,zips.size()-1);
        return zips.size()-1;
    }

    // Parses a pack id's zip-index segment (between 'i' and the separator at sep, e.g.
    // "i12:ROM/x.gba" -> 12) and bounds-checks it, rejecting an out-of-range or non-numeric
    // index as an unknown pack rather than leaking NumberFormat/IndexOutOfBounds.
    private int zip(String id,int sep)throws IOException{
        try{
            // An id without ':' gives sep -1, so substring throws. That case, a bad number and an
            // out-of-range index all end in the same IOException.
            int index=Integer.parseInt(id.substring(1,sep));
            if(index>=0&&index<zips.size())return index;
            throw new IllegalArgumentException();
        }catch(RuntimeException e){
            throw new IOException("Unknown ZIP in the pack");
        }
    }

    /**
     * Drops the last four characters; callers only pass names ending in ".zip".
     */
    private static String stem(String name){return name.substring(0,name.length()-4);}
}
