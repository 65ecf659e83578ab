/*
 * Reads a packed-resource index and rebuilds entries whose bytes are spread over numbered chunk
 * files. openIndex must run first. It parses the index resource into parallel static arrays, one
 * slot per entry holding its name, byte size, first chunk number and start offset in that chunk,
 * and also keeps the chunk file prefix and the index's directory. readEntry and hasEntry look
 * names up in these shared arrays, and readEntry joins bytes from consecutive chunk files until
 * the entry's size is reached. A later openIndex with a valid header replaces the whole table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PackReader {
    private static String filePrefix;
    private static String baseDir;
    private static int entryCount;
    private static String[] entryNames;
    private static int[] entrySizes;
    private static short[] entryStartChunks;
    private static int[] entryOffsets;

    // 作为资源读取的类定位锚点。
    private static Object loaderAnchor = new PackReader();

    /**
     * Index layout after the three-byte tag and a version byte of 1: a UTF prefix, an int count,
     * then for each entry a UTF name, an int size, one unsigned chunk byte and an int offset.
     * Returns false only when the resource cannot be found.
     */
    public static boolean openIndex(String path) {
        InputStream in = loaderAnchor.getClass().getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(in);
        byte[] header = new byte[3];
        try {
            dis.read(header);
            if ("jzy".equals(new String(header)) && 1 == dis.readByte()) {
                filePrefix = dis.readUTF();
                entryCount = dis.readInt();
                entryNames = new String[entryCount];
                entrySizes = new int[entryCount];
                entryStartChunks = new short[entryCount];
                entryOffsets = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = dis.readUTF();
                    entrySizes[i] = dis.readInt();
                    // Masking with 255 reads the byte as unsigned, so a stored byte of -1 becomes
                    // chunk 255 and chunks range from 0 to 255.
                    entryStartChunks[i] = (short) (dis.readByte() & 255);
                    entryOffsets[i] = dis.readInt();
                }
                // 47 is the character code of '/', so "/res/index.bin" gives "/res". The path must
                // contain a slash, otherwise substring(0, -1) throws.
                baseDir = path.substring(0, path.lastIndexOf(47));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Returns null when no index is loaded, when the name is not listed, or when any chunk file
     * cannot be read.
     */
    public static synchronized byte[] readEntry(String path) {
        // Strips one leading slash so "/a.png" and "a.png" find the same entry.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (entryNames == null) {
            return null;
        }
        for (int i = 0; i < entryNames.length; i++) {
            if (path.equals(entryNames[i])) {
                short startChunk = entryStartChunks[i];
                int remaining = entrySizes[i];
                int chunkIndex = 0;
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                while (remaining > 0) {
                    // With baseDir "/res", prefix "p" and start chunk 3, this reads "/res/p3",
                    // then "/res/p4", and so on.
                    String packPath = new StringBuffer(String.valueOf(baseDir)).append("/").append(filePrefix).append(startChunk + chunkIndex).toString();
                    byte[] data;
                    if ((data = Util.readBytes(packPath, false)) == null) {
                        System.out.println(new StringBuffer("读取包文件").append(packPath).append("失败").toString());
                        return null;
                    }
                    // Only the first chunk starts at the entry's offset, and later chunks are read
                    // from byte 0. For size 250 and offset 900 in 1000-byte chunks, 100 bytes come
                    // from the first chunk and 150 from the next.
                    if (chunkIndex == 0) {
                        int written = remaining <= data.length - entryOffsets[i] ? remaining : data.length - entryOffsets[i];
                        bout.write(data, entryOffsets[i], written);
                        remaining -= written;
                    } else {
                        int written = remaining <= data.length ? remaining : data.length;
                        bout.write(data, 0, written);
                        remaining -= written;
                    }
                    chunkIndex++;
                }
                return bout.toByteArray();
            }
        }
        return null;
    }

    /**
     * Normalizes the name the same way readEntry does but reads no chunk data.
     */
    public static boolean hasEntry(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (entryNames == null) {
            return false;
        }
        for (int i = 0; i < entryNames.length; i++) {
            if (path.equals(entryNames[i])) {
                return true;
            }
        }
        return false;
    }
}
