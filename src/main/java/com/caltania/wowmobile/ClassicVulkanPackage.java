package com.caltania.wowmobile;

import com.github.luben.zstd.ZstdInputStream;
import com.caltania.core.NativePageLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;

/** Unpacks and structurally validates a standalone Android Vulkan driver package.
 * The driver library is only parsed, never loaded or executed, and symbolic links are rejected. */
public final class ClassicVulkanPackage {
  public static final class Descriptor {
    public final String name, libraryName, librarySha256, packageSha256;
    private Descriptor(String name, String libraryName, String librarySha256, String packageSha256) {
      this.name = name;
      this.libraryName = libraryName;
      this.librarySha256 = librarySha256;
      this.packageSha256 = packageSha256;
    }
  }

  public enum Reason { INVALID, INCOMPATIBLE, COMPONENT }

  public static final class Failure extends IOException {
    public final Reason reason;
    public Failure(Reason reason) {
      super(reason == Reason.INCOMPATIBLE
          ? "The Vulkan package is not compatible with this device."
          : reason == Reason.COMPONENT
              ? "This package is not a standalone Android Vulkan driver."
              : "The Vulkan package is invalid or incomplete.");
      this.reason = reason;
    }
  }

  private static final class Meta {
    final String name, library;
    Meta(String name, String library) {
      this.name = name;
      this.library = library;
    }
  }

  private static final class Check {
    final long start = System.nanoTime();
    final BooleanSupplier cancelled;
    Check(BooleanSupplier cancelled) {
      this.cancelled = cancelled;
    }
    void run() throws IOException {
      if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Driver import cancelled.");
      if (System.nanoTime() - start > 120_000_000_000L) throw invalid();
    }
  }

  private static Failure invalid() {
    return new Failure(Reason.INVALID);
  }

  private static Failure component() {
    return new Failure(Reason.COMPONENT);
  }

  private static Failure incompatible() {
    return new Failure(Reason.INCOMPATIBLE);
  }

  private static File directory(File file) throws IOException {
    if (file == null || Files.isSymbolicLink(file.toPath()) || !Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
      throw invalid();
    }
    return file.getCanonicalFile();
  }

  private static File child(File root, String name) throws IOException {
    File file = new File(root, name);
    if (Files.isSymbolicLink(file.toPath()) || !file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw invalid();
    return file;
  }

  private static void regular(File file) throws IOException {
    if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw invalid();
  }

  private static boolean basename(String value) {
    return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._+ -]{0,159}")
        && !value.equals(".") && !value.equals("..");
  }

  private static boolean libraryName(String value) {
    return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_+.-]{0,155}\\.so");
  }

  private static boolean hex(String value) {
    return value.matches("[a-f0-9]{64}");
  }

  private static long copy(InputStream input, OutputStream output, long limit, Check check,
      CRC32 crc) throws IOException {
    check.run();
    byte[] data = new byte[65536];
    long total = 0;
    for (int read; (read = input.read(data)) != -1;) {
      check.run();
      if (read == 0) continue;
      if (read > limit - total) throw invalid();
      output.write(data, 0, read);
      if (crc != null) crc.update(data, 0, read);
      total += read;
    }
    return total;
  }

  private static String hash(File file, long limit, Check check) throws IOException {
    regular(file);
    if (file.length() > limit) throw invalid();
    try (InputStream input = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] data = new byte[65536];
      long total = 0;
      for (int read; (read = input.read(data)) != -1;) {
        check.run();
        if ((total += read) > limit) throw invalid();
        digest.update(data, 0, read);
      }
      StringBuilder result = new StringBuilder();
      for (byte item : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", item & 255));
      return result.toString();
    } catch (NoSuchAlgorithmException ignored) {
      throw invalid();
    }
  }

  private static boolean allowedFile(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return libraryName(name) || name.equals("meta.json") || name.equals("profile.json")
        || lower.endsWith(".txt") || lower.endsWith(".md") || lower.equals("license")
        || lower.equals("copying") || lower.equals("notice") || lower.equals("authors");
  }

  private static void checkFiles(Set<String> files, String library) throws IOException {
    if (!files.contains("meta.json") || !files.contains(library)) throw component();
    int libraryCount = 0;
    for (String name : files) {
      if (!allowedFile(name)) throw invalid();
      if (name.endsWith(".so")) libraryCount++;
    }
    if (libraryCount != 1) throw component();
  }

  private static final class Extract {
    final File stage;
    final Check check;
    final LinkedHashSet<String> files = new LinkedHashSet<>();
    final Set<String> paths = new HashSet<>(), caseNames = new HashSet<>();
    String prefix;
    long expandedBytes;
    int entries;

    Extract(File stage, Check check) {
      this.stage = stage;
      this.check = check;
    }

    String entry(String name, boolean directory, long size) throws IOException {
      check.run();
      if (++entries > 34 || name == null || name.length() > 320 || name.indexOf('\\') >= 0
          || name.startsWith("/") || name.indexOf(':') >= 0 || name.indexOf('\u0000') >= 0)
        throw invalid();
      if (directory && name.endsWith("/")) name = name.substring(0, name.length() - 1);
      String[] parts = name.split("/", -1);
      if (parts.length < 1 || parts.length > 2) throw invalid();
      for (String part : parts) if (!basename(part)) throw invalid();
      if (!paths.add(name.toLowerCase(Locale.ROOT))) throw invalid();
      if (directory) {
        if (parts.length != 1 || size != 0) throw invalid();
        return null;
      }
      String parent = parts.length == 1 ? "" : parts[0] + "/";
      String leaf = parts[parts.length - 1];
      if (prefix == null) prefix = parent;
      else if (!prefix.equals(parent)) throw invalid();
      if (!caseNames.add(leaf.toLowerCase(Locale.ROOT)) || leaf.equals("package.bin")
          || leaf.equals(".imito-vulkan-package.json")) throw invalid();
      if (size < 0 || size > 134217728L || (expandedBytes += size) > 268435456L || files.size() >= 32)
        throw invalid();
      if (!allowedFile(leaf)) throw component();
      if (!leaf.endsWith(".so") && size > (leaf.endsWith(".json") ? 65536 : 1048576)) throw invalid();
      files.add(leaf);
      return leaf;
    }
  }

  public static Descriptor unpack(InputStream source, File target, int api, long pageSize, BooleanSupplier cancelled)
      throws IOException {
    if (source == null || cancelled == null) throw invalid();
    File root = directory(target);
    File[] existing = root.listFiles();
    if (existing == null || existing.length != 0) throw invalid();
    Check check = new Check(cancelled);
    try {
      File packageFile = child(root, "package.bin");
      try (OutputStream output = Files.newOutputStream(packageFile.toPath(), StandardOpenOption.CREATE_NEW)) {
        copy(source, output, 134217728L, check, null);
      }
      if (packageFile.length() < 4) throw invalid();
      byte[] signature = new byte[6];
      try (InputStream header = new FileInputStream(packageFile)) {
        if (header.read(signature) < 4) throw invalid();
      }
      Extract extract = new Extract(root, check);
      // Tar archives must carry a profile.json; ZIP archives may omit it.
      boolean requireProfile;
      if (signature[0] == 'P' && signature[1] == 'K' && signature[2] == 3 && signature[3] == 4) {
        readZip(packageFile, extract);
        requireProfile = false;
      } else if ((signature[0] & 255) == 0xfd && signature[1] == '7' && signature[2] == 'z'
          && signature[3] == 'X' && signature[4] == 'Z' && signature[5] == 0) {
        try (InputStream raw = new FileInputStream(packageFile);
            InputStream input = new XZInputStream(raw, 65536)) {
          readTar(input, extract);
        }
        requireProfile = true;
      } else if ((signature[0] & 255) == 0x28 && (signature[1] & 255) == 0xb5
          && (signature[2] & 255) == 0x2f && (signature[3] & 255) == 0xfd) {
        zstdFrame(packageFile, check);
        try (InputStream raw = new FileInputStream(packageFile);
            InputStream input = new ZstdInputStream(raw)) {
          readTar(input, extract);
        }
        requireProfile = true;
      } else throw invalid();
      check.run();
      validateProfile(root, extract.files, requireProfile);
      Meta meta = metadata(child(root, "meta.json"), api);
      checkFiles(extract.files, meta.library);
      File library = child(root, meta.library);
      elf(library, pageSize, check);
      String libraryHash = hash(library, 134217728L, check);
      String packageHash = hash(packageFile, 134217728L, check);

      JSONObject manifest = new JSONObject();
      manifest.put("schema", 1);
      manifest.put("name", meta.name);
      manifest.put("libraryName", meta.library);
      manifest.put("librarySha256", libraryHash);
      manifest.put("packageSha256", packageHash);
      JSONArray files = new JSONArray();
      for (String name : extract.files) {
        File file = child(root, name);
        JSONObject entry = new JSONObject();
        entry.put("name", name);
        entry.put("size", file.length());
        entry.put("sha256", name.equals(meta.library) ? libraryHash : hash(file, 1048576, check));
        files.put(entry);
      }
      manifest.put("files", files);
      byte[] bytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
      if (bytes.length > 65536) throw invalid();
      try (OutputStream output = Files.newOutputStream(
          child(root, ".imito-vulkan-package.json").toPath(), StandardOpenOption.CREATE_NEW)) {
        output.write(bytes);
      }
      return new Descriptor(meta.name, meta.library, libraryHash, packageHash);
    } catch (Failure error) {
      throw error;
    } catch (InterruptedIOException error) {
      throw error;
    } catch (LinkageError error) {
      throw invalid();
    } catch (Exception error) {
      throw invalid();
    }
  }

  public static Descriptor verify(File root, int api, long pageSize) throws IOException {
    File tree = directory(root);
    Check check = new Check(() -> false);
    try {
      Map<String, Object> manifest = json(child(tree, ".imito-vulkan-package.json"), 65536);
      if (number(manifest, "schema") != 1) throw invalid();
      String name = string(manifest, "name"), library = string(manifest, "libraryName");
      String libraryHash = string(manifest, "librarySha256"), packageHash = string(manifest, "packageSha256");
      if (!hex(libraryHash) || !hex(packageHash)) throw invalid();
      Object rawFiles = manifest.get("files");
      if (!(rawFiles instanceof List) || ((List<?>) rawFiles).size() > 32) throw invalid();
      LinkedHashSet<String> files = new LinkedHashSet<>();
      Set<String> casefold = new HashSet<>();
      long expected = 0;
      String actualLibraryHash = null;
      for (Object value : (List<?>) rawFiles) {
        if (!(value instanceof Map<?, ?>)) throw invalid();
        Map<String, Object> item = cast(value);
        String file = string(item, "name"), digest = string(item, "sha256");
        long size = number(item, "size");
        if (!basename(file) || !allowedFile(file) || !files.add(file)
            || !casefold.add(file.toLowerCase(Locale.ROOT)) || !hex(digest)
            || size < 0 || size > 134217728L || (expected += size) > 268435456L)
          throw invalid();
        if (!file.endsWith(".so") && size > (file.endsWith(".json") ? 65536 : 1048576)) throw invalid();
        File actual = child(tree, file);
        regular(actual);
        if (actual.length() != size || !hash(actual, size, check).equals(digest)) throw invalid();
        if (file.equals(library)) actualLibraryHash = digest;
      }
      File[] children = tree.listFiles();
      if (children == null || children.length != files.size() + 2) throw invalid();
      for (File child : children) {
        if (!child.getName().equals("package.bin")
            && !child.getName().equals(".imito-vulkan-package.json")
            && !files.contains(child.getName())) throw invalid();
      }
      Meta meta = metadata(child(tree, "meta.json"), api);
      if (!meta.name.equals(name) || !meta.library.equals(library)) throw invalid();
      checkFiles(files, library);
      validateProfile(tree, files, false);
      elf(child(tree, library), pageSize, check);
      if (!libraryHash.equals(actualLibraryHash)
          || !hash(child(tree, "package.bin"), 134217728L, check).equals(packageHash))
        throw invalid();
      return new Descriptor(name, library, libraryHash, packageHash);
    } catch (Failure error) {
      throw error;
    } catch (InterruptedIOException error) {
      throw error;
    } catch (Exception error) {
      throw invalid();
    }
  }

  private static void readZip(File file, Extract extract) throws IOException {
    int expected = zipCount(file);
    try (ZipFile zip = new ZipFile(file)) {
      int count = 0;
      for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
        ZipArchiveEntry entry = entries.nextElement();
        count++;
        int mode = entry.getUnixMode() & 0xf000;
        if (entry.isUnixSymlink() || (mode != 0 && mode != (entry.isDirectory() ? 0x4000 : 0x8000))
            || entry.getGeneralPurposeBit().usesEncryption()
            || entry.getMethod() != ZipArchiveEntry.STORED && entry.getMethod() != ZipArchiveEntry.DEFLATED
            || entry.getCompressedSize() < 0 || entry.getCompressedSize() > 134217728L)
          throw invalid();
        String output = extract.entry(entry.getName(), entry.isDirectory(), entry.getSize());
        if (output == null) continue;
        CRC32 crc = new CRC32();
        long bytes;
        try (InputStream input = zip.getInputStream(entry);
            OutputStream out = Files.newOutputStream(child(extract.stage, output).toPath(),
                StandardOpenOption.CREATE_NEW)) {
          bytes = copy(input, out, entry.getSize(), extract.check, crc);
        }
        if (bytes != entry.getSize() || crc.getValue() != entry.getCrc()) throw invalid();
      }
      if (count != expected) throw invalid();
    }
  }

  /** Validates the ZIP end record and central directory and returns the entry count. */
  private static int zipCount(File file) throws IOException {
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      long length = input.length();
      int tailSize = (int) Math.min(length, 65557L);
      byte[] tail = new byte[tailSize];
      long tailStart = length - tailSize;
      input.seek(tailStart);
      input.readFully(tail);
      ByteBuffer view = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
      for (int index = tailSize - 22; index >= 0; index--) {
        if (view.getInt(index) != 0x06054b50
            || index + 22 + (view.getShort(index + 20) & 65535) != tailSize) {
          continue;
        }
        int count = view.getShort(index + 10) & 65535;
        long size = Integer.toUnsignedLong(view.getInt(index + 12));
        long offset = Integer.toUnsignedLong(view.getInt(index + 16));
        long end = offset + size;
        if (view.getShort(index + 4) != 0 || view.getShort(index + 6) != 0
            || (view.getShort(index + 8) & 65535) != count || count < 2 || count > 34
            || size > 4194304L || end != tailStart + index) throw invalid();
        byte[] header = new byte[46];
        ByteBuffer headerView = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int seen = 0;
        while (offset < end) {
          if (++seen > 34 || end - offset < 46) throw invalid();
          input.seek(offset);
          input.readFully(header);
          long nameLength = headerView.getShort(28) & 65535;
          long extra = headerView.getShort(30) & 65535;
          long comment = headerView.getShort(32) & 65535;
          long total = 46 + nameLength + extra + comment;
          if (headerView.getInt(0) != 0x02014b50 || nameLength < 1 || nameLength > 320
              || extra > 4096 || comment > 4096 || headerView.getShort(34) != 0
              || headerView.getInt(20) == -1 || headerView.getInt(24) == -1
              || headerView.getInt(42) == -1 || total > end - offset) throw invalid();
          offset += total;
        }
        if (seen != count || offset != end) throw invalid();
        return count;
      }
      throw invalid();
    }
  }

  private static void readExact(InputStream input, byte[] buffer, int length, Check check)
      throws IOException {
    for (int offset = 0; offset < length;) {
      check.run();
      int read = input.read(buffer, offset, length - offset);
      if (read < 0) throw invalid();
      offset += read;
    }
  }

  private static String tarString(byte[] block, int start, int length) throws IOException {
    int end = start;
    while (end < start + length && block[end] != 0) {
      if (block[end] < 32 || block[end] > 126) throw invalid();
      end++;
    }
    for (int index = end; index < start + length; index++) if (block[index] != 0) throw invalid();
    return new String(block, start, end - start, StandardCharsets.US_ASCII);
  }

  private static long tarNumber(byte[] block, int start, int length) throws IOException {
    long result = 0;
    boolean padding = false;
    for (int index = start; index < start + length; index++) {
      int value = block[index] & 255;
      if (value != 0 && value != 32) {
        if (padding || value < 48 || value > 55 || result > 0x10000000L) throw invalid();
        result = result * 8 + value - 48;
      } else if (result != 0 || value == 0) {
        // Leading spaces are skipped; anything after the digits must be padding.
        padding = true;
      }
    }
    return result;
  }

  private static void readTar(InputStream input, Extract extract) throws IOException {
    byte[] header = new byte[512], data = new byte[65536];
    while (true) {
      readExact(input, header, 512, extract.check);
      boolean zero = true;
      for (byte item : header) if (item != 0) {
        zero = false;
        break;
      }
      if (zero) {
        readExact(input, header, 512, extract.check);
        for (byte item : header) if (item != 0) throw invalid();
        int trailing = 0;
        for (int read; (read = input.read(data)) != -1;) {
          extract.check.run();
          if ((trailing += read) > 65536) throw invalid();
          for (int index = 0; index < read; index++) if (data[index] != 0) throw invalid();
        }
        return;
      }
      long checksum = 0;
      for (int index = 0; index < 512; index++) checksum += index >= 148 && index < 156 ? 32 : header[index] & 255;
      if (checksum != tarNumber(header, 148, 8)) throw invalid();
      int kind = header[156] & 255;
      if (kind != '0' && kind != 0 && kind != '5') throw component();
      String name = tarString(header, 0, 100);
      String prefix = tarString(header, 345, 155);
      if (!prefix.isEmpty()) name = prefix + "/" + name;
      if (!tarString(header, 157, 100).isEmpty()) throw invalid();
      long size = tarNumber(header, 124, 12);
      String output = extract.entry(name, kind == '5', size);
      if (output != null) {
        try (OutputStream out = Files.newOutputStream(child(extract.stage, output).toPath(),
            StandardOpenOption.CREATE_NEW)) {
          for (long remaining = size; remaining > 0;) {
            int count = (int) Math.min(remaining, 65536);
            readExact(input, data, count, extract.check);
            out.write(data, 0, count);
            remaining -= count;
          }
        }
      }
      readExact(input, data, (int) ((512 - size % 512) % 512), extract.check);
    }
  }

  private static long little(RandomAccessFile input, int bytes) throws IOException {
    long result = 0;
    for (int index = 0; index < bytes; index++) result |= (long) input.readUnsignedByte() << (8 * index);
    return result;
  }

  /** Walks the block headers of a single Zstandard frame without decompressing it. */
  private static void zstdFrame(File file, Check check) throws IOException {
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      if (Integer.reverseBytes(input.readInt()) != 0xfd2fb528) throw invalid();
      int descriptor = input.readUnsignedByte();
      if ((descriptor & 24) != 0) throw invalid();
      boolean singleSegment = (descriptor & 32) != 0;
      long window = 0;
      if (!singleSegment) {
        int windowDescriptor = input.readUnsignedByte();
        long base = 1L << (10 + (windowDescriptor >>> 3));
        window = base + (base / 8) * (windowDescriptor & 7);
      }
      if (little(input, new int[]{0, 1, 2, 4}[descriptor & 3]) != 0) throw component();
      int dictionaryBytes = (descriptor >>> 6) == 0 ? (singleSegment ? 1 : 0) : (1 << (descriptor >>> 6));
      long dictionary = little(input, dictionaryBytes);
      if (dictionaryBytes == 2) dictionary += 256;
      if (dictionary < 0 || dictionary > 268500992L) throw invalid();
      if (singleSegment) window = dictionary;
      if (window > 134217728L) throw invalid();
      boolean finalBlock = false;
      for (int blocks = 0; !finalBlock; blocks++) {
        check.run();
        if (blocks >= 1048576) throw invalid();
        int header = (int) little(input, 3);
        finalBlock = (header & 1) != 0;
        int type = (header >>> 1) & 3, blockSize = header >>> 3;
        if (type == 3 || blockSize > 131072 || blockSize > window) throw invalid();
        long payload = type == 1 ? 1 : blockSize;
        if (payload > input.length() - input.getFilePointer()) throw invalid();
        input.seek(input.getFilePointer() + payload);
      }
      if ((descriptor & 4) != 0) little(input, 4);
      if (input.getFilePointer() != input.length()) throw invalid();
    }
  }

  private static void validateProfile(File root, Set<String> files, boolean required) throws IOException {
    if (!files.contains("profile.json")) {
      if (required) throw component();
      return;
    }
    Map<String, Object> profile = json(child(root, "profile.json"), 65536);
    String kind = string(profile, "type");
    if (!kind.equalsIgnoreCase("Turnip") && !kind.equalsIgnoreCase("PanVK")
        && !kind.equalsIgnoreCase("Vulkan")) throw component();
    for (String forbidden : Arrays.asList("wine", "binPath", "libPath", "prefixPack")) {
      if (profile.containsKey(forbidden)) throw component();
    }
    if (profile.containsKey("files")) {
      Object rawFiles = profile.get("files");
      if (!(rawFiles instanceof List) || ((List<?>) rawFiles).size() > 32) throw component();
      for (Object raw : (List<?>) rawFiles) {
        if (!(raw instanceof Map<?, ?>)) throw component();
        Map<String, Object> item = cast(raw);
        String source = string(item, "source"), target = string(item, "target");
        if (!basename(source) || !source.equals(target) || !files.contains(source)) throw component();
      }
    }
  }

  private static Meta metadata(File file, int api) throws IOException {
    if (!file.isFile()) throw component();
    Map<String, Object> meta = json(file, 65536);
    if (number(meta, "schemaVersion") != 1) throw invalid();
    String name = string(meta, "name"), library = string(meta, "libraryName");
    long minAndroid = number(meta, "minApi");
    if (name.trim().isEmpty() || name.length() > 96 || !libraryName(library)
        || minAndroid < 21 || minAndroid > 100) throw invalid();
    for (int index = 0; index < name.length(); index++) {
      char value = name.charAt(index);
      if (Character.isISOControl(value) || Character.getType(value) == Character.FORMAT) throw invalid();
    }
    if (api < 31 || minAndroid > api) throw incompatible();
    return new Meta(name, library);
  }

  private static Map<String, Object> json(File file, int limit) throws IOException {
    regular(file);
    if (file.length() < 2 || file.length() > limit) throw invalid();
    byte[] bytes = Files.readAllBytes(file.toPath());
    if (bytes.length > limit) throw invalid();
    try {
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
      Json parser = new Json(text);
      Object root = parser.value(0);
      parser.ws();
      if (parser.pos != text.length() || !(root instanceof Map<?, ?>)) throw invalid();
      return cast(root);
    } catch (CharacterCodingException ignored) {
      throw invalid();
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> cast(Object value) {
    return (Map<String, Object>) value;
  }

  private static String string(Map<String, Object> root, String key) throws IOException {
    Object value = root.get(key);
    if (!(value instanceof String)) throw invalid();
    return (String) value;
  }

  private static long number(Map<String, Object> root, String key) throws IOException {
    Object value = root.get(key);
    if (!(value instanceof Long)) throw invalid();
    return (Long) value;
  }

  private static final class Json {
    final String text; int pos, nodes;
    Json(String text) { this.text = text; }
    void ws() { while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++; }
    char take() throws IOException { if (pos == text.length()) throw invalid(); return text.charAt(pos++); }
    Object value(int depth) throws IOException {
      ws();
      if (depth > 10 || ++nodes > 4096) throw invalid();
      char value = take();
      if (value == '"') return quoted();
      if (value == '{') {
        Map<String, Object> result = new LinkedHashMap<>();
        ws();
        if (pos < text.length() && text.charAt(pos) == '}') { pos++; return result; }
        while (true) {
          ws();
          if (take() != '"') throw invalid();
          String key = quoted();
          ws();
          if (take() != ':' || result.containsKey(key)) throw invalid();
          result.put(key, value(depth + 1));
          ws();
          char separator = take();
          if (separator == '}') return result;
          if (separator != ',') throw invalid();
        }
      }
      if (value == '[') {
        List<Object> result = new ArrayList<>();
        ws();
        if (pos < text.length() && text.charAt(pos) == ']') { pos++; return result; }
        while (true) {
          result.add(value(depth + 1));
          ws();
          char separator = take();
          if (separator == ']') return result;
          if (separator != ',') throw invalid();
        }
      }
      int start = pos - 1;
      while (pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
      String primitive = text.substring(start, pos);
      if (primitive.equals("null")) return null;
      if (primitive.equals("true")) return true;
      if (primitive.equals("false")) return false;
      if (!primitive.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) throw invalid();
      try {
        if (primitive.indexOf('.') < 0 && primitive.indexOf('e') < 0 && primitive.indexOf('E') < 0) {
          return Long.valueOf(primitive);
        }
        double number = Double.parseDouble(primitive);
        if (!Double.isFinite(number)) throw invalid();
        return number;
      } catch (NumberFormatException ignored) {
        throw invalid();
      }
    }
    String quoted() throws IOException {
      StringBuilder result = new StringBuilder();
      while (true) {
        char value = take();
        if (value == '"') break;
        if (value < 32) throw invalid();
        if (value == '\\') {
          value = take();
          switch (value) {
            case '"': case '\\': case '/': break;
            case 'b': value = 8; break;
            case 'f': value = 12; break;
            case 'n': value = 10; break;
            case 'r': value = 13; break;
            case 't': value = 9; break;
            case 'u':
              int code = 0;
              for (int index = 0; index < 4; index++) {
                int digit = Character.digit(take(), 16);
                if (digit < 0) throw invalid();
                code = code * 16 + digit;
              }
              value = (char) code;
              break;
            default: throw invalid();
          }
        }
        result.append(value);
      }
      String value = result.toString();
      for (int index = 0; index < value.length(); index++) {
        char item = value.charAt(index);
        if (Character.isHighSurrogate(item)) {
          if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index)))
            throw invalid();
        } else if (Character.isLowSurrogate(item)) {
          throw invalid();
        }
      }
      return value;
    }
  }

  private static void elf(File file, long pageSize, Check check) throws IOException {
    regular(file);
    if (file.length() < 64 || file.length() > 134217728L) throw invalid();
    if (!NativePageLayout.supported(pageSize)) throw incompatible();
    try {
      NativePageLayout.verify(file, pageSize);
    } catch (IOException error) {
      throw incompatible();
    }
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      new Elf(input, file, check).validate();
    }
  }

  private static final class Elf {
    static final long DT_NULL = 0, DT_NEEDED = 1, DT_HASH = 4, DT_STRTAB = 5, DT_SYMTAB = 6;
    static final long DT_STRSZ = 10, DT_SYMENT = 11, DT_RUNPATH = 29;
    static final long DT_GNU_HASH = 0x6ffffef5L, DT_VERNEED = 0x6ffffffeL, DT_VERNEEDNUM = 0x6fffffffL;
    static final long DT_RPATH = 15;
    static final List<Long> DT_RECORDED = Arrays.asList(DT_HASH, DT_STRTAB, DT_SYMTAB, DT_STRSZ,
        DT_SYMENT, DT_RPATH, DT_RUNPATH, DT_GNU_HASH, DT_VERNEED, DT_VERNEEDNUM);
    static final Set<String> DEPENDENCIES = new HashSet<>(Arrays.asList(
        "libc.so", "libcutils.so", "libdl.so", "libm.so", "liblog.so",
        "libandroid.so", "libnativewindow.so", "libhardware.so", "libsync.so",
        "libz.so", "libc++_shared.so"));
    final RandomAccessFile input; final File file; final Check check; final long length;
    final List<Segment> loads = new ArrayList<>();
    final Map<Long, Long> tags = new HashMap<>();
    final List<Long> needed = new ArrayList<>();
    byte[] strings;
    Elf(RandomAccessFile input, File file, Check check) throws IOException {
      this.input = input; this.file = file; this.check = check; length = input.length();
    }
    ByteBuffer bytes(long offset, int size) throws IOException {
      check.run();
      if (offset < 0 || size < 0 || offset > length - size) throw invalid();
      byte[] value = new byte[size];
      input.seek(offset);
      input.readFully(value);
      return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }
    long fileOffset(long address, long size) throws IOException {
      if (address < 0 || size < 0) throw invalid();
      long result = -1;
      for (Segment load : loads) {
        if (address >= load.address && address - load.address <= load.size
            && size <= load.size - (address - load.address)) {
          long mapped = load.offset + (address - load.address);
          if (result != -1 && result != mapped) throw invalid();
          result = mapped;
        }
      }
      if (result < 0) throw invalid();
      return result;
    }
    long tag(long name) throws IOException {
      Long value = tags.get(name);
      if (value == null || value < 0) throw invalid();
      return value;
    }
    String str(long offset) throws IOException {
      if (offset < 0 || offset >= strings.length) throw invalid();
      int start = (int) offset, index = start;
      while (index < strings.length && strings[index] != 0) {
        if (index - start > 512 || strings[index] < 32 || strings[index] > 126) throw invalid();
        index++;
      }
      if (index == strings.length) throw invalid();
      return new String(strings, start, index - start, StandardCharsets.US_ASCII);
    }
    void validate() throws IOException {
      ByteBuffer header = bytes(0, 64);
      if (header.getShort(16) != 3) throw incompatible();
      long table = header.getLong(32);
      int entrySize = header.getShort(54) & 65535, entries = header.getShort(56) & 65535;
      if (entries > 512) throw invalid();
      long dynamic = -1, dynamicSize = 0;
      for (int index = 0; index < entries; index++) {
        ByteBuffer programHeader = bytes(table + (long) index * entrySize, 56);
        int type = programHeader.getInt(0);
        long offset = programHeader.getLong(8), address = programHeader.getLong(16), size = programHeader.getLong(32);
        if (type == 3) throw component();
        if (type == 1) loads.add(new Segment(offset, address, size));
        if (type == 2) {
          if (dynamic != -1 || size < 16 || size > 65536 || size % 16 != 0) throw invalid();
          dynamic = offset;
          dynamicSize = size;
        }
      }
      if (dynamic < 0) throw component();
      long cursor = 0;
      for (; cursor < dynamicSize; cursor += 16) {
        ByteBuffer entry = bytes(dynamic + cursor, 16);
        long kind = entry.getLong(), value = entry.getLong();
        if (kind == DT_NULL) break;
        if (kind == DT_NEEDED) {
          if (needed.size() >= 64) throw invalid();
          needed.add(value);
        }
        else if (DT_RECORDED.contains(kind) && tags.put(kind, value) != null) throw invalid();
      }
      // The dynamic section must end with DT_NULL and must not use DT_RPATH.
      if (cursor >= dynamicSize || tags.containsKey(DT_RPATH)) throw component();
      long stringSize = tag(DT_STRSZ);
      if (stringSize < 1 || stringSize > 4194304 || tag(DT_SYMENT) != 24) throw invalid();
      strings = bytes(fileOffset(tag(DT_STRTAB), stringSize), (int) stringSize).array();
      if (tags.containsKey(DT_RUNPATH)) inertBuildRunpath(str(tag(DT_RUNPATH)));
      for (long name : needed) if (!DEPENDENCIES.contains(str(name))) throw component();
      versions();
      long candidate = tags.containsKey(DT_GNU_HASH) ? gnu()
          : tags.containsKey(DT_HASH) ? sysv() : -1;
      if (candidate < 0 || !symbol(candidate)) throw component();
    }
    /** Accepts only known build-time runpaths whose target cannot exist next to the installed driver. */
    void inertBuildRunpath(String value) throws IOException {
      if (!value.equals("$ORIGIN/../../android_stub") && !value.equals(
          "/data/data/com.termux/files/usr/bin/../../usr/lib:$ORIGIN/../../android_stub")) {
        throw component();
      }
      Path path = file.getParentFile().toPath().toAbsolutePath().normalize();
      for (int index = 0; index < 3; index++) {
        if (path == null || Files.isSymbolicLink(path)
            || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
            || !path.toFile().getCanonicalFile().toPath().equals(path)) throw component();
        if (index < 2) path = path.getParent();
      }
      if (!Files.notExists(path.resolve("android_stub"), LinkOption.NOFOLLOW_LINKS)) {
        throw component();
      }
    }
    void versions() throws IOException {
      if (!tags.containsKey(DT_VERNEED) && !tags.containsKey(DT_VERNEEDNUM)) return;
      long cursor = tag(DT_VERNEED);
      long count = tag(DT_VERNEEDNUM);
      if (count > 64) throw invalid();
      for (long item = 0; item < count; item++) {
        ByteBuffer need = bytes(fileOffset(cursor, 16), 16);
        int auxCount = need.getShort(2) & 65535;
        long auxOffset = Integer.toUnsignedLong(need.getInt(8));
        if (auxCount > 256) throw invalid();
        long aux = cursor + auxOffset;
        for (int index = 0; index < auxCount; index++) {
          ByteBuffer auxiliary = bytes(fileOffset(aux, 16), 16);
          String version = str(Integer.toUnsignedLong(auxiliary.getInt(8)));
          if (version.startsWith("GLIBC_") || version.startsWith("GLIBCXX_")) throw component();
          long next = Integer.toUnsignedLong(auxiliary.getInt(12));
          if (index + 1 < auxCount && next < 16) throw invalid();
          aux += next;
        }
        long next = Integer.toUnsignedLong(need.getInt(12));
        if (item + 1 < count && next < 16) throw invalid();
        cursor += next;
      }
    }
    boolean symbol(long index) throws IOException {
      if (index < 0 || index > 262144) throw invalid();
      ByteBuffer entry = bytes(fileOffset(tag(DT_SYMTAB) + index * 24, 24), 24);
      if (!str(Integer.toUnsignedLong(entry.getInt(0))).equals("HMI")) return false;
      int info = entry.get(4) & 255, visibility = entry.get(5) & 3;
      long address = entry.getLong(8), size = entry.getLong(16);
      if ((info & 15) != 1 || (info >>> 4) != 1 && (info >>> 4) != 2
          || visibility != 0 && visibility != 3 || (entry.getShort(6) & 65535) == 0
          || size < 248 || size > 4096) throw component();
      // The HMI object must start with the hardware module tag.
      return bytes(fileOffset(address, 248), 4).getInt() == 0x48574d54;
    }
    long gnu() throws IOException {
      long table = tag(DT_GNU_HASH);
      ByteBuffer header = bytes(fileOffset(table, 16), 16);
      long buckets = Integer.toUnsignedLong(header.getInt(0));
      long firstSymbol = Integer.toUnsignedLong(header.getInt(4));
      long words = Integer.toUnsignedLong(header.getInt(8));
      if (buckets < 1 || buckets > 262144 || firstSymbol > 262144 || words < 1
          || words > 262144) throw invalid();
      long hash = 5381;
      for (char c : "HMI".toCharArray()) hash = (hash * 33 + c) & 0xffffffffL;
      long bloom = table + 16, bucketTable = bloom + words * 8;
      long symbol = Integer.toUnsignedLong(bytes(
          fileOffset(bucketTable + (hash % buckets) * 4, 4), 4).getInt());
      if (symbol == 0) return -1;
      if (symbol < firstSymbol || symbol > 262144) throw invalid();
      long values = bucketTable + buckets * 4;
      for (int count = 0; count < 262144; count++, symbol++) {
        if (symbol > 262144) break;
        long value = Integer.toUnsignedLong(bytes(
            fileOffset(values + (symbol - firstSymbol) * 4, 4), 4).getInt());
        if ((value & ~1L) == (hash & ~1L) && symbol(symbol)) return symbol;
        if ((value & 1) != 0) return -1;
      }
      throw invalid();
    }
    long sysv() throws IOException {
      if (!tags.containsKey(DT_HASH)) throw component();
      long table = tag(DT_HASH);
      ByteBuffer header = bytes(fileOffset(table, 8), 8);
      long buckets = Integer.toUnsignedLong(header.getInt());
      long chains = Integer.toUnsignedLong(header.getInt());
      if (buckets < 1 || buckets > 262144 || chains < 1 || chains > 262144) throw invalid();
      long hash = 0;
      for (char c : "HMI".toCharArray()) {
        hash = (hash << 4) + c;
        long high = hash & 0xf0000000L;
        if (high != 0) hash ^= high >>> 24;
        hash &= ~high;
      }
      long bucketTable = table + 8, chainTable = bucketTable + buckets * 4;
      long symbol = Integer.toUnsignedLong(bytes(fileOffset(
          bucketTable + (hash % buckets) * 4, 4), 4).getInt());
      for (int count = 0; count < chains && symbol != 0; count++,
          symbol = Integer.toUnsignedLong(bytes(fileOffset(chainTable + symbol * 4, 4), 4).getInt())) {
        if (symbol >= chains) throw invalid();
        if (symbol(symbol)) return symbol;
      }
      return -1;
    }
  }

  private static final class Segment {
    long offset; long address; long size;
    Segment(long offset, long address, long size) {
      this.offset = offset; this.address = address; this.size = size;
    }
  }
}
